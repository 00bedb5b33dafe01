/*
 * Writes a DataArrayList as a JSON array of each element's id under "_list". Reading it back
 * builds fresh Data objects that carry only those ids as links, not the elements' other content.
 */
package com.selrenix.serialization.converter;

import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.DataArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataArrayListConverter implements JsonConverter<DataArrayList>{
    @Override
    public JSONObject getJSON(DataArrayList list) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // The raw list is cast so each element can be read as Data; an element of another type
        // throws ClassCastException here.
        for(Data data:(DataArrayList<Data>)list){
            jsonArray.put(data.getId());
        }
        json.put("_list", jsonArray);

        return json;
    }

    @Override
    public DataArrayList getObject(JSONObject json) throws JSONException {
        DataArrayList dataArrayList = new DataArrayList();
        JSONArray jsonArray = json.getJSONArray("_list");
        for(int i=0; i<jsonArray.length(); i++) {
            Data data = new Data();
            String link = jsonArray.getString(i);
            // The rebuilt Data holds just the stored string, the value getId returned when the
            // list was written.
            data.setLink(link);
            dataArrayList.add(data);
        }

        return dataArrayList;
    }
}
