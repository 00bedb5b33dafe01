package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts objects of a specific Type to its JSON representation
 */
public interface JsonConverter<T> {
    /**
     * getObject must read back exactly the keys that getJSON writes.
     */
    public JSONObject getJSON(T object) throws JSONException;
    public T getObject(JSONObject json) throws JSONException;
}
