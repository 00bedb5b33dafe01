package com.selrenix.serialization.converters;

import com.selrenix.serialization.SerializationRuntimeException;
import com.selrenix.tools.Base64Codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an image as JPEG bytes, Base64-encoded, under one key; PNG where JPEG can't hold it, such
 * as with an alpha channel. JPEG is lossy, so a round trip may not return the same pixels.
 */
public class BufferedImageSerializer implements Serializer {
    @Override
    public JSONObject serialize(Object data) throws JSONException {
        return toJson((BufferedImage) data);
    }

    @Override
    public Object deserialize(JSONObject data) throws JSONException {
        return fromJson(data);
    }

    public JSONObject toJson(BufferedImage data) throws JSONException {
        JSONObject json = new JSONObject();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // JPEG, whatever format it was loaded from; PNG when no JPEG writer takes the image.
            if (!ImageIO.write(data, "jpeg", bos) && !ImageIO.write(data, "png", bos)) {
                throw new SerializationRuntimeException("No writer for image data");
            }
        } catch (IOException ex) {
            throw new SerializationRuntimeException("Error while serializing image data", ex);
        }

        String encoded = Base64Codec.encode(bos.toByteArray());

        json.put("bufferedimage", encoded);
        return json;
    }

    public BufferedImage fromJson(JSONObject data) throws JSONException {
        String encoded = data.getString("bufferedimage");
        byte[] bytes = Base64Codec.decode(encoded);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

        BufferedImage img;
        try {
            // ImageIO.read returns null when no reader recognises the bytes, so this method can
            // return null.
            img = ImageIO.read(bis);
        } catch (IOException ex) {
            throw new SerializationRuntimeException("Error while deserializing image data", ex);
        }

        return img;
    }
}
