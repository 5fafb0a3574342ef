package app.tv.core.util;

/**
 * An LRU cache that loads a missing value through load().
 */
public abstract class LruCache extends androidx.collection.LruCache<Object, Object> {
    public LruCache(int maxSize) {
        super(maxSize);
    }

    protected abstract Object load(Object key);

    @Override
    protected Object create(Object key) {
        return load(key);
    }
}
