package com.wellato.api.gateway.util;

import com.wellato.api.common.TenantContext;

/**
 * Entries are scoped by key alone; the tenant context is passed for logging. get returns null on a
 * miss.
 */
public interface LRUCache {

    /**
     * @return the max length/size of the LRU cache.
     */
    int getCapacity();

    /**
     * Set max length or size of LRU cache
     *
     * @param capacity to set
     */
    void setCapacity(final int capacity);

    /**
     * May do nothing, depending on the implementation.
     */
    void debugDump();

    /**
     * reset the cache
     */
    void reset();

    /**
     * Get value of the node.
     *
     * @param key   of the node
     * @param tenantContext
     * @return value of the node
     */
    <T> T get(final String key, TenantContext tenantContext);

    /**
     * Set the value to a node. If node does not exists it creates the node.
     *
     * @param key   of the node
     * @param value to set for node
     * @param tenantContext
     */
    <T> void set(final String key, final T value, final TenantContext tenantContext);

    /**
     * Remove node from cache.
     *
     * @param key of node to be removed.
     * @param tenantContext
     */
    void remove(String key, TenantContext tenantContext);
}
