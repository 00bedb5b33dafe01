/*
 * Keeps the map given to setData after the base reads its id from it, and returns that same map
 * from getData.
 */
package com.selrenix.serialization.data;

import java.util.HashMap;

public class DefaultData extends Data {
	HashMap<String, Object> datas;
	@Override
	public HashMap<String, Object> getData(int options) {
	   return datas;
	}
	@Override
	public void setData(HashMap<String, Object> map, int options) {
	    super.setData(map, options);
	    this.datas = map;
	}
}
