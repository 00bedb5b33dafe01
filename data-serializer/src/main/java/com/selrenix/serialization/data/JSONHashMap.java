package com.selrenix.serialization.data;

import java.util.HashMap;

/**
 * Use this for Json only!
 */
public class JSONHashMap<V> extends HashMap<String, V> {

}
