/*
 * Builds a cache director from string properties: a missing or unrecognised cacheType throws
 * IllegalArgumentException. For EHCACHE, every build shares one static cache manager, and
 * addCacheIfAbsent hands back any cache already registered under that name, so a later build with
 * the same cacheName keeps the first build's expiry setting.
 */
package com.wellato.mobilefabric.cache.director;

import com.wellato.mobilefabric.cache.CacheConstants;
import com.wellato.mobilefabric.cache.FabricCache;
import com.wellato.mobilefabric.cache.FabricCacheProvider;

import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * Stand-in for the maker's fabric cache library: builds a director from properties. cacheType
 * EHCACHE keeps entries in an in-memory Ehcache named by cacheName, whose entries live cacheExpiry
 * seconds unless set with their own time; NOOP stores nothing.
 */
public class CacheDirectorBuilder {

    private static CacheManager cacheManager;

    private final Map<String, String> properties = new HashMap<>();
    private ClassLoader classLoader = CacheDirectorBuilder.class.getClassLoader();

    public CacheDirectorBuilder with(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    public CacheDirectorBuilder withProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public CacheDirector build() {
        if (CacheConstants.NOOP.equals(properties.get("cacheType"))) {
            return new CacheDirector(new NoopCache());
        }
        if (!FabricCacheProvider.EHCACHE.toString().equals(properties.get("cacheType"))) {
            throw new IllegalArgumentException("Unknown cacheType: " + properties.get("cacheType"));
        }
        CacheConfiguration configuration = new CacheConfiguration(properties.getOrDefault("cacheName", "fabric"), 0)
                .timeToLiveSeconds(Long.parseLong(properties.getOrDefault("cacheExpiry", "0")));
        CacheManager manager = getCacheManager(classLoader);
        configuration.setClassLoader(manager.getConfiguration().getClassLoader());
        return new CacheDirector(new EhcacheCache(manager.addCacheIfAbsent(new Cache(configuration))));
    }

    /**
     * One cache manager holds every Ehcache cache, on the class loader of the first build.
     */
    private static synchronized CacheManager getCacheManager(ClassLoader classLoader) {
        if (cacheManager == null) {
            Configuration configuration = new Configuration().name("fabric-cache").updateCheck(false);
            configuration.setClassLoader(classLoader);
            cacheManager = CacheManager.newInstance(configuration);
        }
        return cacheManager;
    }

    private static class EhcacheCache implements FabricCache<String, Object> {

        private final Ehcache cache;

        EhcacheCache(Ehcache cache) {
            this.cache = cache;
        }

        @Override
        public Object retrieveFromCache(String key) {
            Element element = cache.get(key);
            return element == null ? null : element.getObjectValue();
        }

        @Override
        public void insertIntoCache(String key, Object value, int expiryInSeconds) {
            Element element = new Element(key, value);
            element.setTimeToLive(expiryInSeconds);
            cache.put(element);
        }

        @Override
        public void removeFromCache(String key) {
            cache.remove(key);
        }

        @Override
        public void removeFromCacheByPrefix(String keyPrefix) {
            for (Object key : cache.getKeys()) {
                if (key.toString().startsWith(keyPrefix)) {
                    cache.remove(key);
                }
            }
        }
    }

    private static class NoopCache implements FabricCache<String, Object> {

        @Override
        public Object retrieveFromCache(String key) {
            return null;
        }

        @Override
        public void insertIntoCache(String key, Object value, int expiryInSeconds) {
            // stores nothing
        }

        @Override
        public void removeFromCache(String key) {
            // nothing stored
        }

        @Override
        public void removeFromCacheByPrefix(String keyPrefix) {
            // nothing stored
        }
    }
}
