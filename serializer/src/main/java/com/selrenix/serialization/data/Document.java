/*
 * Holds Data objects keyed by id in insertion order, alongside a name stored Base64-encoded.
 * Adding an id already present throws, as does removing an absent one, so callers check
 * containsData or hasData first. validate is a hook reached through isPersistable, and toMap and
 * fromMap add the encoded name to the identity written by Data.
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

    // ids to obj
    protected LinkedHashMap<String, Data> allObjects = new LinkedHashMap<>();

    protected String name;

    /**
     * A null name, or one that is not valid Base64, makes the decoder throw, and the raw stored
     * value is returned.
     */
    public String getName() {
        try {
            return new String(Base64.getDecoder().decode(name), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return name;
        }
    }

    public void setName(String argName) {
        try {
            if (argName == null) {
                name = null;
                return;
            }
            // Example: "ab" is stored as "YWI=".
            name = Base64.getEncoder().encodeToString(argName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void validate() throws SerializationException {
    }

    /**
     * @return true if ok
     */
    public boolean addData(final Data data) {
        // Ids are never replaced: this either adds and returns true or throws, so addAllData stops
        // at the first duplicate with earlier items already added.
        if (containsData(data)) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE,
                    "Data of class " + data.getClass().getName() + " already exists. Id was: " + data.getId());
            throw new UnsupportedOperationException("Document add Data Id exists" + data.getId());
        }
        allObjects.put(data.getId(), data);
        return true;
    }

    public void addAllData(final Collection<Data> datas) {
        for (final Data data : datas) {
            if (!addData(data)) {
                Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Document add Data Id exists" + data.getId());
                throw new UnsupportedOperationException("Document add Data Id exists" + data.getId());
            }
        }
    }

    public void removeData(final Data data) {
        // Only the id is used, so any object with the same id removes the stored one.
        final Data oldData = allObjects.remove(data.getId());
        if (oldData == null) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Doc enthaelt Id nicht " + data.getId());
            throw new UnsupportedOperationException("Doc enthaelt Id nicht " + data.getId());
        }
    }

    public void removeDataById(String argId) {
        final Data oldData = allObjects.remove(argId);
        if (oldData == null) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Doc enthaelt Id nicht " + argId);
            throw new UnsupportedOperationException("Doc enthaelt Id nicht " + argId);
        }
    }

    public boolean containsData(final Data data) {
        return allObjects.containsKey(data.getId());
    }

    protected int getObjectCount() {
        return allObjects.size();
    }

    public Map<String, Data> getObjects() {
        // Read-only view that still reflects later adds and removes.
        return Collections.unmodifiableMap(allObjects);
    }

    public Data getData(final String id) {
        return allObjects.get(id);
    }

    public boolean hasData(final String id) {
        return allObjects.containsKey(id);
    }

    public void replaceAllData(final Collection<Data> data) {
        // Clearing first means a duplicate id in the collection leaves only the items before it.
        allObjects.clear();
        addAllData(data);
    }

    @Override
    public HashMap<String, Object> toMap(int version) {
        HashMap<String, Object> hm = super.toMap(version);
        // Writes the encoded form, not the text getName returns.
        hm.put("name", name);
        return hm;
    }

    @Override
    public void fromMap(HashMap<String, Object> data, int version) {
        super.fromMap(data, version);
        // If name is absent, the current name is kept.
        if (data.containsKey("name")) {
            name = (String) data.get("name");
        }
    }

    @Override
    public Document getDocument() {
        return this;
    }

    public boolean isPersistable() {
        try {
            // The base validate never throws, so this returns true unless a subclass's validate
            // throws.
            validate();
            return true;
        } catch (Throwable ex) {
            Logger.getLogger(Document.class.getName()).log(Level.SEVERE, "Doc -> isPersistable Check ", ex);
            return false;
        }
    }

    public boolean isEmbedded() {
        return false;
    }
}
