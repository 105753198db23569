package com.wellato.mobilefabric.cache.director;

import com.wellato.mobilefabric.cache.FabricCache;

/**
 * Stand-in for the maker's fabric cache library: hands out the cache a builder made.
 */
public class CacheDirector {

    private final FabricCache<String, Object> cache;

    CacheDirector(FabricCache<String, Object> cache) {
        this.cache = cache;
    }

    public FabricCache<String, Object> getCache() {
        return cache;
    }
}
