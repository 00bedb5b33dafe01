/*
 * Gives each serializable object a random hex id and turns that id into a one-entry map: "_id" for
 * an object that owns the id, "_l" for a link that only points at the object with that id. getData
 * and setData form this round trip, and subclasses call super and then add their own keys. setData
 * throws when a map holds neither key. The id's hash is cached in idHashCode, so every place that
 * changes id also refreshes it; hashCode returns the cached value and compareTo orders by id.
 */
package com.selrenix.serialization.data;

import com.selrenix.serialization.SerializationException;
import com.selrenix.tools.collections.NotOverwritableHashMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Data implements Serializable, Comparable<Data> {
	private transient String id;
	private transient int idHashCode;
	private transient boolean link = false;

	public Data() {
		super();
		id = createId();
		idHashCode = id.hashCode();
	}

	private static final Random RANDOM = new Random();

	/**
	 * Builds a UUID from two random longs and strips the dashes, giving 32 hex characters.
	 */
	public static String createId() {
		return new UUID(RANDOM.nextLong(), RANDOM.nextLong()).toString().replace("-", "");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		this.idHashCode = this.id.hashCode();
	}

	/**
	 * Turns this object into a reference to the object with the given id and returns this for
	 * chaining, e.g. new Data().setLink(other.getId()).
	 */
	public Data setLink(String id) {
		link = true;
		this.id = id;
		this.idHashCode = id.hashCode();
		return this;
	}

	@Override
	public HashMap<String, Object> getData(int options) {
		HashMap<String, Object> map = new NotOverwritableHashMap<>();
		if (!link) {
			map.put("_id", id);
		} else {
			map.put("_l", id);
		}

		return map;
	}

	/**
	 * Only public fields (getFields, inherited ones included) are scanned, keyed by field name; a
	 * field without annotations gets no entry.
	 */
	public HashMap<String, List<Annotation>> getAnnotations(int options) {
		Class theClass = this.getClass();
		HashMap<String, List<Annotation>> map = new HashMap<>();

		for (Field field : theClass.getFields()) {
			for (Annotation a : field.getDeclaredAnnotations()) {
				if (!map.containsKey(field.getName())) {
					map.put(field.getName(), new LinkedList<Annotation>());
				}
				map.get(field.getName()).add(a);
			}
		}
		return map;

	}

	@Override
	public void setData(HashMap<String, Object> map, int options) {
		// If a map holds both keys, "_id" wins and the object is not a link.
		if (map.containsKey("_id")) {
			id = (String) map.get("_id");
			idHashCode = id.hashCode();
			link = false;
		} else if (map.containsKey("_l")) {
			link = true;
			id = (String) map.get("_l");
			idHashCode = id.hashCode();
		} else {
			throw new SerializationException("Element must contain _id or _l attribute!");
		}
	}

	public boolean isLink() {
		return link;
	}

	/**
	 * Two objects match when they have the same class, the same id ignoring case, and the same
	 * link flag.
	 */
	public boolean equalsForTest(Object obj, boolean deep) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Data other = (Data) obj;
		if (!id.equalsIgnoreCase(other.id)) {
			return false;
		}
		if (this.link != other.link) {
			return false;
		}
		return true;
	}


	@Override
	public int hashCode() {
		return idHashCode;
	}

	@Override
	public int compareTo(Data t) {
		return id.compareTo(t.getId());
	}
}
