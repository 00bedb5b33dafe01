/*
 * Collects pending adds, deletions and updates of Data elements, each in its own map keyed by
 * getId, with exact, case-sensitive ids. The add methods keep an id out of more than one map:
 * addNew refuses ids in dels or updates, addDelete refuses ids in adds or updates, and addUpdate
 * refuses ids in dels or adds. Re-adding an id to the map it is already in replaces the earlier
 * entry. copyForUpdate and resolve let callers work on one shared updated copy per id.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.data.Data;
import com.selrenix.tools.TypeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DataChangeSet {

    private HashMap<String, Data> adds = new HashMap<>();
    private HashMap<String, Data> dels = new HashMap<>();
    private HashMap<String, Data> updates = new HashMap<>();


    /**
     * The first call duplicates data via Serializer.duplicate and registers the copy; later calls
     * for the same id return that copy, so every edit lands on one object. If the id is already in
     * adds or dels, addUpdate throws IllegalStateException here.
     */
    public <T extends Data> T copyForUpdate(T data) {
        if (data == null)
            throw new NullPointerException("Element to be duplicated cannot be null.");

        if (updates.containsKey(data.getId())) {
            return (T) updates.get(data.getId());
        }

        T duplicate = Serializer.duplicate(data);
        addUpdate(duplicate);
        return duplicate;
    }

    /**
     * Returns latest actual version of element, taking updates and adds into account.
     */
    public <T extends Data> T resolve(T data) {
        if (data == null)
            throw new NullPointerException("Element must not be null.");

        // Updates are checked before adds. Since addUpdate refuses added ids, both cannot hold at
        // once, and here copyForUpdate just returns the stored copy.
        if (containsUpdate(data))
            return copyForUpdate(data);

        if (isAdded(data))
            return (T) adds.get(data.getId());

        return data;
    }

    /**
     * HashMap.values() is a live view, so later changes to the set show through to the caller.
     */
    public Collection<Data> getUpdates() {
        return updates.values();
    }

    /**
     * Builds a new set on each call, keeping deleted elements whose runtime class is clazz or a
     * subtype of it.
     */
    public <T> Collection<T> getDeletedOfType(Class<T> clazz) {
        Set<T> elements = new HashSet<>();
        for (Data d : getDels()) {
            if (clazz.isAssignableFrom(d.getClass())) {
                elements.add((T) d);
            }
        }
        return elements;
    }

    public <T> Collection<T> getAddedOfType(Class<T> clazz) {
        Set<T> elements = new HashSet<>();
        for (Data d : getAdds()) {
            if (clazz.isAssignableFrom(d.getClass())) {
                elements.add((T) d);
            }
        }
        return elements;
    }

    public boolean containsUpdate(Data data) {
        return updates.containsKey(data.getId());
    }

    public boolean isEmpty() {
        return adds.isEmpty() && dels.isEmpty() && updates.isEmpty();
    }

    public void addNew(Data data) {
        if (dels.containsKey(data.getId())) {
            throw new IllegalStateException("Element was already added to dels! (Element:" + data + ")");
        }
        if (updates.containsKey(data.getId())) {
            throw new IllegalStateException("Element was already added to updates! (Element:" + data + ")");
        }
        adds.put(data.getId(), data);
    }

    /**
     * Convenience method for calling addNew(Element) for multiple elements.
     */
    public void addNewAll(Collection<? extends Data> datas) {
        for (Data d : datas) {
            addNew(d);
        }
    }

    /**
     * Convenience method for calling addDelete(Element) for multiple elements.
     */
    public void addDeleteAll(Collection<? extends Data> datas) {
        for (Data d : datas) {
            addDelete(d);
        }
    }

    public void addDelete(Data data) {
        if (adds.containsKey(data.getId())) {
            throw new IllegalStateException("Element was already added to adds, cannot add it to dels now! (Element:" + data + ")");
        }
        if (updates.containsKey(data.getId())) {
            throw new IllegalStateException("Element was already added to updates, cannot add it to dels now!! (Element:" + data + ")");
        }
        dels.put(data.getId(), data);
    }

    /**
     * Removes it if found, fails silently in case it was not found.
     */
    public void removeAdd(Data data) {
        adds.remove(data.getId());
    }

    /**
     * Removes it if found, fails silently in case it was not found.
     */
    public void removeDelete(Data data) {
        dels.remove(data.getId());
    }

    /**
     * Removes it if found, fails silently in case it was not found.
     */
    public void removeUpdate(Data data) {
        updates.remove(data.getId());
    }

    /**
     * Removes them if found, throws exception if any of them missing in updates.
     */
    public void removeUpdateAll(Collection<? extends Data> datas) {
        // Entries are removed one by one as they are checked. When a later id is missing, the
        // earlier ones are already gone before the exception is thrown.
        for (Data data : datas) {
            if (!updates.containsKey(data.getId()))
                throw new IllegalStateException("Cannot delete from updates because not found in updates!");
            updates.remove(data.getId());
        }
    }

    public void addUpdate(Data data) {
        if (dels.containsKey(data.getId())) {
            throw new IllegalStateException("Element was already added to dels! (Element:" + data + ")");
        }
        if (adds.containsKey(data.getId())) {
            throw new IllegalStateException("Element was already added to adds! (Element:" + data + ")");
        }
        updates.put(data.getId(), data);
    }

    public Collection<Data> getAdds() {
        return adds.values();
    }

    public Collection<Data> getDels() {
        return dels.values();
    }

    public boolean isAdded(Data data) {
        return adds.containsKey(data.getId());
    }

    public boolean isDeleted(Data data) {
        return dels.containsKey(data.getId());
    }

    public boolean isUpdated(Data data) {
        return updates.containsKey(data.getId());
    }

    /**
     * Same check as isAdded; isInDels likewise matches isDeleted.
     */
    public boolean isInAdds(Data d) {
        return adds.containsKey(d.getId());
    }

    public boolean isInDels(Data d) {
        return dels.containsKey(d.getId());
    }

    /**
     * Passes clazz as a one-element array to TypeUtils.containsAnyType over the deleted elements.
     */
    public boolean hasDeletedOfType(Class clazz) {
        return TypeUtils.containsAnyType(dels.values(), new Class[]{clazz});
    }

    /**
     * Looks up the raw id exactly as stored from getId, so "a1" does not find "A1".
     */
    public boolean hasAddedId(String id) {
        return adds.containsKey(id);
    }

    public Data getAddedById(String id) {
        return adds.get(id);
    }
}
