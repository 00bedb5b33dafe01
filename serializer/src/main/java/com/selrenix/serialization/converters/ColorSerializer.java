/*
 * Maps a java.awt.Color to the string ColorCodec.encode produces, kept under key "c", and back
 * again through ColorCodec.decode.
 */
package com.selrenix.serialization.converters;

import com.selrenix.tools.ColorCodec;

import java.awt.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Color) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Color data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("c", ColorCodec.encode(data));
        return json;
    }

    public Color fromJson(JSONObject data) throws JSONException {
        String string = data.getString("c");
        // The text is passed through unchanged, so whatever ColorCodec.encode wrote must be
        // accepted by ColorCodec.decode; this class adds no checks of its own.
        return ColorCodec.decode(string);
    }
}
