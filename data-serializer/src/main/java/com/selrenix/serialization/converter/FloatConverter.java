/*
 * Stores a Float as its raw 32-bit pattern under key "f" so the exact value survives.
 */
package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatConverter implements JsonConverter<Float>{
    @Override
    public JSONObject getJSON(Float object) throws JSONException {
        JSONObject json = new JSONObject();
        // JSON numbers can't hold NaN or infinities, but the bit pattern can; 1.0f is stored as
        // 1065353216.
        json.put("f", Float.floatToIntBits(object));

        return json;
    }
    @Override
    public Float getObject(JSONObject json) throws JSONException
    {
        return Float.intBitsToFloat(json.getInt("f"));
    }
}
