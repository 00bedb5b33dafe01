/*
 * Stores a Byte as its decimal text under key "b" and parses that text back with Byte.parseByte.
 */
package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class ByteConverter implements JsonConverter<Byte>{
    @Override
    public JSONObject getJSON(Byte object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("b", ""+object);

        return json;
    }
    @Override
    public Byte getObject(JSONObject json) throws JSONException
    {
        // parseByte throws NumberFormatException for text that is not a whole number from -128 to
        // 127.
        return Byte.parseByte(json.getString("b"));
    }
}
