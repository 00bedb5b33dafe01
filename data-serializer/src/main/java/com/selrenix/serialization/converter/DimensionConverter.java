/*
 * Stores a Dimension's width and height as two JSON numbers, "dw" and "dh", and rebuilds the
 * Dimension from them.
 */
package com.selrenix.serialization.converter;

import java.awt.Dimension;

import org.json.JSONException;
import org.json.JSONObject;

public class DimensionConverter implements JsonConverter<Dimension>{
    @Override
    public JSONObject getJSON(Dimension object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("dw", object.width);
        json.put("dh", object.height);
        return json;
    }
    @Override
    public Dimension getObject(JSONObject json) throws JSONException
    {
        // The casts need both values to come back as Integer objects; any other number type throws
        // ClassCastException.
        return new Dimension((Integer)json.get("dw"),(Integer)json.get("dh"));
    }
}
