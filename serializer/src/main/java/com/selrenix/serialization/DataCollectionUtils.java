/*
 * Static helpers that treat collections and maps of Data as if keyed by id, comparing ids with
 * equalsIgnoreCase, so "A1" and "a1" count as the same element. Most lookups build on findById, a
 * linear scan that returns the first match. The looping removals first collect matches or copy the
 * key set and only then change the collection, which keeps iteration from failing with
 * ConcurrentModificationException. removeAllIds differs: it tests ids with contains on the given
 * collection, which for standard collections is plain String equality. setField reaches a single
 * field through a toMap/fromMap round trip.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.data.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DataCollectionUtils {

    /**
     * Returns the element whose id equals argId (ignoring case) or null if not found in list.
     */
    public static <T extends Data> T findById(Collection<T> list, String argId) {
        for (T d : list) {
            if (d.getId().equalsIgnoreCase(argId))
                return d;
        }
        return null;
    }

    /**
     * Returns the position of the first case-insensitive match, or -1 when there is none. For
     * example, ids ["x","Y"] with argId "y" give 1.
     */
    public static int indexOfId(List<? extends Data> list, String argId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equalsIgnoreCase(argId))
                return i;
        }
        return -1;
    }

    /**
     * When any element with the same id, in any case, is present, every such element is removed,
     * not just one; otherwise elToBeToggled is added.
     */
    public static <T extends Data> void toggle(Collection<T> coll, T elToBeToggled) {
        if (containsId(coll, elToBeToggled.getId())) {
            removeById(coll, elToBeToggled.getId());
        } else {
            coll.add(elToBeToggled);
        }
    }

    public static boolean containsId(Collection<? extends Data> list, Data elementWithIdToBeFound) {
        return containsId(list, elementWithIdToBeFound.getId());
    }

    public static boolean containsId(Collection<? extends Data> list, String idToBeFound) {
        return findById(list, idToBeFound) != null;
    }

    /**
     * Elements of list that are not Data are skipped; an empty elementsToBeFound gives false.
     */
    public static boolean containsAnyId(Collection list, Collection<? extends Data> elementsToBeFound) {
        for (Data el : elementsToBeFound) {
            for (Object d : list) {
                if (d instanceof Data && ((Data) d).getId().equalsIgnoreCase(el.getId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * An empty lookForElements gives true.
     */
    public static boolean containsAllIds(Collection<? extends Data> list, Collection<? extends Data> lookForElements) {
        for (Data el : lookForElements) {
            if (!containsId(list, el.getId()))
                return false;
        }
        return true;
    }

    public static <T extends Data> void addAllIfAbsent(Collection<T> list, Collection<T> elsToAdd) {
        for (T addElement : elsToAdd) {
            if (!containsId(list, addElement.getId())) {
                list.add(addElement);
            }
        }
    }

    public static <T extends Data> void addIfAbsent(Collection<T> list, T elToAdd) {
        if (!containsId(list, elToAdd.getId())) {
            list.add(elToAdd);
        }
    }

    /**
     * Sizes must match first; then each id of set1 must be found in set2, ignoring case.
     */
    public static boolean sameIds(Set<? extends Data> set1, Set<? extends Data> set2) {
        if (set1.size() != set2.size())
            return false;
        for (Data s1 : set1) {
            if (!DataCollectionUtils.containsId(set2, s1.getId()))
                return false;
        }
        return true;
    }

    public static boolean removeById(Collection list, Data data) {
        return removeById(list, data.getId(), false);
    }

    public static boolean removeById(Collection list, String argId) {
        return removeById(list, argId, false);
    }

    /**
     * All matching elements are gathered first, then removed with removeAll, which matches by
     * equals rather than by id; its result is returned. The warning goes to standard output only
     * when nothing matched and warnIfNotExists is set.
     */
    public static boolean removeById(Collection list, String argId, boolean warnIfNotExists) {
        List<Data> found = new ArrayList<>();
        for (Object d : list) {
            if (d instanceof Data && ((Data) d).getId().equalsIgnoreCase(argId))
                found.add((Data) d);
        }
        if (!found.isEmpty())
            return list.removeAll(found);
        else {
            if (warnIfNotExists)
                System.out.println("Data with id to delete not found!");
            return false;
        }
    }

    public static void removeAllIds(Collection<? extends Data> list, Collection<String> idsToBeRemoved) {
        // Matching here uses idsToBeRemoved.contains, so case is not ignored, unlike in the other
        // helpers.
        list.removeIf(data -> idsToBeRemoved.contains(data.getId()));
    }

    public static <E extends Data> void removeAllById(Collection<E> list, Collection<? extends Data> elementsToBeRemoved) {
        Set<String> idsToBeRemoved = elementsToBeRemoved.stream().map(Data::getId).collect(Collectors.toSet());
        removeAllIds(list, idsToBeRemoved);
    }

    public static <E extends Data> void retainAllIds(Collection<E> list, Collection<E> elementsToBeRetained) {
        list.removeIf(d -> !containsId(elementsToBeRetained, d.getId()));
    }

    public static <E extends Data> void removeById(Map<E, ?> map, E data) {
        removeById(map, data.getId());
    }

    public static void removeById(Map map, String id) {
        // Iterating a copy of the keys lets map.remove run without breaking the loop; keys that
        // are not Data are left alone.
        Set keys = new HashSet(map.keySet());
        for (Object key : keys) {
            if (key instanceof Data && ((Data) key).getId().equalsIgnoreCase(id))
                map.remove(key);
        }
    }

    /**
     * Every key whose id matches any element of ids, ignoring case, is removed; the copied key set
     * guards the iteration as above.
     */
    public static <E extends Data> void removeAllById(Map<E,?> map, Collection<? extends E> ids) {
        Set keys = new HashSet(map.keySet());
        for (Object key : keys) {
            for (Data id : ids) {
                if (key instanceof Data && ((Data) key).getId().equalsIgnoreCase(id.getId()))
                    map.remove(key);
            }
        }
    }

    public static <E extends Data> void removeAllIds(Map<E, ?> map, Collection<String> ids) {
        Set keys = new HashSet(map.keySet());
        for (Object key : keys) {
            for (String id : ids) {
                if (key instanceof Data && ((Data) key).getId().equalsIgnoreCase(id))
                    map.remove(key);
            }
        }
    }

    public static Collection<String> collectIds(Collection<? extends Data> datas) {
        HashSet<String> ids = new HashSet<>();
        for (Data d : datas) {
            ids.add(d.getId());
        }
        return ids;
    }

    public static <T extends Data, E> E getValueById(Map<T, E> map, T data) {
        return DataCollectionUtils.getValueById(map, data.getId());
    }

    /**
     * Returns the value of the first key matched ignoring case, or null when none matches; it is
     * also null when the matched key maps to null.
     */
    public static <T extends Data, E> E getValueById(Map<T, E> map, String id) {
        Set<T> keys = new HashSet<>(map.keySet());
        for (T key : keys) {
            if (key instanceof Data && ((Data) key).getId().equalsIgnoreCase(id))
                return map.get(key);
        }
        return null;
    }

    public static boolean containsId(Map map, Data data) {
        Set keys = map.keySet();
        return findById(keys, data.getId()) != null;
    }


    /**
     * The value is stored under the key already in the map, so the map keeps its original key
     * object. For example, with a key of id "A1" present, id "a1" replaces that entry's value. A
     * missing id throws IllegalStateException and leaves the map unchanged.
     */
    public static void replaceValueById(Map map, String id, Object value) {
        Set keys = map.keySet();
        Data key = findById(keys, id);
        if (key == null) throw new IllegalStateException("Key mit id " + id + " in der Map nicht gefunden. Wurde nicht ersetzt!");
        map.put(key, value);
    }


    /**
     * Works like replaceValueById, but inserts under key instead of throwing when no id matches.
     */
    public static <K extends Data, V> void putReplacingId(Map<K, V> map, K key, V value) {
        Set<K> keys = map.keySet();
        K existingKey = findById(keys, key.getId());
        if(existingKey == null) {
            map.put(key, value);
        }else{
            map.put(existingKey, value);
        }
    }

    /**
     * Copies d's map at version 0, overwrites one entry and writes the map back with fromMap. With
     * a reflective toMap/fromMap such as AutoSeri's, the named public field takes o, and every
     * other entry is written back as it was read.
     */
    public static void setField(Data d, Object o, String fieldname) {
        HashMap<String, Object> m = new HashMap<>(d.toMap(0));
        m.put(fieldname, o);
        d.fromMap(m, 0);
    }


}
