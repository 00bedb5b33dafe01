/*
 * Converts a Byte to and from a JSON object whose one key "b" holds its decimal text, so -5 is
 * stored as "-5". The serialize method casts its argument to Byte.
 */
package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

public class ByteSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Byte) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Byte data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("b", data + "");
        return json;
    }

    public Byte fromJson(JSONObject data) throws JSONException {
        String string = data.getString("b");
        // parseByte accepts only -128 to 127, so stored text such as "200" throws
        // NumberFormatException.
        return Byte.parseByte(string);
    }
}
