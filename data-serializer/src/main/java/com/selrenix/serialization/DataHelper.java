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

/**
 * Helpers that treat Data objects as equal when their ids match, ignoring case. Collections and
 * maps are searched linearly instead of through equals/hashCode.
 */
public class DataHelper {
    /**
     * @return Null wenn eyn Data mit der id nicht gefunden wurde.
     */
    public static <T extends Data> T findById(Collection<T> data, String id) {
        for (T d : data) {
            // The first match wins. A null id on any element visited throws NullPointerException.
            if (d.getId().equalsIgnoreCase(id))
                return d;
        }
        return null;
    }

    public static int indexOfId(List<? extends Data> data, String id) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getId().equalsIgnoreCase(id))
                return i;
        }
        // -1 when no element has the id, matching the List.indexOf convention.
        return -1;
    }

    /**
     * Toggles membership: if the id is present, every element with that id is removed, otherwise
     * toAdd is appended.
     */
    public static <T extends Data> void addOrRemove(Collection<T> data, T toAdd) {
        if (containsId(data, toAdd.getId())) {
            removeById(data, toAdd.getId());
        } else {
            data.add(toAdd);
        }
    }

    public static boolean containsData(Collection<? extends Data> data, Data toCheck) {
        return containsId(data, toCheck.getId());
    }

    public static boolean containsId(Collection<? extends Data> data, String id) {
        return findById(data, id) != null;
    }

    /**
     * anyData may hold any objects. Elements that are not Data are skipped, and each id of
     * dataWithIds is checked against all of anyData.
     */
    public static boolean containsAnyId(Collection anyData, Collection<? extends Data> dataWithIds) {
        for (Data d : dataWithIds) {
            for (Object obj : anyData) {
                if (obj instanceof Data && ((Data) obj).getId().equalsIgnoreCase(d.getId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * @param outerCollection die Collection in die Elemente gesucht werden sollen.
     * @param toCheck         Die Elemente mit ids deren Status überprüft werden soll.
     * @return true, wenn alle ids in toCheck in der collection enthalten sind, wenn nicht wird false zurückgegeben.
     */
    public static boolean containsAllIds(Collection<? extends Data> outerCollection, Collection<? extends Data> toCheck) {
        for (Data elem : toCheck) {
            if (!DataHelper.containsId(outerCollection, elem.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fügt alle Elemente von toAdd zu data hinzu, deren id noch nicht in data enthalten ist. Elemente die schon in data sind werden nicht ersetzt.
     */
    public static <T extends Data> void addMissing(Collection<T> data, Collection<T> toAdd) {
        for (T d : toAdd) {
            if (!DataHelper.containsId(data, d.getId())) {
                data.add(d);
            }
        }
    }

    public static <T extends Data> void addIfAbsent(Collection<T> list, T toCheck) {
        if (!DataHelper.containsId(list, toCheck.getId())) {
            list.add(toCheck);
        }
    }

    /**
     * Compares by size first, then checks each id of dataSet1 against dataSet2 ignoring case.
     */
    public static boolean sameIds(Set<? extends Data> dataSet1, Set<? extends Data> dataSet2) {
        if (dataSet1.size() != dataSet2.size()) {
            return false;
        }
        for (Data d1 : dataSet1) {
            if (!containsId(dataSet2, d1.getId()))
                return false;
        }
        return true;
    }

    public static boolean removeData(Collection data, Data toDelete) {
        return removeById(data, toDelete.getId());
    }

    public static boolean removeById(Collection data, String idToDelete) {
        return removeById(data, idToDelete, false);
    }

    /**
     * Entfernt alle Objekte der Collection data die vom Typ {@link Data} sind und deren id mit der id des zu löschenden
     * Objekts übereinstimmt.
     * <p>
     * Wichtig: Nicht wie bei remove in Collections wird nur das erste Vorkommnis entfernt.
     *
     * @param data     Diese Collection wird modifiziert, d.h. die zu löschenden Elemente werden entfernt.
     * @param toDelete die id der zu löschenden Objekte.
     * @return true, wenn das Objekt mit der id gelöscht wurde, false wenn kein Objekt mit der übergebenen id gefunden wurde, d.h.
     * die Collection bleibt im Ursprungszustand.
     */
    public static boolean removeById(Collection data, String toDelete, boolean printIfNotFound) {
        // Matches are collected first, because removing while iterating data would throw
        // ConcurrentModificationException.
        List toRemove = new ArrayList();
        for (Object d : data) {
            if (d instanceof Data && ((Data) d).getId().equalsIgnoreCase(toDelete)) {
                toRemove.add(d);
            }
        }
        if (!toRemove.isEmpty()) {
            // removeAll works by equals, so it also drops any other element equal to a collected
            // match.
            return data.removeAll(toRemove);
        } else {
            if (printIfNotFound)
                System.out.println("Data with id to delete not found!");
            return false;
        }
    }

    public static void removeAllIds(Collection<? extends Data> data, Collection<String> idsToRemove) {
        // The match here is String.contains, so it is case-sensitive, unlike the other id lookups
        // in this class.
        data.removeIf(d -> idsToRemove.contains(d.getId()));
    }

    public static <E extends Data> void removeAllData(Collection<E> data, Collection<? extends Data> toRemove) {
        // The ids are gathered into a set once, so each element of data costs one lookup instead
        // of a scan of toRemove.
        removeAllIds(data, toRemove.stream().map(Data::getId).collect(Collectors.toSet()));
    }

    /**
     * <pre>{@code
     *      set1.retainAll(set2);
     * }</pre>
     * <p>
     * hält nur die Data in set1, deren Id auch in einer der ids aus set2 <br>
     * exisitert, oder anders gesagt entfernt alle Data-Objekte aus set1,<br>
     * deren id nicht in einem der Data-Objekte aus set2 existiert.
     *
     * @param set1 Die Menge an Data-Objekten, die verändert wird.
     * @param set2 Die Data-Objekte, deren ids behalten werden; verglichen wird im Gegensatz zu <br>
     *             {@link java.util.Collection#retainAll(Collection c)} nach ids.<br>
     */
    public static <E extends Data> void retainById(Collection<E> set1, Collection<E> set2) {
        // Keeps an element of set1 when set2 holds its id, ignoring case.
        set1.removeIf(d -> !containsId(set2, d.getId()));
    }

    public static <E extends Data> void removeKey(Map<E, ?> map, E key) {
        removeKeyById(map, key.getId());
    }

    public static void removeKeyById(Map map, String idToDelete) {
        // Iterates a copy of the key set so that map.remove does not invalidate the loop. Every
        // matching key is removed, not just the first.
        for (Object key : new HashSet<>(map.keySet())) {
            if (key instanceof Data && ((Data) key).getId().equalsIgnoreCase(idToDelete)) {
                map.remove(key);
            }
        }
    }

    public static <E extends Data> void removeKeysOf(Map<E, ?> map, Collection<? extends E> toRemove) {
        for (Object key : new HashSet<>(map.keySet())) {
            for (Data d : toRemove) {
                if (key instanceof Data && ((Data) key).getId().equalsIgnoreCase(d.getId())) {
                    map.remove(key);
                }
            }
        }
    }

    public static <E extends Data> void removeKeysByIds(Map<E, ?> map, Collection<String> toRemove) {
        for (Object key : new HashSet<>(map.keySet())) {
            for (String d : toRemove) {
                if (key instanceof Data && ((Data) key).getId().equalsIgnoreCase(d)) {
                    map.remove(key);
                }
            }
        }
    }

    public static Collection<String> collectIds(Collection<? extends Data> data) {
        Set<String> ids = new HashSet<>();
        for (Data d : data) {
            ids.add(d.getId());
        }
        return ids;
    }

    public static <T extends Data, E> E getValue(Map<T, E> map, T key) {
        return DataHelper.getValueById(map, key.getId());
    }

    /**
     * @return null, when key is not in Map
     */
    public static <T extends Data, E> E getValueById(Map<T, E> map, String id) {
        // Returns the value of the first matching key. A key that maps to null also yields null.
        for (Object o : new HashSet<>(map.keySet())) {
            if (o instanceof Data && ((Data) o).getId().equalsIgnoreCase(id)) {
                return map.get(o);
            }
        }
        return null;
    }

    /** @return true, wenn ein key mit der id in der map gefunden wurde. */
    public static boolean containsKeyId(Map map, Data d) {
        return DataHelper.findById(map.keySet(), d.getId()) != null;
    }

    /**
     * Sucht in der Map nach einem Key mit der id keyId. Wird dieses gefunden,
     * wird der neue Wert eingesetzt als value mit dem gefundenen Key.
     */
    public static void replaceValueById(Map map, String keyId, Object newValue) {
        // The key object already in the map is reused, so the map's own key instance stays
        // unchanged.
        Data keyInMap = findById(map.keySet(), keyId);
        if (keyInMap == null) {
            throw new IllegalStateException("Key mit id " + keyId + " in der Map nicht gefunden. Wurde nicht ersetzt!");
        }
        map.put(keyInMap, newValue);
    }

    /** Wenn der key schon in der Map existiert, wird der alte Key in der Map verwendet und value ersetzt. */
    public static <K extends Data, V> void putOrReplace(Map<K, V> map, K key, V newValue) {
        // Reusing the existing key avoids a second entry whose id differs only by case or whose
        // equals differs.
        K keyInMap = findById(map.keySet(), key.getId());
        if (keyInMap != null) {
            map.put(keyInMap, newValue);
        } else {
            map.put(key, newValue);
        }
    }

    public static void putData(Data editedData, Object newData, String idOfField) {
        // Changes a copy of data set 0 and writes it back through setData, so the update goes
        // through the setter.
        HashMap<String, Object> dataToChange = new HashMap<>(editedData.getData(0));
        dataToChange.put(idOfField, newData);
        editedData.setData(dataToChange, 0);
    }
}
