/*
 * Stores a Rectangle as a JSON array of four ints under key "r" and rebuilds it from that array by
 * position.
 */
package com.selrenix.serialization.converters;

import java.awt.Rectangle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RectangleSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Rectangle) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Rectangle data) throws JSONException {
        JSONObject json = new JSONObject();

        // The order x, y, width, height matches the Rectangle(int, int, int, int) constructor, so
        // fromJson can pass the elements straight through by index.
        JSONArray arr = new JSONArray();
        arr.put(data.x);
        arr.put(data.y);
        arr.put(data.width);
        arr.put(data.height);

        json.put("r", arr);
        return json;
    }

    public Rectangle fromJson(JSONObject data) throws JSONException {
        JSONArray rect = data.getJSONArray("r");
        // Each element is cast to Integer; an array with fewer than four entries throws
        // JSONException.
        return new Rectangle((Integer) rect.get(0), (Integer) rect.get(1), (Integer) rect.get(2), (Integer) rect.get(3));
    }
}
