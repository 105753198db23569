package com.wellato.mobilefabric.cache;

/**
 * Stand-in for the maker's fabric cache library: the cache types a director can be built on.
 */
public enum FabricCacheProvider {
    EHCACHE
}
