package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface classes must implement
 * Used for custom content converters
 */
public interface Serializer<T> {
    /**
     * Converts object to JSON
     */
    public JSONObject serialize(T data) throws JSONException;

    /**
     * Convert JSON back to object
     */
    public T deserialize(JSONObject data) throws JSONException;
}
