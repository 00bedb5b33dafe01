/*
 * Stores Insets as a four-element JSON array under key "i" and rebuilds them from that array.
 */
package com.selrenix.serialization.converters;

import java.awt.Insets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsetsSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Insets) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Insets data) throws JSONException {
        JSONObject json = new JSONObject();

        // The order top, left, bottom, right matches the parameter order of the Insets
        // constructor, which fromJson relies on by index, so both sides must change together.
        JSONArray arr = new JSONArray();
        arr.put(data.top);
        arr.put(data.left);
        arr.put(data.bottom);
        arr.put(data.right);

        json.put("i", arr);
        return json;
    }

    public Insets fromJson(JSONObject data) throws JSONException {
        JSONArray arr = data.getJSONArray("i");
        // Each element is cast to Integer, so the array must hold int values; an array with fewer
        // than four entries throws JSONException.
        return new Insets((Integer) arr.get(0), (Integer) arr.get(1), (Integer) arr.get(2), (Integer) arr.get(3));
    }
}
