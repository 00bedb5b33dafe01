/*
 * Stores a Short as its decimal text under key "s" and parses that text back with
 * Short.parseShort.
 */
package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortConverter implements JsonConverter<Short>{
    @Override
    public JSONObject getJSON(Short object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("s", ""+object);
        return json;
    }
    @Override
    public Short getObject(JSONObject json) throws JSONException
    {
        // parseShort throws NumberFormatException for text that is not a whole number from -32768
        // to 32767.
        return Short.parseShort(json.getString("s"));
    }
}
