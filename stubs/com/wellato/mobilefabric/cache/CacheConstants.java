package com.wellato.mobilefabric.cache;

/**
 * Stand-in for the maker's fabric cache library: the cache type that stores nothing.
 */
public final class CacheConstants {

    public static final String NOOP = "NOOP";

    private CacheConstants() {
    }
}
