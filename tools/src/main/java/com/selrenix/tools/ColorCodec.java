package com.selrenix.tools;

import java.awt.Color;

/**
 * Writes a color as eight hex digits AARRGGBB, so the alpha value is kept.
 */
public class ColorCodec {

    public static String encode(Color color) {
        return String.format("%08x", color.getRGB());
    }

    public static Color decode(String text) {
        return new Color((int) Long.parseLong(text, 16), true);
    }
}
