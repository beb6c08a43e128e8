// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * The server's shared cache: objects and maps kept under a key for as long as the store of the
 * run lives (a new store starts with an empty cache).
 */
public final class CacheUtil {

    private static final Map<HostStore, Map<String, Object>> CACHES = new WeakHashMap<HostStore, Map<String, Object>>();

    private CacheUtil() {
    }

    private static Map<String, Object> cache() {
        synchronized (CACHES) {
            HostStore store = HostStore.get();
            Map<String, Object> cache = CACHES.get(store);
            if (cache == null) {
                cache = new HashMap<String, Object>();
                CACHES.put(store, cache);
            }
            return cache;
        }
    }

    private static void checkKey(String key) throws FrameworkException {
        if (key == null || key.isEmpty()) {
            throw new FrameworkException("no cache key given");
        }
    }

    /** @return the object cached under the key, null when there is none */
    public static Object getCacheObject(Context context, String key) throws FrameworkException {
        checkKey(key);
        synchronized (CACHES) {
            return cache().get(key);
        }
    }

    public static void setCacheObject(Context context, String key, Object value) throws FrameworkException {
        checkKey(key);
        synchronized (CACHES) {
            cache().put(key, value);
        }
    }

    /** @return the map cached under the key, null when there is none */
    public static Map getCacheMap(Context context, String key) throws FrameworkException {
        checkKey(key);
        synchronized (CACHES) {
            Object value = cache().get(key);
            if (value != null && !(value instanceof Map)) {
                throw new FrameworkException("cache entry '" + key + "' is not a map");
            }
            return (Map) value;
        }
    }

    public static void setCacheMap(Context context, String key, Map map) throws FrameworkException {
        checkKey(key);
        synchronized (CACHES) {
            cache().put(key, map);
        }
    }

    /** Removes the object or map cached under the key. */
    public static void removeCacheObject(Context context, String key) throws FrameworkException {
        checkKey(key);
        synchronized (CACHES) {
            cache().remove(key);
        }
    }
}
