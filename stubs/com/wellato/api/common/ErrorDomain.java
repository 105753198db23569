package com.wellato.api.common;

/**
 * Stand-in for the maker's common library: the domain that prefixes an error's mfCode.
 */
public enum ErrorDomain {
    GWY
}
