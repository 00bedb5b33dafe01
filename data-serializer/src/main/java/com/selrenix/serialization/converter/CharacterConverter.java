/*
 * Stores a Character as a one-character string under key "c" and reads back the first char of that
 * string.
 */
package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterConverter implements JsonConverter<Character>{
    @Override
    public JSONObject getJSON(Character object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("c", ""+object);
        return json;
    }
    @Override
    public Character getObject(JSONObject json) throws JSONException
    {
        // charAt(0) keeps only the first char, so an empty stored string throws
        // StringIndexOutOfBoundsException.
        return new Character(json.getString("c").charAt(0));
    }
}
