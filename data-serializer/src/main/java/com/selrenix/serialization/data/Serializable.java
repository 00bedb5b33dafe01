/*
 * Turns an object into a string-keyed map and back, passing options through.
 */
package com.selrenix.serialization.data;

import com.selrenix.tools.DontObfuscate;

import java.util.HashMap;

public interface Serializable extends DontObfuscate {
	HashMap<String, Object> getData(int options);
	void setData(HashMap<String, Object> map, int options);
}
