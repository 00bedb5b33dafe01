package com.selrenix.serialization.converter;

import java.awt.Color;

import org.json.JSONException;
import org.json.JSONObject;

import com.selrenix.tools.ColorUtil;

public class ColorConverter implements JsonConverter<Color>{
    @Override
    public JSONObject getJSON(Color object) throws JSONException {
        JSONObject json = new JSONObject();
        // The stored string format comes from ColorUtil.encode; getObject relies on
        // ColorUtil.decode to reverse it.
        String color = ColorUtil.encode(object);
        json.put("c", color);

        return json;
    }
    @Override
    public Color getObject(JSONObject json) throws JSONException
    {
        String s = (String)json.getString("c");
        Color color = ColorUtil.decode(s);
        return color;
    }
}
