package com.wellato.api.common;

/**
 * Stand-in for the maker's common library: a token key's algorithm; each name is a KeyFactory
 * algorithm name.
 */
public enum AlgorithmType {
    RSA, DSA
}
