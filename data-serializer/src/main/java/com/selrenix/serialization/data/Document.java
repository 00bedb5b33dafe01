/*
 * A Data subclass that holds other Data objects keyed by id in insertion order, plus a name kept
 * Base64-encoded. add throws on an id already present, and both remove variants throw when the id
 * is absent, logging first in each case. Only the id and the name pass through getData and
 * setData. isPersitable runs checkDocIntegrity, which subclasses may override, and turns any
 * throwable into false.
 */
package com.selrenix.serialization.data;

import com.selrenix.serialization.SerializationException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Document extends Data implements DocumentHolder {
	/**
	 * Keyed by each element's getId() at the time it is added, so an element whose id changes
	 * later stays under its old key.
	 */
	protected LinkedHashMap<String, Data> allObjects = new LinkedHashMap();

	protected String name;

	/**
	 * Decodes the stored Base64 back to text; a value that fails to decode, such as a raw string
	 * from setData or null, is returned as is.
	 */
	public String getName() {
		try {
			return new String(Base64.getDecoder().decode(name), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return name;
		}
	}

	public void setName(String name) {
		try {
			if (name == null) {
				this.name = null;
				return;
			}
			// Stored encoded, e.g. "ab" becomes "YWI=".
			this.name = Base64.getEncoder().encodeToString(name.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Document.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * On a duplicate id the message is logged and the exception leaves the map unchanged.
	 */
	public boolean add(Data element) {
		if (contains(element)) {
			Logger.getLogger(Document.class.getName()).log(Level.SEVERE,
					 "Data of class " + element.getClass().getName() + " already exists. Id was: " + element.getId());
			throw new UnsupportedOperationException("Document add Data Id exists" + element.getId());
		} else {
			allObjects.put(element.getId(), element);
			return true;
		}
	}

	public void addAll(Collection<Data> elements) {
		for (Data element : elements) {
			if (!add(element)) {
                Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Document add Data Id exists" + element.getId());
				throw new UnsupportedOperationException("Document add Data Id exists" + element.getId());
			}
		}
	}

	public void remove(Data data) {
		Data d = allObjects.remove(data.getId());
		if (d == null) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Doc enthaelt Id nicht " + data.getId());
			throw new UnsupportedOperationException("Doc enthaelt Id nicht " + data.getId());

		}
	}

	public void remove(String id) {
		Data d = allObjects.remove(id);
		if (d == null) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Doc enthaelt Id nicht " + id);
			throw new UnsupportedOperationException("Doc enthaelt Id nicht " + id);

		}
	}

	public boolean contains(Data data) {
		return allObjects.containsKey(data.getId());
	}

	protected int getSize() {
		return allObjects.size();
	}

	/**
	 * A read-only view backed by allObjects, so later adds and removes show through it.
	 */
	public Map<String, Data> getAllObjects() {
		return Collections.unmodifiableMap(allObjects);
	}

	public Data getElementById(String id) {
		return allObjects.get(id);
	}

	public boolean containsElementWithId(String id) {
		return allObjects.containsKey(id);
	}

	/**
	 * Clears first, so if elements contain a duplicate id the exception leaves only the elements
	 * added before it.
	 */
	public void clearAndAddAll(Collection<Data> elements) {
		allObjects.clear();
		addAll(elements);
	}

	@Override
	public HashMap<String, Object> getData(int options) {
		HashMap<String, Object> map = super.getData(options);
		// The name is written in its encoded form, and setData stores it back without re-encoding.
		map.put("name", name);
		return map;
	}

	@Override
	public void setData(HashMap<String, Object> map, int options) {
		super.setData(map, options);
		// A map without "name" keeps the current name.
		if (map.containsKey("name")) {
			name = (String) map.get("name");
		}
	}

	@Override
	public Document getDoc() {
		return this;
	}

	/**
	 * Default implementation does nothing. Subclasses may throw an
	 * SerializationException if a problem is found.
	 */
	public void checkDocIntegrity() throws SerializationException {
	}

	/**
	 * Default implementation does nothing. Overwrite this to implement corrective measures for documents
	 */
	public Object repairDocIfNecessary() throws SerializationException {
		return null;
	}

	/**
	 * Any throwable from the integrity check, runtime errors included, is logged and gives false.
	 */
	public boolean isPersitable() {
		try {
			checkDocIntegrity();
			return true;
		} catch (Throwable ex) {
			Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Doc -> isPersistable Check ", ex);
			return false;
		}

	}

	public boolean isDemoDocument() {
		return false;
	}
}
