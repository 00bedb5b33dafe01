/*
 * Converts a BufferedImage to and from a JSON object whose "bufferedimage" value is Base64 text of
 * encoded image bytes. Writing encodes into memory and then to Base64, and reading reverses both
 * steps. I/O errors become SerializationException.
 */
package com.selrenix.serialization.converters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import com.selrenix.serialization.converter.JsonConverter;
import com.selrenix.serialization.SerializationException;
import com.selrenix.tools.Base64Codec;

public class ImageSerializer implements JsonConverter<BufferedImage> {

	@Override
	public JSONObject getJSON(BufferedImage object) throws JSONException {
		JSONObject obj = new JSONObject();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// JPEG is lossy, so reading this back yields an image close to, but not
			// pixel-identical with, the one written. PNG when no JPEG writer takes it.
			if (!ImageIO.write(object, "jpeg", baos) && !ImageIO.write(object, "png", baos)) {
				throw new SerializationException("No writer for image data");
			}
		} catch (IOException e) {
			throw new SerializationException("Error while serializing image data",
					e);
		}
		// No format tag is stored; reading relies on ImageIO detecting JPEG or PNG from the bytes.
		obj.put("bufferedimage", Base64Codec.encode(baos.toByteArray()));
		return obj;
	}

	@Override
	public BufferedImage getObject(JSONObject json) throws JSONException {
		String string = json.getString("bufferedimage");
		byte[] byteArray = Base64Codec.decode(string);
		ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
		BufferedImage image = null;
		try {
			// ImageIO.read returns null when no reader recognises the bytes, so this method can
			// return null without throwing.
			image = ImageIO.read(bais);
		} catch (IOException e) {
			throw new SerializationException(
					"Error while deserializing image data", e);
		}
		return image;

	}

}
