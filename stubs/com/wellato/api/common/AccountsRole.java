package com.wellato.api.common;

/**
 * Stand-in for the maker's common library: the accounts role given when a token lists none.
 */
public enum AccountsRole {
    None
}
