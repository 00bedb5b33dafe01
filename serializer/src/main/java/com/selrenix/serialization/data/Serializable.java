/*
 * Contract to write an object's state into a string-keyed map by version, and restore it.
 */
package com.selrenix.serialization.data;

import com.selrenix.tools.DontObfuscate;

import java.util.HashMap;

public interface Serializable extends DontObfuscate {

    public HashMap<String, Object> toMap(int version);

    public void fromMap(final HashMap<String, Object> data, int version);

}
