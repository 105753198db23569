/*
 * Adapts a CacheDirector's FabricCache to GatewayCache, fetching the cache from the director on
 * every call and logging each access with the tenant context. Every operation catches its own
 * exceptions and only logs them, so cache errors never reach callers. A failed get reads as a
 * miss, and a failed write or removal is lost without notice.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayConstants;
import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.cache.director.CacheDirector;

import org.apache.log4j.Logger;

public class GatewayCacheImpl implements GatewayCache {

    private static final Logger LOGGER = Logger.getLogger(GatewayCacheImpl.class);
    private CacheDirector cacheDirector;

    public GatewayCacheImpl(CacheDirector cacheDirector) {
        this.cacheDirector = cacheDirector;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key, TenantContext tenantContext) {
        try {
            FabricCache<String, Object> cache = this.cacheDirector.getCache();
            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Get Entry with Key: " + key));
            // The cast to T is unchecked, so a value of the wrong type throws ClassCastException
            // at the caller's assignment, outside this try block.
            return (T) cache.retrieveFromCache(key);
        } catch (Exception e) {
            LOGGER.error("Exception occurred while trying to fetch from cache: " + e.getMessage());
            return null;
        }
    }

    @Override
    public <T> void set(String key, T value, int expiryDurationInSeconds, TenantContext tenantContext) {
        try {
            this.cacheDirector.getCache().insertIntoCache(key, value, expiryDurationInSeconds);
            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Added Entry with Key: " + key));
        } catch (Exception e) {
            LOGGER.error("Exception occurred while trying to store in cache: " + e.getMessage());
        }
    }

    @Override
    public <T> void set(String key, T value, TenantContext tenantContext) {
        // Default timeout of 15 mins
        int DEFAULT_EXPIRY_DURATION_SECONDS = 15 * GatewayConstants.CONVERT_MINUTE_TO_SECONDS;
        this.set(key, value, DEFAULT_EXPIRY_DURATION_SECONDS, tenantContext);
    }

    @Override
    public void remove(String key, TenantContext tenantContext) {
        try {
            this.cacheDirector.getCache().removeFromCache(key);
            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Remove Entry for Key: " + key));
        } catch (Exception e) {
            LOGGER.error("Exception occurred while trying to removing from cache: " + e.getMessage());
        }
    }

    @Override
    public void removeByPrefix(String keyPrefix, TenantContext tenantContext) {
        try {
            // Prefix matching is left to the underlying FabricCache.
            this.cacheDirector.getCache().removeFromCacheByPrefix(keyPrefix);
            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Remove Entries for Key prefix: " + keyPrefix));
        } catch (Exception e) {
            LOGGER.error("Exception occurred while trying to removing from cache: " + e.getMessage());
        }
    }

    @Override
    public CacheDirector getCacheDirector() {
        // GatewayCacheManager compares this against a newly given director to decide whether to
        // replace the wrapper.
        return this.cacheDirector;
    }
}
