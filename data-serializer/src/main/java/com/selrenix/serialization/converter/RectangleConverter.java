/*
 * Stores a Rectangle as a four-number JSON array under key "r" and rebuilds it from that array by
 * position.
 */
package com.selrenix.serialization.converter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RectangleConverter implements JsonConverter<java.awt.Rectangle>{
    @Override
    public JSONObject getJSON(java.awt.Rectangle object) throws JSONException {
        JSONObject json = new JSONObject();
        // The order x, y, width, height matches the Rectangle constructor's argument order, which
        // getObject relies on.
        JSONArray array = new JSONArray();
        array.put(object.x);
        array.put(object.y);
        array.put(object.width);
        array.put(object.height);
        json.put("r", array);

        return json;
    }
    @Override
    public java.awt.Rectangle getObject(JSONObject json) throws JSONException
    {
        JSONArray array = json.getJSONArray("r");
        // Each element is cast to Integer, so a missing element or a non-Integer number throws an
        // exception.
        return new java.awt.Rectangle((Integer)array.get(0),(Integer)array.get(1),(Integer)array.get(2),(Integer)array.get(3));
    }
}
