/*
 * Serializes an object by reflection, copying each public field that is not transient, static or
 * final into a map keyed by field name, and restores the object by writing map values back to the
 * same fields. Both directions walk getFields() with the same modifier filter, so the keys written
 * match the keys read. The static helpers take any Serializable, so classes that do not extend
 * this one can use them too.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.data.Serializable;
import com.selrenix.tools.collections.UnoverwritableKeyException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class AutoSeri implements Serializable {
    @Override
    /** 获取当前对象的数据 */
    public HashMap<String, Object> getData(int version) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        collectFields(this, data, version);
        return data;
    }
    @Override
    /** 数据恢复 */
    public void setData(HashMap<String, Object> data, int version) {
        restoreFields(this, data, version);
    }

    /** 从 obj 中收集字段数据 */
    public static void collectFields(Serializable obj, HashMap<String, Object> data, int version) {
        Class clazz = obj.getClass();
        for (Field field : clazz.getFields()) {
            // ignore transient, static, final
            if ((field.getModifiers() & Modifier.TRANSIENT) != 0
                    || (field.getModifiers() & Modifier.STATIC) != 0
                    || (field.getModifiers() & Modifier.FINAL) != 0) {
                continue;
            }
            String key = field.getName();
            try {
                // getFields() also returns inherited public fields, including ones a subclass
                // hides with the same name, so a key can repeat; a map that refuses overwrites
                // reports this as UnoverwritableKeyException.
                data.put(key, field.get(obj));
            } catch (IllegalAccessException e) {
                throw new SerializationException(e);
            } catch (UnoverwritableKeyException e) {
                throw new SerializationException("Key '" + key + "' already exists in UnoverwritableHashmap. Class: '" + clazz.getName() + "'.", e);
            }
        }
    }
    /** 从 data 中恢复 obj 的字段数据 */
    public static void restoreFields(Serializable obj, HashMap<String, Object> data, int version) {
        Class clazz = obj.getClass();
        for (Field field : clazz.getFields()) {
            // ignore transient, static, final
            if ((field.getModifiers() & Modifier.TRANSIENT) != 0
                    || (field.getModifiers() & Modifier.STATIC) != 0
                    || (field.getModifiers() & Modifier.FINAL) != 0) {
                continue;
            }
            String key = field.getName();
            try {
                // Arrays of object elements are handed to DataSerializer.copyArray along with the
                // field's current value, rather than being assigned directly.
                if (field.getType().isArray() && !field.getType().getComponentType().isPrimitive()) {
                    // arrays need special handling
                    field.set(obj, DataSerializer.copyArray(field.get(obj), data.get(key), field.getType()));
                } else if (data.get(key) != null || !field.getType().isPrimitive()) {
                    field.set(obj, data.get(key));
                }
            } catch (IllegalAccessException e) {
                throw new SerializationException(e);
            }
        }
    }
}
