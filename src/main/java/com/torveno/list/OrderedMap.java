package com.torveno.list;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class implements Map interface and maintains an ordered list of keys. This implementation
 * also adds keys() for quick collection access.
 */

public class OrderedMap<K, V> extends LinkedHashMap<K, V> {
    /**
     * Lazily built view returned by keys(); transient so it is not serialized, and rebuilt on the
     * next keys() call.
     */
    transient volatile Collection<K> keys = null;

    /**
     * Default constructor
     */
    public OrderedMap() {
    }

    /**
     * Constructor set initial capacity
     *
     * @param initialCapacity
     */
    public OrderedMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Constructor with capacity and load factor.
     *
     * @param initialCapacity
     * @param loadFactor
     */
    public OrderedMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Constructor will all elements
     *
     * @param initialCapacity
     * @param loadFactor
     * @param accessOrder
     */
    public OrderedMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    /**
     * Constructor that takes a base map to start with.
     * @param map
     */
    public OrderedMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    /**
     * Convenience method to get the key for a value. Note that this will find the first key in there
     * @param value
     */
    public Object getKey(Object value) {
        // Returns the first key in the map's iteration order whose value equals the argument (a
        // null value matches null), or null when none matches.
        for (Object o : keySet()) {
            V v = get(o);
            if (v == null ? value == null : v.equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Like values(), return collection of keys not list. This is a live collection backed by
     * the map
     */
    public Collection<K> keys() {
        // Built once and cached, so later calls return the same live view.
        if (keys == null) {
            keys = new AbstractCollection<K>() {
                public Iterator<K> iterator() {
                    return new Iterator<K>() {
                        // Delegates to keySet, so removing through this iterator removes the entry
                        // from the map.
                        Iterator<K> iterator = keySet().iterator();
                        public boolean hasNext() {
                            return iterator.hasNext();
                        }
                        public K next() {
                            return iterator.next();
                        }
                        public void remove() {
                            iterator.remove();
                        }
                    };
                }

                public int size() {
                    return OrderedMap.this.size();
                }
                public boolean contains(Object v) {
                    return OrderedMap.this.containsKey(v);
                }
            };
        }
        return keys;
    }

}
