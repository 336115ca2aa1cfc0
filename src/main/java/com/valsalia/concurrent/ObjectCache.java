package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Cached file factory. It use Cache mechanism to speed up the file access
 * process.
 */
public final class ObjectCache {
    /**
     * instance of cache
     */
    private com.valsalia.global.ObjectHashTable cache = new com.valsalia.global.ObjectHashTable(200, true);
    /**
     * a dummy object used as place-holder of object.
     */
    public final Object placeholder = new Object();
    /**
     * loader use to open file.
     */
    private FileFactory loader;

    public com.valsalia.global.ObjectHashTable getCache() {
        return cache;
    }

    /**
     * constructor
     *
     * @param loader a FileFactory instance.
     */
    public ObjectCache(FileFactory loader) {
        this.loader = loader;
    }

    /**
     * acquire object instance by key
     *
     * @param key         key in cache
     * @param waitTime acquire timeout in ms
     */
    public boolean acquire(String key, int waitTime) {
        // Reserves key by storing the placeholder. A read-only Session found there is closed and
        // replaced; any other Session makes the call retry.
        Object old;
        do {
            synchronized (cache) {
                old = cache.get(key);
                if (old != null && (old instanceof Session)) {
                    if (((Session) old).isReleasable()) {
                        try {
                            ((Session) old).close();
                        } catch (SQLException x) {
                        }
                        cache.put(key, placeholder);
                        return true;
                    }
                } else {
                    cache.put(key, placeholder);
                    return true;
                }
            }
            try {
                Thread.sleep(5);
                // Each pass sleeps 5 ms but takes 10 ms off waitTime, so the loop runs about
                // waitTime/10 times. A waitTime of 0 or less still tries once.
                waitTime -= 10;
            } catch (InterruptedException e) {
            }
        } while (waitTime > 0);
        return false;
    }

    /**
     * Remove the entry of the key if it still holds the place-holder.
     */
    public boolean removeIfPlaceholder(String key) {
        synchronized (cache) {
            // The identity test keeps a real object that replaced the placeholder from being
            // removed.
            if (placeholder == cache.get(key)) {
                cache.remove(key);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * return true if file is exist in cache, false if not.
     */
    public boolean contains(String key) {
        synchronized (cache) {
            return cache.get(key) != null;
        }
    }

    /**
     * Release file instance by key
     *
     * @param key           key of file
     * @param session    leased cache entry
     * @throws SQLException
     */
    public void release(String key, Session session) throws SQLException {
        boolean commit = false;
        if (session.isReleasable()) {
            synchronized (cache) {
                // Checked again inside the lock because the session may have stopped being
                // read-only since the first test.
                if (session.isReleasable()) {
                    cache.put(key, placeholder);
                    commit = true;
                }
            }
        }
        // Commit runs outside the cache lock so a slow commit does not block other cache users.
        if (commit) session.commit();
    }

    /**
     * clear this object pool.
     */
    public final void clear() {
        Object[] files = null, values = null;
        synchronized (cache) {
            values = cache.values();
            // The cache is emptied before the sessions are committed, so no other thread can pick
            // them up while they are being flushed. Commit failures are ignored.
            cache.clear();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Session) {
                    try {
                        ((Session) values[i]).commit();
                    } catch (SQLException e) {
                        // ignore this exception
                    }
                }
                values[i] = null;
            }
            values = null;
        }
    }

    /**
     * Closed the specific object and release the file. If the file is closed,
     * then it will cache the file instance in file cache to reuse it.
     */
    public void finishLoad(LockableObject obj) throws SQLException {
        String key = obj.key;
        try {
            // call close method and clear all status.
            obj.close();
        } finally {
            // put the file instance to cache.
            synchronized (obj) {
                if (!obj.isClosed()) {
                    // Re-cached only when close really left the object closed; a null handle
                    // removes the entry instead.
                    obj.reset();
                    if (obj.getHandle() == null) {
                        cache.remove(key);
                    } else {
                        cache.put(key, obj.getHandle());
                    }
                }
            }
        }
    }

    /**
     * Get file instance by file name as key. It will first lookup it in file
     * cache, if found, then return it, otherwise, open the file/stream and put
     * it in cache.
     *
     * @param key           key in cache
     * @param mode          mode to open file.
     * @param filePath      object passed to the loader
     * @param flags         file flags
     * @param options       options holding the lock timeout
     * @return file instance, or null if timed out.
     * @throws SQLException
     */
    public final Object getOrLoad(String key, int mode, Object filePath,
                                  int flags, FileOptions options) throws SQLException {
        int lockTime = options.lockTimeout;
        // The wait is at least 1000 ms. Each 5 ms sleep takes 5 ms off it, so the loop polls about
        // lockTime/5 times.
        if (lockTime < 1000) lockTime = 1000;
        do {
            // putIfAbsent reserves the key with the placeholder when it is absent. The thread that
            // sees null (or a non-placeholder value) is the one that loads.
            Object old = cache.putIfAbsent(key, placeholder);
            if (old instanceof Session) {
                Session file = (Session) old;
                // because after file has been loaded, it will be marked closed,
                // so if isClosed return true, the file is opened by another thread currently, wait for it.
                if (!file.isClosed()) {
                    try {
                        // set file access flags to requested value
                        file.setFlags(flags);
                        // double check file status, file may be
                        // unavailable now
                        if (!file.isClosed() && cache.get(key) == file) {
                            if (file instanceof LockableObject) {
                                ((LockableObject)file).renew(flags);
                            }
                            return file;
                        }
                    } catch (SQLException e) {
                        // The error is rethrown only if the entry is unchanged; otherwise the loop
                        // retries against the new entry.
                        if (cache.get(key) == old) throw e;
                    }
                }
                // file opened, aka, another one is using it. we need to wait it closed.
            } else {
                // no usable instance cached; load it unless another thread is loading.
                if (old != placeholder) {
                    if (old != null) {
                        synchronized (cache) {
                            if (cache.get(key) != old) {
                                // cache entry changed by another thread, try again.
                                continue;
                            }
                            // put placeholder as a flag identify.
                            cache.put(key, placeholder);
                        }
                    }
                    try {
                        Object loaded = loader.open(key, mode, filePath, flags, options, old);
                        if (loaded != null) {
                            String oldKey = key;
                            // the loaded object may carry its own key
                            if (loaded instanceof LockableObject) {
                                key = ((LockableObject) loaded).key;
                            } else if (loaded instanceof com.valsalia.global.StringAppender) {
                                key = ((com.valsalia.global.StringAppender) loaded).appendTo(new StringBuffer()).toString();
                            }
                            // put key entry in cache, so we can re-use it.
                            if (key == oldKey) {
                                cache.put(key, loaded);
                            } else {
                                synchronized (cache) {
                                    // remove old key, append new key. so other thread will
                                    // not use it.
                                    cache.remove(oldKey);
                                    cache.put(key, loaded);
                                }
                            }
                            return loaded;
                        }
                        // put old object back, so we can retry
                        cache.put(key, old);
                    } catch (SQLException e) {
                        cache.put(key, old);
                        throw e;
                    }
                }
            }
            if (lockTime > 0) {
                try {
                    Thread.sleep(5);
                    lockTime -= 5;
                } catch (InterruptedException e) {
                }
            }
            // test if we timed out
        } while (lockTime > 0);
        return null;
    }
}
