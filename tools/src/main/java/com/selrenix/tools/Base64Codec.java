package com.selrenix.tools;

import java.util.Base64;

/**
 * Turns bytes into text for JSON string fields and back.
 */
public class Base64Codec {

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
