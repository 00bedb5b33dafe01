package com.selrenix.serialization.converter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import com.selrenix.serialization.SerializationException;
import com.selrenix.tools.Base64Codec;

public class BufferedImageConverter implements JsonConverter<BufferedImage>{


    @Override
    public JSONObject getJSON(BufferedImage image) throws JSONException {
        JSONObject json = new JSONObject();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // JPEG is lossy and holds no alpha channel, so the pixels read back can differ from the
        // ones written; an image that no JPEG writer takes is written as PNG.
        String format = "jpeg";

        try
        {
            if (!ImageIO.write(image, format, baos) && !ImageIO.write(image, "png", baos))
            {
                throw new SerializationException("No writer for image data");
            }
        }
        catch (IOException e)
        {
            throw new SerializationException("Error while serializing image data", e);
        }

        byte[] imageData = baos.toByteArray();

        // Base64Codec turns the image bytes into text so they fit in a JSON string field.
        String s = Base64Codec.encode(imageData);
        json.put("bufferedimage", s);

        return json;
    }

    @Override
    public BufferedImage getObject(JSONObject json) throws JSONException
    {
        String s = json.getString("bufferedimage");
        byte[] imageData = Base64Codec.decode(s);

        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);

        BufferedImage image = null;

        try
        {
            // ImageIO.read returns null instead of throwing when no reader recognises the data.
            image = ImageIO.read(bais);
        }
        catch (IOException e)
        {
            throw new SerializationException("Error while deserializing image data", e);
        }

        return image;
    }
}
