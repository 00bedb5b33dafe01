/*
 * Stores a Point's x and y as ints under "pX" and "pY" and rebuilds it with new Point(x, y).
 */
package com.selrenix.serialization.converters;

import java.awt.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class PointSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Point) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Point data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("pX", data.x);
        json.put("pY", data.y);
        return json;
    }

    public Point fromJson(JSONObject data) throws JSONException {
        // Both casts expect Integer values, as toJson writes them; a missing key throws
        // JSONException.
        return new Point((Integer)data.get("pX"), (Integer)data.get("pY"));
    }
}
