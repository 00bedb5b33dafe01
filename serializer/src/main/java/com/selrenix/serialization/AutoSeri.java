/*
 * Turns an object's public instance fields into a name-to-value map and back by reflection, so a
 * subclass gets toMap and fromMap without writing them. collectFields and restoreFields pick the
 * same fields: public ones from getFields, inherited ones included, that are neither transient,
 * static nor final. A map written by one can therefore be fed to the other. The static helpers
 * work for any Serializable, not only subclasses.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.data.Serializable;
import com.selrenix.tools.collections.UnoverwritableKeyException;

import java.lang.reflect.Field;
import java.util.HashMap;

public class AutoSeri implements Serializable {


    public AutoSeri() {
    }

    @Override
    public HashMap<String, Object> toMap(int version) {
        HashMap<String, Object> hm = new HashMap<>();
        collectFields(this, hm, version);
        return hm;
    }

    @Override
    public void fromMap(HashMap<String, Object> data, int version) {
        restoreFields(this, data, version);
    }

    /**
     * Each chosen field goes in under its own name. For example, a public int count holding 3
     * becomes "count" -> 3, boxed. Values are stored as read.
     */
    public static void collectFields(Serializable obj, HashMap<String, Object> hm, int version) {
        Class clazz = obj.getClass();
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            if ((field.getModifiers() & java.lang.reflect.Modifier.TRANSIENT) == 0 &&
                    (field.getModifiers() & java.lang.reflect.Modifier.STATIC) == 0 &&
                    (field.getModifiers() & java.lang.reflect.Modifier.FINAL) == 0) {

                String seriName = field.getName();
                try {
                    Object value = field.get(obj);
                    hm.put(seriName, value);

                } catch (IllegalAccessException ex) {
                    throw new SerializationRuntimeException(ex);
                } catch (UnoverwritableKeyException ex) {
                    throw new SerializationRuntimeException("Key '" + seriName + "' already exists in UnoverwritableHashmap. Class: '" + clazz.getName() + "'.", ex);
                }
            }
        }
    }

    /**
     * Restores the same set of fields that collectFields writes. A key missing from data yields
     * null, so the field is cleared; a primitive field keeps its value.
     */
    public static void restoreFields(Serializable obj, HashMap<String, Object> data, int version) {
        Class clazz = obj.getClass();
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            if ((field.getModifiers() & java.lang.reflect.Modifier.TRANSIENT) == 0 &&
                    (field.getModifiers() & java.lang.reflect.Modifier.STATIC) == 0 &&
                    (field.getModifiers() & java.lang.reflect.Modifier.FINAL) == 0) {
                String seriName = field.getName();
                try {
                    // Arrays with reference elements are not assigned straight from the map. They
                    // go to Serializer.copyArray together with the current array and the field
                    // type.
                    if (field.getType().isArray() && !field.getType().getComponentType().isPrimitive()) {
                        field.set(obj, Serializer.copyArray(field.get(obj), data.get(seriName), field.getType()));
                    } else if (data.get(seriName) != null || !field.getType().isPrimitive()) {
                        field.set(obj, data.get(seriName));
                    }
                } catch (IllegalAccessException ex) {
                    throw new SerializationRuntimeException(ex);
                }
            }
        }
    }
}
