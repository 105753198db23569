/*
 * Tenant-aware key-value cache contract: get, set with a given or default expiry, single and
 * prefix removal, plus the backing CacheDirector so that callers can compare directors.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.common.TenantContext;
import com.wellato.mobilefabric.cache.director.CacheDirector;

public interface GatewayCache {

    public <T> T get(String key, TenantContext tenantContext);

    public <T> void set(String key, T value, int expiryDurationInSeconds, TenantContext tenantContext);

    public <T> void set(String key, T value, TenantContext tenantContext);

    public void remove(String key, TenantContext tenantContext);

    /**
     * Removes every entry whose key starts with the prefix.
     */
    public void removeByPrefix(String keyPrefix, TenantContext tenantContext);

    public CacheDirector getCacheDirector();
}
