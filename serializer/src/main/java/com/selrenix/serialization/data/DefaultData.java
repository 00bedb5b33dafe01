/*
 * Keeps the whole incoming map from fromMap and returns that same map from toMap, passing every
 * key through.
 */
package com.selrenix.serialization.data;

import java.util.HashMap;

public class DefaultData extends Data {

    HashMap<String, Object> datas;

    @Override
    public HashMap<String, Object> toMap(int version) {
        return datas;
    }

    @Override
    public void fromMap(HashMap<String, Object> data, int version) {
        super.fromMap(data, version);
        datas = data;
    }
    
}
