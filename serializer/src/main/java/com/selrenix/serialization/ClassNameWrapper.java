/*
 * Maps classes to short names and back, so a serialized form can carry a short name instead of the
 * full class name. register fills both directions and rejects a repeat of either side;
 * registerName adds a lookup-only alias. Unregistered classes and names fall back to the full
 * class name, so getShortName followed by findClass still round-trips.
 */
package com.selrenix.serialization;

import java.util.HashMap;

public class ClassNameWrapper {
    private final HashMap<String, Class> classByName = new HashMap<>();
    private final HashMap<Class, String> nameByClass = new HashMap<>();

    public void register(Class clazz, String shortName) {
        if (classByName.containsKey(shortName))
            throw new UnsupportedOperationException("ClassNameWarpper contains Key" + shortName);
        if (nameByClass.containsKey(clazz))
            throw new UnsupportedOperationException("ClassNameWarpper contains Class" + clazz.getName());
        classByName.put(shortName, clazz);
        nameByClass.put(clazz, shortName);
    }

    /**
     * The alias is known to findClass only; getShortName keeps returning the registered name or
     * the full class name.
     */
    public void registerName(String shortName, Class clazz) {
        if (classByName.containsKey(shortName))
            throw new UnsupportedOperationException("ClassNameWarpper contains Key" + shortName);
        classByName.put(shortName, clazz);
    }

    public String getShortName(Class clazz) {
        if (nameByClass.containsKey(clazz)) {
            return nameByClass.get(clazz);
        } else {
            return clazz.getName();
        }
    }

    public Class findClass(String shortClassName) throws ClassNotFoundException {
        if (classByName.containsKey(shortClassName)) {
            return classByName.get(shortClassName);
        } else {
            return Class.forName(shortClassName);
        }
    }

}
