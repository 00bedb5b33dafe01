/*
 * Stores an Insets as a four-number JSON array under key "i" and rebuilds the Insets from that
 * array by position.
 */
package com.selrenix.serialization.converter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsetsConverter implements JsonConverter<java.awt.Insets>{
    @Override
    public JSONObject getJSON(java.awt.Insets object) throws JSONException {
        JSONObject json = new JSONObject();
        // The order top, left, bottom, right matches the Insets constructor's argument order,
        // which getObject relies on.
        JSONArray array = new JSONArray();
        array.put(object.top);
        array.put(object.left);
        array.put(object.bottom);
        array.put(object.right);
        json.put("i", array);

        return json;
    }
    @Override
    public java.awt.Insets getObject(JSONObject json) throws JSONException
    {
        JSONArray array = json.getJSONArray("i");
        // Each element is cast to Integer, so a missing element or a non-Integer number throws an
        // exception.
        return new java.awt.Insets((Integer)array.get(0), (Integer)array.get(1), (Integer)array.get(2), (Integer)array.get(3));
    }
}
