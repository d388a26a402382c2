/*
 * Builds small unmodifiable sets and maps from fixed argument lists. Collections of up to 256
 * entries are backed by ArraySet or ArrayMap, and larger ones by HashSet or HashMap. The boolean
 * passed to the private factories is never read. The varargs set builder hands zero or one item to
 * the Collections empty and singleton sets and three items to the three-argument overload, and
 * fills the other sizes itself.
 */
package com.google.android.gms.common.util;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class zze {
    private static <K, V> Map<K, V> zzh(int size, boolean flag) {
        // With load factor 1.0 the hash table resizes only once the entry count exceeds its
        // capacity, so filling it with the requested number of entries causes no rehash.
        return size <= 256 ? new ArrayMap(size) : new HashMap(size, 1.0f);
    }

    private static <T> Set<T> zzg(int size, boolean flag) {
        return size <= 256 ? new ArraySet(size) : new HashSet(size, 1.0f);
    }

    /**
     * Equal items collapse, so zzb("a", "a") returns a one-element set. A null array throws
     * NullPointerException at items.length.
     */
    public static <T> Set<T> zzb(T... items) {
        Set<T> set;
        switch (items.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(items[0]);
            case 2:
                T first = items[0];
                T second = items[1];
                Set createSet = zzg(2, false);
                createSet.add(first);
                createSet.add(second);
                return Collections.unmodifiableSet(createSet);
            case 3:
                return zza(items[0], items[1], items[2]);
            case 4:
                T item1 = items[0];
                T item2 = items[1];
                T item3 = items[2];
                T item4 = items[3];
                set = zzg(4, false);
                set.add(item1);
                set.add(item2);
                set.add(item3);
                set.add(item4);
                break;
            default:
                set = zzg(items.length, false);
                Collections.addAll(set, items);
                break;
        }
        // Only the four-item case and the default case reach this line, because the other cases
        // return earlier.
        return Collections.unmodifiableSet(set);
    }

    public static <T> Set<T> zza(T first, T second, T third) {
        Set createSet = zzg(3, false);
        createSet.add(first);
        createSet.add(second);
        createSet.add(third);
        return Collections.unmodifiableSet(createSet);
    }

    /**
     * A repeated key keeps its last value, so zza("a", 1, "a", 2, "b", 3) maps a to 2 and holds
     * two entries.
     */
    public static <K, V> Map<K, V> zza(K k, V v, K k2, V v2, K k3, V v3) {
        Map createMap = zzh(3, false);
        createMap.put(k, v);
        createMap.put(k2, v2);
        createMap.put(k3, v3);
        return Collections.unmodifiableMap(createMap);
    }

    public static <K, V> Map<K, V> zza(K k, V v, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6) {
        Map createMap = zzh(6, false);
        createMap.put(k, v);
        createMap.put(k2, v2);
        createMap.put(k3, v3);
        createMap.put(k4, v4);
        createMap.put(k5, v5);
        createMap.put(k6, v6);
        return Collections.unmodifiableMap(createMap);
    }
}
