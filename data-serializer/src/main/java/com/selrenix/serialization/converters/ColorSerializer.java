/*
 * Converts a Color to and from a JSON object whose only key, "c", holds the string that ColorCodec
 * produces and parses.
 */
package com.selrenix.serialization.converters;

import java.awt.Color;

import org.json.JSONException;
import org.json.JSONObject;

import com.selrenix.serialization.converter.JsonConverter;
import com.selrenix.tools.ColorCodec;

public class ColorSerializer implements JsonConverter<Color> {

	@Override
	public JSONObject getJSON(Color object) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("c", ColorCodec.encode(object));
		return obj;
	}

	@Override
	public Color getObject(JSONObject json) throws JSONException {
		// org.json's getString throws JSONException when "c" is missing.
		String item = json.getString("c");
		return ColorCodec.decode(item);
	}

}
