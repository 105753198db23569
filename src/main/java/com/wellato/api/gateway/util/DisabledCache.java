/*
 * Implements LRUCache without storing anything: capacity reads as zero, every get misses with
 * null, and the other calls do nothing.
 */
package com.wellato.api.gateway.util;

import com.wellato.api.common.TenantContext;

class DisabledCache implements LRUCache {

    @Override
    public int getCapacity() {
        return 0;
    }

    /**
     * The requested capacity is dropped, so getCapacity still reports zero after this call.
     */
    @Override
    public void setCapacity(int capacity) {
        // nothing
    }

    @Override
    public void debugDump() {
        // nothing
    }

    @Override
    public void reset() {
        // nothing
    }

    @Override
    public <T> T get(String key, TenantContext tenantContext) {
        // Callers see each key as absent, even right after set.
        return null;
    }

    @Override
    public <T> void set(String key, T value, TenantContext tenantContext) {
        // nothing
    }

    @Override
    public void remove(String key, TenantContext tenantContext) {
        // nothing
    }

}
