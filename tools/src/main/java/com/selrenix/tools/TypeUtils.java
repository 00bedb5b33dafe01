package com.selrenix.tools;

import java.util.Collection;

public class TypeUtils {

    /**
     * True when an element of the collection is an instance of one of the classes.
     */
    public static boolean containsAnyType(Collection<?> elements, Class[] types) {
        for (Object element : elements) {
            for (Class type : types) {
                if (type.isInstance(element)) {
                    return true;
                }
            }
        }
        return false;
    }
}
