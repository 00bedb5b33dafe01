/*
 * Passes a JSONObject through unchanged in both directions, returning the same instance it was
 * given.
 */
package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectConverter implements JsonConverter<JSONObject>{
    @Override
    public JSONObject getJSON(JSONObject object) throws JSONException {
        return object;
    }
    @Override
    public JSONObject getObject(JSONObject json) throws JSONException
    {
        return json;
    }
}
