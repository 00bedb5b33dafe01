/*
 * Stores a Dimension as two ints, the width under "dw" and the height under "dh", and rebuilds it
 * with the Dimension(width, height) constructor.
 */
package com.selrenix.serialization.converters;

import java.awt.Dimension;

import org.json.JSONException;
import org.json.JSONObject;

public class DimensionSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Dimension) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Dimension data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("dw", data.width);
        json.put("dh", data.height);
        return json;
    }

    public Dimension fromJson(JSONObject data) throws JSONException {
        // Both casts expect Integer values, as toJson writes them; a value of another numeric type
        // throws ClassCastException, and a missing key throws JSONException.
        return new Dimension((Integer)data.get("dw"), (Integer)data.get("dh"));
    }
}
