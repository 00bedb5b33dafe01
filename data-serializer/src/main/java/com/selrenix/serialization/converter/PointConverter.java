/*
 * Stores a Point's x and y as the JSON numbers "pX" and "pY" and rebuilds the Point from them.
 */
package com.selrenix.serialization.converter;

import java.awt.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class PointConverter implements JsonConverter<Point>{
    @Override
    public JSONObject getJSON(Point object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("pX", object.x);
        json.put("pY", object.y);
        return json;
    }
    @Override
    public Point getObject(JSONObject json) throws JSONException
    {
        // The casts need both values to be Integer objects; any other number type throws
        // ClassCastException.
        return new Point((Integer)json.get("pX"),(Integer)json.get("pY"));
    }
}
