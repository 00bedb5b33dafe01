package com.selrenix.tools;

/**
 * Marker for classes whose names are written into serialized data, so they must keep their names.
 */
public interface DontObfuscate {
}
