/*
 * Stores a TimeZone by its ID string under key "tz" and looks the zone up again by that ID.
 */
package com.selrenix.serialization.converter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneConverter implements JsonConverter<TimeZone>{
    @Override
    public JSONObject getJSON(TimeZone object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tz", object.getID());
        return json;
    }

    @Override
    public TimeZone getObject(JSONObject jsonObject) throws JSONException {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize instead of throwing.
        return TimeZone.getTimeZone((String)jsonObject.get("tz"));
    }
}
