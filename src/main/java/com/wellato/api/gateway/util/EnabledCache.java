package com.wellato.api.gateway.util;

import com.wellato.api.common.CustomLogger;
import com.wellato.api.common.TenantContext;
import com.wellato.api.gateway.GatewayConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.jcs.utils.struct.DoubleLinkedList;
import org.apache.jcs.utils.struct.DoubleLinkedListNode;
import org.apache.log4j.Logger;

/**
 * This class is a LRU cache.
 */
class EnabledCache implements LRUCache {

    private static final Logger LOGGER = Logger.getLogger(EnabledCache.class);

    private int length;
    private int capacity = GatewayConstants.DEFAULT_CAPACITY; // items
    /**
     * Most recently used node sits at the head and the tail is evicted first; map and list always
     * hold the same nodes.
     */
    private DoubleLinkedList lruList = new DoubleLinkedList();
    private Map<String, DoubleLinkedListNode> map = new HashMap<String, DoubleLinkedListNode>();

    /**
     * @return the max length/size of the LRU cache.
     */
    @Override
    public synchronized int getCapacity() {
        return capacity;
    }

    /**
     * Set max length or size of LRU cache
     *
     * @param capacity to set
     */
    @Override
    public synchronized void setCapacity(final int capacity) {
        reset();
        // Capacity never drops below 2000: setCapacity(500) gives 2000, setCapacity(5000) gives
        // 5000. reset runs first, so every cached entry is dropped.
        this.capacity = Math.max(capacity, GatewayConstants.DEFAULT_CAPACITY);
    }

    @Override
    public synchronized void debugDump() {
        lruList.debugDumpEntries();
    }

    /**
     * reset the cache
     */
    @Override
    public synchronized void reset() {
        lruList.removeAll();
        map.clear();
        length = 0;
    }

    /**
     * Get value of the node.
     *
     * @param key   of the node
     * @param tenantContext
     * @return value of the node
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T get(final String key, final TenantContext tenantContext) {
        if (map.containsKey(key)) {

            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Node accessed- Key: " + key));

            final DoubleLinkedListNode entry = map.get(key);
            // Moving the node to the head on every hit is what makes eviction least-recently-used.
            lruList.remove(entry);
            lruList.addFirst(entry);

            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Node moved to begining- Key: " + key));

            // A miss and a stored null value both return null.
            return (T) entry.getPayload();
        }
        return null;
    }

    /**
     * Set the value to a node. If node does not exists it creates the node.
     *
     * @param key   of the node
     * @param value to set for node
     * @param tenantContext
     */
    @Override
    public synchronized <T>  void set(final String key, final T value, final TenantContext tenantContext) {
        if (map.containsKey(key)) {
            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Node already present- Key: " + key));

            // Dropping the old entry first keeps length equal to the map size and unlinks the
            // stale node from the list.
            remove(key, tenantContext);
        }

        // At most one entry is evicted per set, since length grows by one at a time.
        if (length >= capacity) {
            // The cast holds because set only ever adds wrapped nodes.
            final WrappedDoubleLinkedListNode last = (WrappedDoubleLinkedListNode) lruList.getLast();

            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Over capacity, removing last- Key: " + last.getKey()));

            remove(last.getKey(), tenantContext);
        }

        final DoubleLinkedListNode newNode = new WrappedDoubleLinkedListNode(key, value);
        lruList.addFirst(newNode);

        map.put(key, newNode);

        LOGGER.debug(CustomLogger.logMsg(tenantContext, "Node added- Key: " + key));

        length++;
    }

    /**
     * Remove node from cache.
     *
     * @param key of node to be removed.
     * @param tenantContext
     */
    @Override
    public synchronized void remove(String key, TenantContext tenantContext) {
        if (map.containsKey(key)) {
            final DoubleLinkedListNode entry = map.get(key);
            lruList.remove(entry);
            map.remove(key);
            length--;

            LOGGER.debug(CustomLogger.logMsg(tenantContext, "Node removed- Key: " + key));
        }
    }

    int getLength() {
        return length;
    }

    DoubleLinkedList getLruList() {
        return lruList;
    }

    /**
     * Keeps the key beside the payload so eviction, which starts from the list tail, can find and
     * remove the matching map entry.
     */
    private static class WrappedDoubleLinkedListNode extends DoubleLinkedListNode {

        private static final long serialVersionUID = 2960077505359074342L;
        private String key;

        public WrappedDoubleLinkedListNode(final String key, final Object payload) {
            super(payload);
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
