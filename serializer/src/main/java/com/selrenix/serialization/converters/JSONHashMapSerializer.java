/*
 * Turns a JSONHashMap into a JSONObject with the same keys, whose values come from the top-level
 * Serializer's static serialize. It rebuilds the map by passing each stored value back through
 * Serializer.unserialize, so nested values go through the same conversion as top-level ones.
 */
package com.selrenix.serialization.converters;

import com.selrenix.serialization.data.JSONHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHashMapSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((JSONHashMap) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(JSONHashMap data) throws JSONException {
        JSONObject json = new JSONObject();

        Set<Map.Entry<Object, Object>> entries = data.entrySet();
        for (Map.Entry entry : entries) {
            // Each key is cast to String, so a key of another type throws ClassCastException; the
            // top-level Serializer decides what the true flag selects.
            json.put((String) entry.getKey(), com.selrenix.serialization.Serializer.serialize(entry.getValue(), true));
        }

        return json;
    }

    public JSONHashMap fromJson(JSONObject data) throws JSONException {
        JSONHashMap newMap = new JSONHashMap();

        // Keys come back in the iteration order of the JSONObject, which need not match the order
        // the map held.
        Iterator keys = data.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = com.selrenix.serialization.Serializer.unserialize(data.get(key));
            newMap.put(key, value);
        }

        return newMap;
    }
}
