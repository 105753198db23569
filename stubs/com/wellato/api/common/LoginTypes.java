package com.wellato.api.common;

/**
 * Stand-in for the maker's common library: app + user + provider, app only, or accounts user.
 */
public enum LoginTypes {
    APP_PROV, APP, ACCOUNTS
}
