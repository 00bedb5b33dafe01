package com.selrenix.serialization.data;

import com.selrenix.tools.DontObfuscate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Use only this for Data... !
 *
 * @param <T> Must be a Data instance!
 */
public class DataArrayList<T extends Data> extends ArrayList<T> implements DontObfuscate {

    /**
     * The constructors only delegate to ArrayList. The type adds nothing beyond the DontObfuscate
     * marker.
     */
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
