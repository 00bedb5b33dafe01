/*
 * Passes a JSONObject through unchanged in both directions. The same instance is returned, not a
 * copy, so later changes to the result also change the input.
 */
package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((JSONObject) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(JSONObject data) throws JSONException {
        return data;
    }

    public JSONObject fromJson(JSONObject data) throws JSONException {
        return data;
    }
}
