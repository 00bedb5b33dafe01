/*
 * Stores a Date as its millisecond count since the epoch under key "date" and rebuilds it from
 * that count.
 */
package com.selrenix.serialization.converter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DateConverter implements JsonConverter<Date>{
    @Override
    public JSONObject getJSON(Date object) throws JSONException {
        JSONObject json = new JSONObject();
        // A plain millisecond count keeps the exact instant and carries no time zone or format to
        // parse.
        json.put("date", object.getTime());

        return json;
    }


    @Override
    public Date getObject(JSONObject jsonObject) throws JSONException {
        return new Date(jsonObject.getLong("date"));
    }
}
