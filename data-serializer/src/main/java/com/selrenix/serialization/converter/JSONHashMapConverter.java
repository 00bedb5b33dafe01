/*
 * Converts a JSONHashMap to a JSONObject that keeps the map's keys and holds each value as
 * returned by DataSerializer.serialize. Reading goes the other way: each stored value goes through
 * DataSerializer.unserialize into a new map, so nested values are handled by whatever
 * DataSerializer does for their types.
 */
package com.selrenix.serialization.converter;

import com.selrenix.serialization.DataSerializer;
import com.selrenix.serialization.data.JSONHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHashMapConverter implements JsonConverter<JSONHashMap>{

    @Override
    public JSONObject getJSON(JSONHashMap map) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();

        // The raw entry set is cast to iterate entries; each key is later cast to String, so a
        // non-String key throws ClassCastException.
        for (Map.Entry complexPair : (Set<Map.Entry>) map.entrySet()) {
            Object object = DataSerializer.serialize(complexPair.getValue(), true);
            jsonObject.put((String) complexPair.getKey(), object);
        }

        return jsonObject;
    }

    @Override
    public JSONHashMap getObject(JSONObject jsonObject) throws JSONException
    {
        JSONHashMap newMap = new JSONHashMap();
        // JSONObject keys come back in no fixed order, so the new map's insertion order need not
        // match the written map.
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            Object object = jsonObject.get(key);

            // unserialize is the reading counterpart of the serialize call in getJSON.
            Object newObject = DataSerializer.unserialize(object);

            newMap.put(key, newObject);
        }
        return newMap;

    }
}
