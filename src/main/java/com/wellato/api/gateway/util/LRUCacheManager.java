/*
 * Keeps one shared LRUCache, replaced by initialize; getCache returns null until initialize first
 * runs.
 */
package com.wellato.api.gateway.util;

public final class LRUCacheManager {

	/* Singleton instance */
	private static LRUCache cache;

	private LRUCacheManager() {

	}

	public static LRUCache getCache() {
		return cache;
	}

	public static void initialize(int count) {
		if (count <= 0) {
			cache = new DisabledCache();
		} else if (cache == null || cache.getCapacity() != count) {
			cache = new EnabledCache();
			cache.setCapacity(count);
		}
	}

}
