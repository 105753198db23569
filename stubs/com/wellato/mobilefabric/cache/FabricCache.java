package com.wellato.mobilefabric.cache;

/**
 * Stand-in for the maker's fabric cache library: a cache whose entries live for a time given in
 * seconds per entry, 0 for no expiry.
 */
public interface FabricCache<K, V> {

    V retrieveFromCache(K key);

    void insertIntoCache(K key, V value, int expiryInSeconds);

    void removeFromCache(K key);

    /**
     * Removes every entry whose key starts with the prefix.
     */
    void removeFromCacheByPrefix(String keyPrefix);
}
