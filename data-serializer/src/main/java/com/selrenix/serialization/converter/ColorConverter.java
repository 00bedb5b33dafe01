package com.selrenix.serialization.converter;

import java.awt.Color;

import org.json.JSONException;
import org.json.JSONObject;

import com.selrenix.tools.ColorCodec;

public class ColorConverter implements JsonConverter<Color>{
    @Override
    public JSONObject getJSON(Color object) throws JSONException {
        JSONObject json = new JSONObject();
        // The stored string format comes from ColorCodec.encode; getObject relies on
        // ColorCodec.decode to reverse it.
        String color = ColorCodec.encode(object);
        json.put("c", color);

        return json;
    }
    @Override
    public Color getObject(JSONObject json) throws JSONException
    {
        String s = json.getString("c");
        return ColorCodec.decode(s);
    }
}
