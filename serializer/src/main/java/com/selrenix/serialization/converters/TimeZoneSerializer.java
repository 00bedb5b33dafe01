/*
 * Stores a TimeZone by its ID string under key "tz" and looks it up again with
 * TimeZone.getTimeZone, so only the ID is kept.
 */
package com.selrenix.serialization.converters;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneSerializer implements Serializer{
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((TimeZone) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(TimeZone data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tz", data.getID());
        return json;
    }

    public TimeZone fromJson(JSONObject data) throws JSONException {
        // getTimeZone returns the GMT zone for an ID it does not recognise instead of failing, and
        // the cast throws ClassCastException if "tz" does not hold a string.
        return TimeZone.getTimeZone((String) data.get("tz"));
    }
}
