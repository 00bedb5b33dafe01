/*
 * Stores a Long as a JSON number under key "l" and reads it back with getLong. The serialize
 * method casts its argument to Long, so an argument of another type throws ClassCastException.
 */
package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

public class LongSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Long) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Long data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("l", data);
        return json;
    }

    public Long fromJson(JSONObject data) throws JSONException {
        return data.getLong("l");
    }
}
