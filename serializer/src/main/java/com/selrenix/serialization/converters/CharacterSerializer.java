/*
 * Stores a Character as a one-character string under key "c" and rebuilds it from the first
 * character of that string.
 */
package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Character) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Character data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("c", data.charValue() + "");
        return json;
    }

    public Character fromJson(JSONObject data) throws JSONException {
        String string = data.getString("c");
        // Only charAt(0) is read, so any extra characters are ignored and an empty string throws
        // StringIndexOutOfBoundsException.
        return (new Character(string.charAt(0)));
    }
}
