/*
 * Writes a DataArrayList as a JSON array under key "_list" that holds each element's id, not its
 * contents. Reading back builds a new list of fresh Data objects, each linked to one stored id in
 * the same order, so their contents have to be resolved from those ids.
 */
package com.selrenix.serialization.converters;

import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.DataArrayList;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataArrayListSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((DataArrayList) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(DataArrayList data) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray arr = new JSONArray();

        Iterator it = data.iterator();
        while (it.hasNext()) {
            // Every element is cast to Data, so an element of any other type throws
            // ClassCastException.
            Data cData = (Data)it.next();
            arr.put(cData.getId());
        }

        json.put("_list", arr);
        return json;
    }

    public DataArrayList fromJson(JSONObject data) throws JSONException {
        DataArrayList list = new DataArrayList();

        JSONArray arr = data.getJSONArray("_list");
        for (int i = 0; i < arr.length(); ++i) {
            // A new Data is made for each id, so two equal ids give two separate Data objects.
            Data cData = new Data();
            cData.linkTo(arr.getString(i));
            list.add(cData);
        }

        return list;
    }
}
