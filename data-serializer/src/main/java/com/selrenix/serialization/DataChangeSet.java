/*
 * Records pending changes to Data objects in three maps keyed by each element's id: additions,
 * deletions and updates. add, delete and update each refuse an id already present in either of the
 * other two maps, so an id entered through them sits in at most one map; putting the same id twice
 * into one map replaces the earlier entry. duplicate and resolve build on the update map so
 * callers edit a single working copy per id. The getters and predicates read the maps back, either
 * as live value views or as new sets filtered by class.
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
     * Returns the working copy for this element's id: the one already in updates if present,
     * otherwise a fresh copy from DataSerializer.duplicate that is then registered via update.
     * Repeated calls for the same id therefore return the same object, and registering throws
     * IllegalStateException when the id is already in adds or dels.
     */
    public <T extends Data> T duplicate(T element) {
        if(element == null) throw new NullPointerException("Element to be duplicated cannot be null.");
        if(updates.containsKey(element.getId())) {
            return (T) updates.get(element.getId());
        } else {
            T duplicate = DataSerializer.duplicate(element);
            update(duplicate);
            return duplicate;
        }
    }

    /**
     * Resolves an element, uses the newest values if available.
     */
    public <T extends Data> T resolve(T element) {
        if(element == null) throw new NullPointerException("Element must not be null.");
        // An updated id makes duplicate return the stored copy rather than build a new one.
        if(isUpdated(element)) {
            return duplicate(element);
        } else if(hasAdd(element)) {
            return (T) adds.get(element.getId());
        } else {
            return element;
        }
    }

    /**
     * Live view of the map's values, so later update or removeUpdated calls show through it.
     */
    public Collection<Data> getUpdates() {
        return updates.values();
    }

    /**
     * Builds a new set of deletions whose runtime class is clazz or a subtype; for example,
     * passing Data.class returns every deletion.
     */
    public <T>  Collection<T> getDels(Class<T> clazz) {
        Set<T> result = new HashSet<>();
        for(Data d: getDels()) {
            if(clazz.isAssignableFrom(d.getClass())) {
                result.add(clazz.cast(d));
            }
        }
        return result;
    }

    public <T> Collection<T> getAdds(Class<T> clazz) {
        Set<T> result = new HashSet<>();
        for(Data d: getAdds()) {
            if(clazz.isAssignableFrom(d.getClass())) {
                result.add(clazz.cast(d));
            }
        }
        return result;
    }

    public boolean isUpdated(Data element) {
        return this.updates.containsKey(element.getId());
    }

    public boolean isEmpty() {
        return adds.isEmpty() && dels.isEmpty() && updates.isEmpty();
    }

    /**
     * A repeated add for the same id replaces the earlier element.
     */
    public void add(Data element) {
        if(this.dels.containsKey(element.getId())) {
            throw new IllegalStateException("Element was already added to dels! (Element:" + element + ")");
        }
        if(this.updates.containsKey(element.getId())) {
            throw new IllegalStateException("Element was already added to updates! (Element:" + element + ")");
        }
        this.adds.put(element.getId(), element);
    }

    /**
     * Stops at the first element that add rejects; elements before it stay in adds.
     */
    public void addAll(Collection<? extends Data> elements) {
        for(Data n : elements) {
            this.add(n);
        }
    }

    public void deleteAll(Collection<? extends Data> elements) {
        for(Data n : elements) {
            this.delete(n);
        }
    }

    public void delete(Data element) {
        if(this.adds.containsKey(element.getId())) {
            throw new IllegalStateException("Element was already added to adds, cannot add it to dels now! (Element:" + element.getClass().getName() + element + ")");
        }
        if(this.updates.containsKey(element.getId())) {
            throw new IllegalStateException("Element was already added to updates, cannot add it to dels now!! (Element:" + element.getClass().getName() + element + ")");
        }
        this.dels.put(element.getId(), element);
    }

    public void removeAdded(Data data) {
        this.adds.remove(data.getId());
    }

    public void removeDeleted(Data data) {
        this.dels.remove(data.getId());
    }

    public void removeUpdated(Data data) {
        this.updates.remove(data.getId());
    }

    /**
     * Throws on the first element whose id is not in updates, after the elements before it have
     * already been removed.
     */
    public void removeAllUpdated(Collection<? extends Data> elements) {
        for(Data n : elements) {
            if(this.updates.containsKey(n.getId())) {
                this.updates.remove(n.getId());
            } else {
                throw new IllegalStateException("Cannot delete from updates because not found in updates!");
            }
        }
    }

    /**
     * Also used by duplicate to register its copies.
     */
    public void update(Data element) {
        if(this.dels.containsKey(element.getId())) {
            throw new IllegalStateException("Element was already added to dels! (Element:" + element.getClass().getName() + ": " + element + ")");
        }
        if(this.adds.containsKey(element.getId())) {
            throw new IllegalStateException("Element was already added to adds! (Element:" + element.getClass().getName() + ": " + element + ")");
        }
        this.updates.put(element.getId(), element);
    }

    public Collection<Data> getAdds() {
        return this.adds.values();
    }

    /**
     * Live view of the deletions, like getUpdates.
     */
    public Collection<Data> getDels() {
        return (Collection<Data>) this.dels.values();
    }

    public boolean hasAdd(Data element) {
        return this.adds.containsKey(element.getId());
    }

    public boolean isDeleted(Data element) {
        return this.dels.containsKey(element.getId());
    }

    public boolean hasUpdate(Data element) {
        return this.updates.containsKey(element.getId());
    }

    /**
     * Same check as hasAdd; isAdded(String) below takes the id directly.
     */
    public boolean isAdded(Data entry) {
        return adds.containsKey(entry.getId());
    }

    public boolean hasDelete(Data element) {
        return dels.containsKey(element.getId());
    }

    public boolean containsDeleted(Class clazz) {
        return TypeUtils.containsAnyType(this.dels.values(), new Class[]{clazz});
    }

    public boolean isAdded(String id) {
        return this.adds.containsKey(id);
    }

    /**
     * Returns null when the id is not among the additions.
     */
    public Data getAdded(String id) {
        return this.adds.get(id);
    }
}
