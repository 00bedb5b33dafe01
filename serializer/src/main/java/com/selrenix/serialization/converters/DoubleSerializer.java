/*
 * Stores a Double as the long that holds its IEEE 754 bits, under key "d"; 1.0 becomes
 * 4607182418800017408. NaN, the infinities and -0.0 come back unchanged, with no decimal rounding.
 */
package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Double) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Double data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("d", Double.doubleToLongBits(data));
        return json;
    }

    public Double fromJson(JSONObject data) throws JSONException {
        return Double.longBitsToDouble(data.getLong("d"));
    }
}
