package com.selrenix.tools.collections;

import java.util.HashMap;

/**
 * A HashMap whose put refuses a key that is already present; putOverwrite replaces its value.
 */
public class NotOverwritableHashMap<K, V> extends HashMap<K, V> {

    @Override
    public V put(K key, V value) {
        if (containsKey(key)) {
            throw new UnoverwritableKeyException("Key '" + key + "' already exists.");
        }
        return super.put(key, value);
    }

    public V putOverwrite(K key, V value) {
        return super.put(key, value);
    }
}
