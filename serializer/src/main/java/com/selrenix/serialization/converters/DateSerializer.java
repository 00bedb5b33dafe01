/*
 * Stores a Date as its millisecond count since the epoch under key "date", so a round trip
 * restores the exact instant; for example, 1000 comes back as one second after the epoch.
 */
package com.selrenix.serialization.converters;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DateSerializer implements Serializer{
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((Date) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(Date data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("date", data.getTime());
        return json;
    }

    public Date fromJson(JSONObject data) throws JSONException {
        return new Date(data.getLong("date"));
    }
}
