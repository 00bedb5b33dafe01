/*
 * Stores a Short as decimal text under key "s", so 1200 is stored as "1200", and parses it back
 * with Short.parseShort.
 */
package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Short) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Short data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("s", data + "");
        return json;
    }

    public Short fromJson(JSONObject data) throws JSONException {
        String string = data.getString("s");
        // Text outside -32768 to 32767, or text that is not a number, throws
        // NumberFormatException.
        return Short.parseShort(string);
    }
}
