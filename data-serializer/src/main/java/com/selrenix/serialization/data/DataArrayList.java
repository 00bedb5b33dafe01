/*
 * An ArrayList limited to Data elements whose three constructors pass straight to ArrayList; it
 * adds no behaviour of its own.
 */
package com.selrenix.serialization.data;

import com.selrenix.tools.DontObfuscate;

import java.util.ArrayList;
import java.util.Collection;

public class DataArrayList<T extends Data> extends ArrayList<T> implements DontObfuscate {

	public DataArrayList() {
		super();
	}

	public DataArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	public DataArrayList(Collection<? extends T> collection) {
		super(collection);
	}

}
