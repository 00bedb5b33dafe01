/*
 * Stores a Float as the int that holds its IEEE 754 bits, under key "f"; 1.0f becomes 1065353216.
 * intBitsToFloat restores the same value, including NaN, the infinities and -0.0.
 */
package com.selrenix.serialization.converters;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Float) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Float data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("f", Float.floatToIntBits(data));
        return json;
    }

    public Float fromJson(JSONObject data) throws JSONException {
        return Float.intBitsToFloat(data.getInt("f"));
    }
}
