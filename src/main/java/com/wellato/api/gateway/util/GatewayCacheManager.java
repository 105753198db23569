/*
 * Holds the process-wide GatewayCache in static state: initialize chooses it, and getCache returns
 * it, which is null until initialize first runs. Capacity is checked first, and zero or less
 * selects a no-op cache even when a director is given. Otherwise a null director selects a
 * built-in Ehcache-backed cache, and a real director gets its own wrapper. The no-op and built-in
 * wrappers are created once and reused on later switches.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.gateway.GatewayConstants;
import com.wellato.mobilefabric.cache.CacheConstants;
import com.wellato.mobilefabric.cache.FabricCacheProvider;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cache.director.CacheDirectorBuilder;

public final class GatewayCacheManager {

    private static GatewayCache cache;
    private static GatewayCache defaultCacheInstance;
    private static GatewayCache noopCacheInstance;

    /**
     * Callers such as GatewayMetadataResolver dereference this directly, so initialize must run
     * first.
     */
    public static GatewayCache getCache() {
        return GatewayCacheManager.cache;
    }

    public static void initialize(CacheDirector cacheDirector, int cacheCapacity) {

        if(cacheCapacity <= 0){
            //Noop cache will be set
            GatewayCacheManager.cache = GatewayCacheManager.getNoopCacheInstance();

        }else if (cacheDirector == null) {
            // set default instance of cache
            GatewayCacheManager.cache = GatewayCacheManager.getDefaultCacheInstance();

        } else if (GatewayCacheManager.cache == null || !cacheDirector.equals(GatewayCacheManager.cache.getCacheDirector())) {
            // A director equal to the current wrapper's keeps that wrapper, so repeated
            // initialize(d, 10) calls build only one GatewayCacheImpl.
            GatewayCacheManager.cache = new GatewayCacheImpl(cacheDirector);
        }
    }

    private static GatewayCache getDefaultCacheInstance() {
        defaultCacheInstance = defaultCacheInstance != null ? defaultCacheInstance : new GatewayCacheImpl(buildDefaultCacheDirector());
        return defaultCacheInstance;
    }

    private static GatewayCache getNoopCacheInstance() {
        noopCacheInstance = noopCacheInstance != null ? noopCacheInstance : new GatewayCacheImpl(buildNOOPCacheDirector());
        return noopCacheInstance;
    }

    private static CacheDirector buildDefaultCacheDirector() {

        return new CacheDirectorBuilder()
                .with(GatewayCacheManager.class.getClassLoader())
                .withProperty("cacheName", "GATEWAY_EHCACHE")
                .withProperty("cacheType", FabricCacheProvider.EHCACHE.toString())
                // Default expiry in seconds
                .withProperty("cacheExpiry", Integer.toString(15 * GatewayConstants.CONVERT_MINUTE_TO_SECONDS))
                .build();
    }

    private static CacheDirector buildNOOPCacheDirector() {

        return new CacheDirectorBuilder()
                .with(GatewayCacheManager.class.getClassLoader())
                .withProperty("cacheType", CacheConstants.NOOP)
                .build();
    }

    private GatewayCacheManager() {

    }
}
