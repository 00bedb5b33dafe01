/*
 * Stores a Long as a JSON number under key "l" and reads it back with getLong, which converts the
 * parsed number to long.
 */
package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class LongConverter implements JsonConverter<Long>{
    @Override
    public JSONObject getJSON(Long object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("l", object);
        return json;
    }
    @Override
    public Long getObject(JSONObject json) throws JSONException
    {
        return json.getLong("l");
    }
}
