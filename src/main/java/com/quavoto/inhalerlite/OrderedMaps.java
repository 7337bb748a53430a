/*
 * Extends HashMap with a private list of values in insertion order, which put, remove and clear
 * keep in step with the map.
 */
package com.quavoto.inhalerlite;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Assert;

public class OrderedMaps {
    public static class OrderedHashMap<K, V> extends HashMap<K, V> {
        private ArrayList<V> values = new ArrayList<V>();

        @Override
        public void clear() {
            super.clear();
            values.clear();

        }

        @Override
        public V put(K key, V value) {
            values.add(value);
            V result = super.put(key, value);
            // Requires each put to add a new key: putting a key already present leaves the map
            // size unchanged but grows the list, so this assertion fails.
            Assert.assertTrue(size() == values.size());
            return result;
        }

        @Override
        public V remove(Object key) {
            V value = get(key);
            // A key that is absent or mapped to null leaves the list untouched; otherwise the
            // first equal value in the list is removed, which may belong to another key when
            // values repeat.
            if (value != null) {
                values.remove(value);
            }
            super.remove(key);
            return value;
        }
    }
}
