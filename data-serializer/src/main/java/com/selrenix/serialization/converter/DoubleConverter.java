/*
 * Stores a Double as its raw 64-bit pattern under key "d" so the exact value survives.
 */
package com.selrenix.serialization.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleConverter implements JsonConverter<Double>{
    @Override
    public JSONObject getJSON(Double object) throws JSONException {
        JSONObject json = new JSONObject();
        // JSON numbers can't hold NaN or infinities, but the bit pattern can; 1.0 is stored as
        // 4607182418800017408.
        json.put("d", Double.doubleToLongBits(object));
        return json;
    }
    @Override
    public Double getObject(JSONObject json) throws JSONException
    {
        return Double.longBitsToDouble(json.getLong("d"));
    }
}
