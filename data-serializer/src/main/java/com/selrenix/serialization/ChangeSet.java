/*
 * Collects pending changes to Data elements in three maps keyed by getId(): additions, deletions
 * and updates. add, delete and addUpdate each reject an id already held by one of the other two
 * maps, so entries made through them keep each id in at most one map. duplicate copies an element
 * once through DataSerializer, registers the copy as an update and returns that same copy
 * afterwards. resolve swaps an element for its updated or added counterpart, and the typed getters
 * filter additions or deletions by runtime class.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.data.Data;
import com.selrenix.tools.TypeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ChangeSet {


	/**
	 * Keyed by id, so a second put with the same id replaces the earlier element in that map.
	 */
	private HashMap<String, Data> adds = new HashMap<String, Data>();
	private HashMap<String, Data> dels = new HashMap<String, Data>();
	private HashMap<String, Data> updates = new HashMap<String, Data>();
	
	public <T extends Data> T duplicate(T element) {
		if(element == null)
			throw new NullPointerException("Element to be duplicated cannot be null.");
		// Returning the cached copy means repeated calls hand out one shared copy instead of
		// making a new one each time.
		if(updates.containsKey(element.getId())) {
			return (T) updates.get(element.getId());
		}
		T local = DataSerializer.duplicate(element);
		// If the id is already in adds or dels, this throws after the copy was made and nothing is
		// stored.
		addUpdate(local);
		return local;
	}
	
	public <T extends Data> T resolve(T element) {
		if(element == null)
			throw new NullPointerException("Element must not be null.");
		// updated elements resolve to their updated copy
		if(isUpdated(element))
			return duplicate(element);
		
		// Added elements resolve to the instance stored under their id, which may be a different
		// object with the same id.
		if(isAdded(element))
			return (T) adds.get(element.getId());
		else
			return element;
	}
	
	public Collection<Data> getUpdates(){
		// values() is a live view of the map, so later changes to the set show through it.
		return this.updates.values();
	}
	
	@SuppressWarnings("unchecked")
	public <T> Collection<T> getDels(Class<T> type) {
		// A fresh HashSet snapshot; elements that are equal by equals and hashCode collapse into
		// one entry.
		Set<T> set = new HashSet<T>();
		for (Data e : getDels()) {
			if(type.isAssignableFrom(e.getClass())) set.add((T) e);
		}
		return set;
	}
	
	@SuppressWarnings("unchecked")
	public <T> Collection<T> getAdds(Class<T> type) {
		Set<T> set = new HashSet<T>();
		for (Data e : getAdds()) {
			if(type.isAssignableFrom(e.getClass())) set.add((T) e);
		}
		return set;
	}
	
	public boolean isUpdated(Data rel) {
		return updates.containsKey(rel.getId());
	}

	public boolean isEmpty() {
		return adds.isEmpty() && dels.isEmpty() && updates.isEmpty();
	}
	
	public void add(Data data) {
		if(dels.containsKey(data.getId()))
			throw new IllegalStateException("Element was already added to dels! (Element:"+data+")");
		if(updates.containsKey(data.getId()))
			throw new IllegalStateException("Element was already added to updates! (Element:"+data+")");
		adds.put(data.getId(), data);
	}
	
	
	
	public void addAll(Collection<? extends Data> data) {
		for (Data d : data) {
			add(d);
		}
	}
	
	public void deleteAll(Collection<? extends Data> data) {
		for (Data d : data) {
			delete(d);
		}
	}
	
	public void delete(Data data) {
		if(adds.containsKey(data.getId()))
			throw new IllegalStateException("Element was already added to adds, cannot add it to dels now! (Element:"+data+")");
		if(updates.containsKey(data.getId()))
			throw new IllegalStateException("Element was already added to updates, cannot add it to dels now!! (Element:"+data+")");
		dels.put(data.getId(), data);
	}

	public void removeAdd(Data data) {
		adds.remove(data.getId());
	}
	
	public void removeDelete(Data data) {
		dels.remove(data.getId());
	}
	
	public void removeUpdate(Data data) {
		updates.remove(data.getId());
	}
	public void removeUpdates(Collection<? extends Data> data) {
		for (Data d : data) {
			// Throws at the first id not present, leaving any earlier ids in the collection
			// already removed.
			if(!updates.containsKey(d.getId())) throw new IllegalStateException("Cannot delete from updates because not found in updates!");
			updates.remove(d.getId());
		}
	}
	
	public void addUpdate(Data data) {
		if(dels.containsKey(data.getId()))
			throw new IllegalStateException("Element was already added to dels! (Element:"+data+")");
		if(adds.containsKey(data.getId()))
			throw new IllegalStateException("Element was already added to adds! (Element:"+data+")");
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
	
	public boolean containsUpdate(Data data) {
		return updates.containsKey(data.getId());
	}
	
	public boolean containsAdd(Data data) {
		return adds.containsKey(data.getId());
	}
	
	public boolean containsDelete(Data data) {
		return dels.containsKey(data.getId());
	}

	public boolean hasDeleteOfType(Class type) {
		return TypeUtils.containsAnyType(dels.values(), new Class[]{type});
	}

	/**
	 * Tests by raw id when no Data instance is at hand.
	 */
	public boolean isAddedId(String id) {
		return adds.containsKey(id);
	}
	
	public Data getAdd(String id) {
		return adds.get(id);
	}
}
