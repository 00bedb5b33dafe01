/*
 * Converts object graphs into org.json trees and back, and can render such a tree as JSON text.
 * serializeValue dispatches on the runtime type in a fixed order: a registered JsonConverter,
 * Serializable objects through their field maps, byte arrays, other arrays, collections, maps,
 * enums and a few pass-through types. unserialize reads the class attribute and takes the same
 * branches to rebuild the object. A document is written as its root plus a flat tree of child
 * Data, each stored non-deep so references between them become ids. After reading, resolveFields
 * swaps those link instances for the document's real objects. The serializer map and the
 * class-name registry are static, are filled in static initializers and are shared by every call.
 */
package com.selrenix.serialization;

import com.google.common.base.Joiner;
import com.selrenix.serialization.converter.BufferedImageConverter;
import com.selrenix.serialization.converter.ByteConverter;
import com.selrenix.serialization.converter.CharacterConverter;
import com.selrenix.serialization.converter.ColorConverter;
import com.selrenix.serialization.converter.DataArrayListConverter;
import com.selrenix.serialization.converter.DateConverter;
import com.selrenix.serialization.converter.DimensionConverter;
import com.selrenix.serialization.converter.DoubleConverter;
import com.selrenix.serialization.converter.FloatConverter;
import com.selrenix.serialization.converter.InsetsConverter;
import com.selrenix.serialization.converter.JSONHashMapConverter;
import com.selrenix.serialization.converter.JSONObjectConverter;
import com.selrenix.serialization.converter.LongConverter;
import com.selrenix.serialization.converter.PointConverter;
import com.selrenix.serialization.converter.RectangleConverter;
import com.selrenix.serialization.converter.ShortConverter;
import com.selrenix.serialization.converter.TimeZoneConverter;
import com.selrenix.serialization.converter.JsonConverter;
import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.DataArrayList;
import com.selrenix.serialization.data.Document;
import com.selrenix.serialization.data.JSONHashMap;
import com.selrenix.serialization.data.Serializable;
import com.selrenix.tools.Base64Codec;
import com.selrenix.tools.DontObfuscate;
import com.selrenix.tools.collections.NotOverwritableHashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.jackson.core.JsonEncoding;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.json.JsonFactory;

/**
 * Serializes objects to JSON structures and back.
 *
 */
public final class DataSerializer {

    /**
     * Key for the class name given by classNames. unserialize reads it to choose the target class
     * and uses JSONObject when it is absent.
     */
    public static final String classAttribute = "_c";
    /**
     * Key for the one element class shared by a compressed array or collection. When this key is
     * present, the elements carry no class of their own and are decoded in compact form by
     * deserializeArray.
     */
    public static final String componentClassAttribute = "_comp_c";
    /**
     * Key for the JSONArray of elements of arrays and collections, and for the alternating keys
     * and values of maps.
     */
    public static final String listKey = "_list";
    public static final String idKey = "_id";
    /**
     * Key for the id of a Data written as a link. If it is present, unserialize returns an
     * instance made into a link by setLink and does not fill its fields.
     */
    public static final String linkKey = "_l";
    /**
     * Top-level keys of a document's JSON: the root document's own object, and the array holding
     * each child.
     */
    public static final String rootKey = "_root";
    public static final String treeKey = "_tree";
    /**
     * Key for an enum's ordinal. It is written next to the name, but reading selects the constant
     * by name.
     */
    public static final String ordinalKey = "_key";
    /**
     * Key for an enum constant's name and for the encoded text of a byte array.
     */
    public static final String valueKey = "_value";
    public static final String fileVersionKey = "_fileversion";

    /**
     * Maps a fully qualified class name to its serializer. A match here wins over every other
     * branch in both serializeValue and unserialize. The lookup uses the exact runtime class name,
     * so subclasses of a registered type do not match.
     */
    private static final HashMap<String, JsonConverter> serializersByName = new HashMap<>();
    /**
     * Shared translation between classes and the names written under the class attributes. The
     * static block gives common types short aliases.
     */
    public static final ClassNameMapper classNames = new ClassNameMapper();

    /**
     * Adds or replaces the serializer for exactly this class name; a later call for the same class
     * replaces the earlier serializer. A class that does not implement the marker interface tested
     * below is still registered, and only a SEVERE message is logged.
     */
    public static void registerSerializer(Class cl, JsonConverter serializer) {
        if (!DontObfuscate.class.isAssignableFrom(cl)) {
            Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, "Really adding class " + cl.getName() + " that will be obfuscated? Maybe you missed to implement the DontObfuscate-Interface?");
        }
        serializersByName.put(cl.getName(), serializer);
    }

    static {
        //Liste von allen aktuellen Serialisierern
        serializersByName.put(BufferedImage.class.getName(), new BufferedImageConverter());
        // Built-in serializers go straight into the map, so the interface check in
        // registerSerializer does not apply to them.
        serializersByName.put(Color.class.getName(), new ColorConverter());
        serializersByName.put(TimeZone.class.getName(), new TimeZoneConverter());
        // Time zones from the JDK are commonly instances of this internal subclass. Because lookup
        // goes by exact class name, it needs its own entry mapped to the same kind of serializer.
        serializersByName.put("sun.util.calendar.ZoneInfo", new TimeZoneConverter());
        serializersByName.put(Rectangle.class.getName(), new RectangleConverter());
        serializersByName.put(Insets.class.getName(), new InsetsConverter());
        // Float, Double, Long, Character, Byte and Short go through serializers. Integer, String
        // and Boolean are passed through by serializeValue as plain JSON values.
        serializersByName.put(Float.class.getName(), new FloatConverter());
        serializersByName.put(Double.class.getName(), new DoubleConverter());
        serializersByName.put(Long.class.getName(), new LongConverter());
        serializersByName.put(Character.class.getName(), new CharacterConverter());
        serializersByName.put(Byte.class.getName(), new ByteConverter());
        serializersByName.put(Short.class.getName(), new ShortConverter());
        // serializeValue adds no class attribute for exactly this class. On reading, a JSONObject
        // without a class attribute falls back to the JSONObject name and so reaches this
        // serializer again.
        serializersByName.put(JSONObject.class.getName(), new JSONObjectConverter());
        serializersByName.put(JSONHashMap.class.getName(), new JSONHashMapConverter());
        serializersByName.put(Point.class.getName(), new PointConverter());
        serializersByName.put(Dimension.class.getName(), new DimensionConverter());
        serializersByName.put(DataArrayList.class.getName(), new DataArrayListConverter());
        serializersByName.put(Date.class.getName(), new DateConverter());

        // These short aliases are written in place of full class names. Primitive and boxed forms
        // get distinct aliases, because the component classes written for arrays can be primitive.
        classNames.register(Long.class, "Lo");
        classNames.register(long.class, "lo");
        classNames.register(Double.class, "Du");
        classNames.register(double.class, "du");
        classNames.register(Float.class, "Fl");
        classNames.register(float.class, "fl");
        classNames.register(Short.class, "Sh");
        classNames.register(short.class, "sh");
        classNames.register(Byte.class, "By");
        classNames.register(byte.class, "by");
        classNames.register(Integer.class, "In");
        classNames.register(int.class, "in");
        classNames.register(Character.class, "Ch");
        classNames.register(char.class, "ch");
        classNames.register(Boolean.class, "Bo");
        classNames.register(boolean.class, "bo");

        classNames.register(String.class, "St");
        classNames.register(Date.class, "date");
        classNames.register(ArrayList.class, "AL");
        classNames.register(HashMap.class, "HM");
        classNames.register(HashSet.class, "HS");
        classNames.register(Color.class, "col");
        classNames.register(Data.class, "DA");
    }


    /**
     * Holds only static members, so no instances are made.
     */
    private DataSerializer() {
    }

    /**
     * Turns a tree built by serialize into UTF-8 JSON text by walking it with writeValue through a
     * Jackson generator. The try-with-resources closes the generator before the buffer is read,
     * which writes out any buffered output. An IOException from the in-memory stream is rethrown
     * as an unchecked exception.
     */
    public static String toJson(Object serialized) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

            try (JsonGenerator gen = jsonFactory.createGenerator(baos, JsonEncoding.UTF8)) {
                writeValue(serialized, gen);
            }

            return baos.toString(StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new RuntimeException("Unexpected IOException during JSON serialization", ex);
        }
    }

    /**
     * Created once and reused by every toJson call.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Recursive walk over org.json values. Object keys are emitted in the order that
     * JSONObject.keySet yields. Types not listed here, such as a BigDecimal or a Short left in a
     * tree, fall back to toString and are written as quoted strings, so a BigDecimal 1.5 becomes
     * "1.5".
     */
    private static void writeValue(final Object val, final JsonGenerator gen) throws IOException {
        // JSONObject.NULL is checked by identity before the instanceof chain. Otherwise it would
        // reach the toString fallback and be written as the string "null" instead of a JSON null.
        if (val == null || val == JSONObject.NULL) {
            gen.writeNull();
            return;
        }

        if (val instanceof JSONObject) {
            final JSONObject jo = (JSONObject) val;
            gen.writeStartObject();

            for (final String key : jo.keySet()) {
                gen.writeName(key);
                writeValue(jo.get(key), gen);
            }
            gen.writeEndObject();
        } else if (val instanceof JSONArray) {
            final JSONArray ja = (JSONArray) val;
            gen.writeStartArray();
            for (int i = 0; i < ja.length(); i++) {
                writeValue(ja.get(i), gen);
            }
            gen.writeEndArray();
        } else if (val instanceof String) {
            gen.writeString((String) val);
        } else if (val instanceof Integer) {
            gen.writeNumber((Integer) val);
        } else if (val instanceof Long) {
            gen.writeNumber((Long) val);
        } else if (val instanceof Double) {
            gen.writeNumber((Double) val);
        } else if (val instanceof Float) {
            gen.writeNumber((Float) val);
        } else if (val instanceof Boolean) {
            gen.writeBoolean((Boolean) val);
        } else {
            gen.writeString(val.toString());
        }
    }

    /**
     * Same as the three-argument form with file format version 0.
     */
    public static Object serialize(Object data, boolean deep) {
        return serialize(data, deep, 0);
    }

    /**
     * Deep and uncompressed, with writeClassAttribute false from the top. serializeCollection
     * passes its own per-element flag down as writeClassAttribute, so elements of arrays and
     * collections still receive class attributes. A JSONException is printed and null is returned.
     */
    public static Object serializeNoClass(Object data) {
        try {
            return serializeValue(data, true, true, 0, false, false);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only a Document serialized deep takes the root-and-tree document form. Everything else, a
     * non-deep Document included, goes through serializeValue as the first level, with class
     * attributes and compression on. A JSONException is printed and null is returned, so callers
     * see null rather than an exception.
     */
    public static Object serialize(Object data, boolean deep, int fileFormatVersion) {
        try {
            if (data instanceof Document) {
                if (deep) {
                    Document doc = (Document) data;
                    return toJsonDocument(doc, fileFormatVersion);
                } else {
                    return serializeValue(data, deep, true, fileFormatVersion, true, true);
                }
            } else {
                return serializeValue(data, deep, true, fileFormatVersion, true, true);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Central type dispatch. deep decides whether nested Data below the first level are written in
     * full or as links by id. firstLevelInHierarchy marks the caller's own object, whose fields
     * are always written. writeClassAttribute adds the class name that unserialize needs.
     * compressOutput lets a uniform array or collection store its element class once. Order
     * matters: a registered serializer beats Serializable, and byte[] is tested before the general
     * array branch.
     */
    public static Object serializeValue(Object data, boolean deep, boolean firstLevelInHierarchy, int fileFormatVersion, boolean writeClassAttribute, boolean compressOutput) throws JSONException {
        // Both kinds of null become JSONObject.NULL. JSONObject.put drops a key whose value is
        // Java null, so the sentinel keeps the entry.
        if (data == null || data == JSONObject.NULL) {
            return JSONObject.NULL;
        }

        String className = data.getClass().getName();
        // Keyed by exact runtime class name, as registered.
        JsonConverter specialSerializer = serializersByName.get(className);

        if (specialSerializer != null) {
            JSONObject json = specialSerializer.getJSON(data);

            // The class attribute is added to the serializer's own output, so any _c entry of its
            // own would be replaced. JSONObject values get none, since on reading a missing
            // attribute already means JSONObject.
            if (writeClassAttribute && !data.getClass().equals(JSONObject.class)) {
                json.put(DataSerializer.classAttribute, DataSerializer.classNames.nameOf(data.getClass()));
            }
            return json;
        } else if (data instanceof Serializable) {
            JSONObject json = new JSONObject();
            Serializable serializable = (Serializable) data;

            if (writeClassAttribute) {
                json.put(DataSerializer.classAttribute, DataSerializer.classNames.nameOf(serializable.getClass()));
            }

            // Only nested objects can become links. With deep false, everything below the first
            // level is reduced to its id. Only Data has an id, so any other Serializable fails
            // here.
            if (!deep && !firstLevelInHierarchy) {
                if (!(data instanceof Data)) {
                    throw new IllegalArgumentException("Object cannot be serialized as a link, because it is not a subclass of " + Data.class.getName() + ". Object class is: " + data.getClass().getName());
                }

                Data seriData = (Data) data;
                // This is the linkKey entry that unserialize tests to recreate a link instance.
                json.put(linkKey, seriData.getId());
            } else {
                // Fields are fetched for the requested format version. Each value is serialized
                // recursively with firstLevelInHierarchy false, so nested Data follow the deep
                // rule.
                HashMap<String, Object> content = serializable.getData(fileFormatVersion);

                for (Map.Entry<String, Object> entry : content.entrySet()) {
                    String key = entry.getKey();
                    try {
                        json.put(key, serializeValue(entry.getValue(), deep, false, fileFormatVersion, writeClassAttribute, compressOutput));
                    } catch (StackOverflowError ex) {
                        Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, "StackOverflowError deeüp " + deep + " first " + firstLevelInHierarchy);
                        Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, "StackOverflowError in " + key + " : " + content.get(key));
                        Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, "StackOverflowError in " + data.getClass() + " : " + data);
                        throw ex;
                    }
                }
            }
            return json;
        } else if (data.getClass() == byte[].class) {
            JSONObject json = new JSONObject();
            json.put(classAttribute, classNames.nameOf(data.getClass()));
            json.put(valueKey, Base64Codec.encode((byte[]) data));
            return json;
        } else if (data.getClass().isArray()) {
            Class compType = data.getClass().getComponentType();

            boolean writeClassToEachObject = true;
            // only use a common component type if the output is compressed and the component type is not an enum
            if (compressOutput && !Enum.class.isAssignableFrom(compType)) {
                // Primitive arrays can hold neither null nor mixed types, so the declared
                // component class is enough.
                if (compType.isPrimitive()) {
                    writeClassToEachObject = false;
                } else {
                    // Object arrays are scanned: if all non-null elements share one class, that
                    // class replaces the declared one. Example: an Object[] holding 1L and 2L
                    // gives Long, so the JSON has _comp_c "Lo" and _list [1,2]. A Data class is
                    // not used as the shared class when deep is true.
                    Class testType = commonClass(fillCollection(data, new ArrayList()), !deep);
                    if (testType != null && (deep == false || !Data.class.isAssignableFrom(testType))) { // do not use Data as a generic type when serializing deep
                        compType = testType;
                        writeClassToEachObject = false;
                    }
                }
            }

            // The elements are boxed into a list. The component class is boxed too, so
            // serializeCollection can compare them, e.g. int[] elements arrive as Integer and are
            // checked against Integer.
            JSONArray jsonArray = serializeCollection(toList(data), boxedClass(compType), deep, fileFormatVersion, writeClassToEachObject, compressOutput);
            JSONObject json = new JSONObject();

            if (writeClassAttribute) {
                json.put(DataSerializer.classAttribute, DataSerializer.classNames.nameOf(data.getClass()));
            }
            // The shared class is stored only when elements went without their own. unserialize
            // takes the compact route only when this key exists.
            if (!writeClassToEachObject) {
                json.put(DataSerializer.componentClassAttribute, DataSerializer.classNames.nameOf(compType));
            }
            json.put(DataSerializer.listKey, jsonArray);
            return json;
        } else if (data instanceof Collection) {
            JSONArray jsonArray;
            Collection dataCollection = (Collection) data;
            JSONObject json = new JSONObject();
            Class generic = null;
            // Without compression, generic stays null and every element is written with its own
            // class.
            if (compressOutput) {
                generic = commonClass(dataCollection, !deep);
            }
            // Example: an ArrayList of "a" and "b" gives String as the shared class and a _list of
            // plain strings. A list mixing String and Integer, or an empty list, falls back to
            // per-element output with no shared class. With deep false, a list of Data shares Data
            // and is written as bare ids.
            if (generic != null) {
                jsonArray = serializeCollection(dataCollection, generic, deep, fileFormatVersion, false, compressOutput);
                json.put(DataSerializer.componentClassAttribute, DataSerializer.classNames.nameOf(generic));
            } else {
                jsonArray = serializeCollection(dataCollection, generic, deep, fileFormatVersion, true, compressOutput);
            }
            if (writeClassAttribute) {
                json.put(DataSerializer.classAttribute, DataSerializer.classNames.nameOf(dataCollection.getClass()));
            }
            json.put(DataSerializer.listKey, jsonArray);
            return json;
        } else if (data instanceof Map) {
            JSONArray jsonMap = new JSONArray();
            Map dataMap = (Map) data;
            Set<Object> keys = dataMap.keySet();

            // keys and values are stored alternately
            for (Object key : keys) {
                // Keys go through serializeValue like values, so they need not be strings. Pairs
                // follow the map's own key order, e.g. a HashMap {1="x"} gives _list [1,"x"].
                jsonMap.put(serializeValue(key, deep, false, fileFormatVersion, writeClassAttribute, compressOutput));
                jsonMap.put(serializeValue(dataMap.get(key), deep, false, fileFormatVersion, writeClassAttribute, compressOutput));
            }

            JSONObject json = new JSONObject();

            if (writeClassAttribute) {
                json.put(DataSerializer.classAttribute, DataSerializer.classNames.nameOf(dataMap.getClass()));
            }

            json.put(DataSerializer.listKey, jsonMap);
            return json;
        } else if (data instanceof Enum) {
            JSONObject json = new JSONObject();
            if (writeClassAttribute) {
                json.put(DataSerializer.classAttribute, DataSerializer.classNames.nameOf(data.getClass()));
            }
            // Ordinal and name are both written. Because unserialize matches by name, reordering
            // constants keeps old data readable while renaming a constant does not.
            json.put(ordinalKey, ((Enum) data).ordinal());
            json.put(valueKey, ((Enum) data).name());
            return json;
        } else if (data.getClass() == String.class || data.getClass() == Integer.class || data.getClass() == Boolean.class) {
            return data;
        } else if (data.getClass() == JSONArray.class) {
            return data;
        } else {
            // Any other class, including a plain object that is not Serializable, fails here
            // instead of being skipped.
            throw new IllegalArgumentException("Data could not be serialized. Class '" + data.getClass().getName() + "' not supported.");
        }
    }

    /**
     * Writes items in iteration order. With writeClassinformation true, each element goes through
     * serializeValue with its own class. With it false, each non-null element must be exactly of
     * class cl, Data excepted, and is written in a compact form that deserializeArray decodes with
     * the same cl. Null elements become null entries.
     */
    public static JSONArray serializeCollection(Collection items, Class cl, boolean deep, int fileformatversion, boolean writeClassinformation, boolean compressOutput) throws JSONException {
        boolean getDataAsLink = !deep;
        JSONArray arr = new JSONArray();
        Iterator it = items.iterator();

        while (it.hasNext()) {
            Object o = it.next();
            if (writeClassinformation) {
                arr.put(serializeValue(o, deep, false, fileformatversion, writeClassinformation, compressOutput));
            } else {
                // Any Data instance passes even when its class differs from cl, so a list sharing
                // Data can mix Data subclasses.
                if (o == null || (!o.getClass().equals(cl) && !(o instanceof Data))) {
                    if (o != null) {
                        throw new UnsupportedOperationException("Class must be equal to " + cl.getName() + " but was " + o.getClass().getName());
                    } else {
                        arr.put(o);
                    }
                } else {
                    // Compact encodings mirrored in deserializeArray. Byte, Short and Character
                    // become strings. Double and Float become their raw IEEE bits, so NaN and
                    // infinities survive JSON; e.g. 1.0 is written as the long 4607182418800017408
                    // and 1.0f as the int 1065353216.
                    if (cl.equals(Boolean.class) || cl.equals(String.class) || cl.equals(Integer.class) || cl.equals(Long.class)) {
                        arr.put(o);
                    } else if (cl.equals(Byte.class)) {
                        arr.put("" + o);
                    } else if (cl.equals(Character.class)) {
                        arr.put("" + ((Character) o).charValue());
                    } else if (cl.equals(Double.class)) {
                        arr.put(Double.doubleToLongBits(((Double) o).doubleValue()));
                    } else if (cl.equals(Float.class)) {
                        arr.put(Float.floatToIntBits(((Float) o).floatValue()));
                    } else if (cl.equals(Short.class)) {
                        arr.put("" + o);
                    } else if (Data.class.isAssignableFrom(cl)) {
                        // Without deep, a Data element is reduced to its bare id, and
                        // deserializeArray turns each id back into a link instance.
                        if (getDataAsLink) {
                            arr.put(((Data) o).getId());
                        } else {
                            arr.put(serializeValue(o, deep, false, fileformatversion, writeClassinformation, compressOutput));
                        }
                    } else {
                        try {
                            // Other shared classes, such as registered types or Serializable
                            // objects, are written through serializeValue without their own class
                            // attribute. Here the shared class stands in for it.
                            arr.put(serializeValue(o, deep, false, fileformatversion, writeClassinformation, compressOutput));
                        } catch (JSONException ex) {
                            Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, null, ex);
                            throw ex;
                        }
                    }
                }
            }
        }

        return arr;
    }

    /**
     * Inverse of the compact path in serializeCollection: builds an array of nativeClass and
     * decodes each entry according to cl. Callers pass the boxed form of nativeClass as cl. Both
     * are needed because Array.set unboxes into primitive arrays, e.g. nativeClass int with cl
     * Integer.
     */
    public static Object deserializeArray(JSONArray jsonArray, Class nativeClass, Class cl) throws JSONException {
        if (cl == null) {
            System.out.print("null");
        }
        Object newArray = Array.newInstance(nativeClass, jsonArray.length());

        // Returning early means an empty list is decoded without cl being touched.
        if (jsonArray.length() == 0) {
            return newArray;
        }
        int length = jsonArray.length();

        for (int index = 0; index < length; index++) {
            // JSON null entries are stored as null, which only an object component type accepts.
            if (jsonArray.isNull(index)) {
                Array.set(newArray, index, null);
                continue;
            }

            if (cl.equals(Boolean.class) || cl.equals(String.class) || cl.equals(Integer.class)) {
                Array.set(newArray, index, jsonArray.get(index));
            } else if (cl.equals(Long.class)) {
                Array.set(newArray, index, jsonArray.getLong(index));
            } else if (cl.equals(Byte.class)) {
                Array.set(newArray, index, Byte.parseByte(jsonArray.getString(index)));
            } else if (cl.equals(Character.class)) {
                Array.set(newArray, index, new Character(jsonArray.getString(index).charAt(0)));
            } else if (cl.equals(Double.class)) {
                // Reverses the bit encoding, e.g. longBitsToDouble(4607182418800017408) gives 1.0.
                Array.set(newArray, index, Double.longBitsToDouble(jsonArray.getLong(index)));
            } else if (cl.equals(Float.class)) {
                Array.set(newArray, index, Float.intBitsToFloat(jsonArray.getInt(index)));
            } else if (cl.equals(Short.class)) {
                Array.set(newArray, index, Short.parseShort(jsonArray.getString(index)));
            } else if (Data.class.isAssignableFrom(cl)) {
                try {
                    // A fresh instance of cl is made through its no-argument constructor, and
                    // whatever setLink returns for the stored id goes into the array. resolveFields
                    // later replaces such links with the document's own objects.
                    Data inst = (Data) cl.newInstance();
                    Array.set(newArray, index, inst.setLink(jsonArray.getString(index)));
                } catch (Exception ex) {
                    throw new SerializationException(ex);
                }
            } else if (cl.isPrimitive()) {
                throw new UnsupportedOperationException("Unbekannter DatenTyp in getArrayFromJSONArrayForClass" + cl.getClass().getName());
            } else {
                // Compact entries carry no class attribute, so cl is forced as the class for
                // unserialize.
                Array.set(newArray, index, unserialize(jsonArray.get(index), cl.getName()));
            }
        }
        return newArray;
    }

    public static Object unserialize(Object data) {
        // Reads with file format version 0, taking the class from the data.
        return unserialize(data, 0);
    }

    public static Object unserialize(Object data, String className) {
        // Reads with version 0, forcing className over any class attribute.
        return unserialize(data, 0, className);
    }

    public static Object unserialize(Object data, int savedFileFormatVersion) {
        // Reads with the given version, taking the class from the data.
        return unserialize(data, savedFileFormatVersion, null);
    }

    /**
     * Rebuilds an object from serializeValue output. For a JSONObject, the class comes from
     * className if given, otherwise from the class attribute, otherwise it is JSONObject. The
     * branch order then matches writing: serializer, byte[], Collection, array, Map, enum,
     * Serializable. Strings, integers, longs, booleans and JSONArrays return unchanged.
     */
    public static Object unserialize(Object data, int savedFileFormatVersion, String className) {
        // Java null is rejected. A JSON null has to arrive as JSONObject.NULL, which maps back to
        // null.
        if (data == null) {
            throw new NullPointerException();
        }

        if (data == JSONObject.NULL) {
            return null;
        }

        if (data.getClass() == JSONObject.class) {
            try {
                JSONObject json = ((JSONObject) data);
                String classString = null;

                if (json.has(classAttribute)) {
                    classString = json.getString(classAttribute);
                } else {
                    classString = JSONObject.class.getName();
                }

                // An explicit className overrides what the JSON says. deserializeArray relies on
                // this for compact entries that have no class attribute.
                if (className != null) {
                    classString = className;
                }

                Class clazz = classNames.classOf(classString);
                // Looked up by the resolved class's full name, the same key that serializeValue
                // uses.
                JsonConverter specialSerializer = serializersByName.get(clazz.getName());

                if (specialSerializer != null) {
                    return specialSerializer.getObject(json);
                } else {
                    if (clazz == byte[].class) {
                        return Base64Codec.decode(json.getString(valueKey));
                    } else if (Collection.class.isAssignableFrom(clazz)) {
                        // The collection is built through its no-argument constructor, so only
                        // concrete classes that have one, such as ArrayList or HashSet, can be
                        // read.
                        Collection newColl = (Collection) clazz.newInstance();
                        JSONArray jsonArray = json.getJSONArray(listKey);

                        // With a shared element class, the whole list is decoded at once by
                        // deserializeArray and copied into the new collection. For example, shared
                        // class Long with [1,2] yields 1L and 2L.
                        if (json.has(componentClassAttribute)) {
                            Class compType = DataSerializer.classNames.classOf(json.getString(componentClassAttribute));
                            newColl = fillCollection(deserializeArray(jsonArray, compType, boxedClass(compType)), newColl);
                            return newColl;
                        }

                        int length = jsonArray.length();

                        for (int index = 0; index < length; index++) {
                            // Otherwise each element carries its own class and is decoded on its
                            // own.
                            newColl.add(unserialize(jsonArray.get(index), savedFileFormatVersion));
                        }
                        return newColl;
                    } else if (clazz.isArray()) {
                        JSONArray jsonArray = json.getJSONArray(listKey);
                        Class compType = clazz.getComponentType();

                        // Compact arrays are made with the component type of the array class and
                        // decoded with the stored component class.
                        if (json.has(componentClassAttribute)) {
                            return deserializeArray(jsonArray, compType, boxedClass(DataSerializer.classNames.classOf(json.getString(componentClassAttribute))));
                        }

                        int length = jsonArray.length();
                        Object newArray = Array.newInstance(compType, length);

                        for (int index = 0; index < length; index++) {
                            Array.set(newArray, index, unserialize(jsonArray.get(index), savedFileFormatVersion));
                        }
                        return newArray;
                    } else if (Map.class.isAssignableFrom(clazz)) {
                        Map newMap = (Map) clazz.newInstance();
                        JSONArray jsonArray = json.getJSONArray(listKey);

                        int length = jsonArray.length();
                        // Reads pairs: the key at an even index and its value right after it, the
                        // layout serializeValue writes.
                        for (int index = 0; index < length; index += 2) {
                            Object mapKey = jsonArray.get(index);
                            Object mapEntry = jsonArray.get(index + 1);

                            Object key = unserialize(mapKey, savedFileFormatVersion);
                            Object value = unserialize(mapEntry, savedFileFormatVersion);
                            newMap.put(key, value);
                        }
                        return newMap;
                    } else if (Enum.class.isAssignableFrom(clazz)) {
                        // getInt throws if the ordinal is missing, and that exception is wrapped
                        // below. The constant is then picked by name alone.
                        int ordinal = json.getInt(ordinalKey);
                        String name = json.getString(valueKey);

                        for (Object enumConstObj : clazz.getEnumConstants()) {
                            Enum enumConst = (Enum) enumConstObj;

                            if (enumConst.name().equals(name)) {
                                return enumConst;
                            }
                        }

                        throw new IllegalStateException("enum name not found '" + name + "', class: " + clazz.getName());
                    } else if (Serializable.class.isAssignableFrom(clazz)) {
                        // A fresh instance comes from the no-argument constructor. It is either
                        // made a link or filled with every key of the JSON, each decoded
                        // recursively; the class attribute is one of those keys.
                        Serializable newInstance = (Serializable) clazz.newInstance();

                        if (json.has(linkKey)) {
                            // Only Data has setLink, so a link entry on another Serializable class
                            // fails this cast and is wrapped below.
                            Data seriData = (Data) newInstance;
                            seriData.setLink(json.getString(linkKey));
                            return seriData;
                        } else {
                            // resolveFields and repairFields cast the map returned by getData to
                            // this type and call putOverwrite on it.
                            HashMap<String, Object> newData = new NotOverwritableHashMap();
                            Iterator keyIterator = json.keys();

                            while (keyIterator.hasNext()) {
                                String key = (String) keyIterator.next();
                                Object value = unserialize(json.get(key), savedFileFormatVersion);
                                newData.put(key, value);
                            }

                            newInstance.setData(newData, savedFileFormatVersion);
                            return newInstance;
                        }
                    } else {
                        throw new IllegalStateException("class must be instance of " + Serializable.class.getName() + ", class: " + clazz.getName());
                    }
                }
            } catch (InstantiationException ex) {
                throw new SerializationException(ex);
            } catch (IllegalAccessException ex) {
                throw new SerializationException(ex);
            } catch (ClassNotFoundException ex) {
                throw new SerializationException(ex);
            } catch (Throwable ex) {
                throw new SerializationException(ex);
            }
        } else if (data.getClass() == JSONArray.class) {
            return data;
        } else if (data.getClass() == String.class || data.getClass() == Integer.class || data.getClass() == Long.class || data.getClass() == Boolean.class) {
            return data;
        } else {
            throw new SerializationException("Only support primitive or JSONObjects to unserialize. Object was: " + data.getClass().getName());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T duplicate(T obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Cannot duplicate NULL.");
        }

        try {
            JSONObject json = (JSONObject) serializeValue(obj, false, true, 0, true, false);
            return (T) unserialize(json, 0);
        } catch (JSONException ex) {
            Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Document> T duplicate(T obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Cannot duplicate NULL.");
        }
        JSONObject json = toJsonDocument(obj);
        return (T) fromJsonDocument(json);
    }

    private static JSONObject toJsonDocument(Document doc) {
        return toJsonDocument(doc, 0);
    }

    /**
     * The root is written non-deep at the first level, so its own fields are full while references
     * to other Data become links. Each entry of getAllObjects is then written non-deep into the tree
     * in the map's iteration order. Every child thus appears in full once, with ids for everything
     * it refers to.
     */
    private static JSONObject toJsonDocument(Document doc, int fileFormatVersion) {
        try {
            JSONObject docJSON = new JSONObject();

            docJSON.put(rootKey, serialize(doc, false, fileFormatVersion));

            JSONArray treeArray = new JSONArray();
            Map<String, Data> children = doc.getAllObjects();

            Set<Map.Entry<String, Data>> it = children.entrySet();

            for (Map.Entry<String, Data> obj : it) {
                treeArray.put(serialize(obj.getValue(), false, fileFormatVersion));
            }

            docJSON.put(treeKey, treeArray);

            return docJSON;
        } catch (JSONException ex) {
            throw new SerializationException(ex);
        }
    }

    public static Document fromJsonDocument(JSONObject json) {
        return fromJsonDocument(json, 0);
    }

    /**
     * Two phases. First, the root and every tree entry are decoded, with references between them
     * left as link instances. Then, after clearAndAddAll, resolveFields runs on the root and on each
     * child. It runs only after clearAndAddAll, since its lookups go through the document.
     */
    public static Document fromJsonDocument(JSONObject json, int fileFormatVersion) {
        try {
            if (!json.has(rootKey)) {
                throw new IllegalArgumentException("jsonObject to unserialize does not contain _root field.");
            }

            if (!json.has(treeKey)) {
                throw new IllegalArgumentException("jsonObject to unserialize does not contain _tree field.");
            }

            Document rootDoc = (Document) unserialize(json.getJSONObject(rootKey), fileFormatVersion);
            JSONArray treeArray = json.getJSONArray(treeKey);

            if (rootDoc == null) {
                throw new SerializationException("Root element with not found.");
            }

            LinkedList<Data> children = new LinkedList<>();

            int length = treeArray.length();

            // Tree entries are decoded in array order, and each has to be a Data.
            for (int index = 0; index < length; index++) {
                Data unserialized = (Data) unserialize(treeArray.get(index), fileFormatVersion);
                children.add(unserialized);
            }

            rootDoc.clearAndAddAll(children);

            resolveFields(rootDoc, rootDoc, fileFormatVersion);

            for (Data child : children) {
                resolveFields(child, rootDoc, fileFormatVersion);
            }

            return rootDoc;
        } catch (JSONException ex) {
            throw new SerializationException(ex);
        }
    }

    public static Collection<Data> collectData(Data element) {
        return collectData(element, 0);
    }

    /**
     * Collects every Data reachable from element through fields, collections, maps and object
     * arrays, keyed by id so each id appears once.
     */
    public static Collection<Data> collectData(Data element, int fileFormatVersion) {
        HashMap<String, Data> children = new HashMap<>();

        return collectDataInto(children, element, fileFormatVersion).values();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Data> collectDataInto(HashMap<String, Data> children, Object element, int fileFormatVersion) {
        if (element == null) {
            return children;
        }

        if (element instanceof Data) {
            Data dataElement = (Data) element;

            // Documents are walked through but never added to the result. A Data whose id is
            // already present stops the walk there, which also ends cycles. Two different objects
            // with the same id count as one.
            if (!(element instanceof Document)) {
                if (children.containsKey(dataElement.getId())) {
                    return children;
                } else {
                    children.put(dataElement.getId(), dataElement);
                }
            }

            // The field values for the given version are walked as a collection.
            HashMap<String, Object> data = dataElement.getData(fileFormatVersion);

            Collection<Object> objects = data.values();

            return collectDataInto(children, objects, fileFormatVersion);
        } else if (element instanceof Collection) {
            for (Object o : (Iterable<?>) element) {
                collectDataInto(children, o, fileFormatVersion);
            }
        } else if (element instanceof Map) {
            Map m = (Map)element;
            Set keySet = m.keySet();
            
            for (Object o : keySet) {
                collectDataInto(children, o, fileFormatVersion);
                collectDataInto(children, m.get(o), fileFormatVersion);                
            }
        } else if (element.getClass().isArray() && !element.getClass().getComponentType().isPrimitive()) {
            for (int index = 0; index < Array.getLength(element); index++) {
                collectDataInto(children, Array.get(element, index), fileFormatVersion);
            }
        }

        return children;
    }

    @SuppressWarnings("unchecked")
    public static String findPathToId(Set<Data> searchedDatas, List<String> hierarchyOfElementsAbove, Object currentElement, String idToLookFor) {
        if (currentElement == null) {
            return null;
        }
        if (currentElement instanceof Data) {
            if (searchedDatas.contains(currentElement)) {
                return null;
            }
            searchedDatas.add((Data) currentElement);

            if (((Data) currentElement).getId().equalsIgnoreCase(idToLookFor)) {
                return Joiner.on(".").join(hierarchyOfElementsAbove);
            }

            HashMap<String, Object> data = ((Data) currentElement).getData(0);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }

                hierarchyOfElementsAbove.add(entry.getKey());

                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, value, idToLookFor);
                if (returnValue != null) {
                    return returnValue;
                }

                // The segment is popped once the branch under this field has no match. On a match
                // the list is returned without popping.
                hierarchyOfElementsAbove.remove(hierarchyOfElementsAbove.size() - 1);
            }
        } else if (currentElement instanceof Collection) {
            for (Object o : (Iterable<?>) currentElement) {
                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, o, idToLookFor);
                if (returnValue != null) {
                    return returnValue;
                }
            }
        } else if (currentElement instanceof Map) {
            Map m = (Map)currentElement;
            Set keySet = m.keySet();
            
            for (Object o : keySet) {
                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, o, idToLookFor);
                    if (returnValue != null) {
                        return returnValue;                                     
                }        
                
                returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, m.get(o), idToLookFor);
                    if (returnValue != null) {
                        return returnValue;                                     
                }        
            }
        } else if (currentElement.getClass().isArray() && !currentElement.getClass().getComponentType().isPrimitive()) {
            for (int index = 0; index < Array.getLength(currentElement); index++) {
                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, Array.get(currentElement, index), idToLookFor);
                if (returnValue != null) {
                    return returnValue;
                }
            }
        }

        return null;
    }

    public static void resolveFields(Data object, Document document) {
        // Resolves with file format version 0 for setData.
        resolveFields(object, document, 0);
    }

    @SuppressWarnings("unchecked")
    public static void resolveFields(Data object, Document document, int fileFormatVersion) {
        if (object != null) {
            @SuppressWarnings("unchecked")
            NotOverwritableHashMap<String, Object> data = (NotOverwritableHashMap<String, Object>) object.getData(0);

            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String field = entry.getKey();
                Object obj = entry.getValue();

                if (obj != null) {
                    try {
                        data.putOverwrite(field, linkElement(obj, document, field));
                    } catch (Exception ex) {
                        Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, "Exception during search for element of class '" + obj.getClass().getName() + "' for field '" + field + "' in class '" + object.getClass().getName() + "'.", ex);
                        throw ex;
                    }
                }
            }

            object.setData(data, fileFormatVersion);
        }
    }

    /**
     * Works like resolveFields, but keeps going after failures. A field whose link id is missing
     * from the document (a SerializationException) is set to null, and object is added to
     * updatedDatas. Other exceptions, such as a non-link pointing outside the document, are only
     * logged and the field entry is not replaced.
     */
    public static void repairFields(Data object, Document document, HashSet<Data> updatedDatas, int fileFormatVersion) {
        if (object != null) {
            @SuppressWarnings("unchecked")
            NotOverwritableHashMap<String, Object> data = (NotOverwritableHashMap<String, Object>) object.getData(0);

            Set<String> fields = data.keySet();
            for (String field : fields) {
                Object obj = data.get(field);

                if (obj != null) {
                    try {
                        data.putOverwrite(field, linkElement(obj, document, field));
                    } catch (Exception ex) {
                        // unresolvable links are dropped and the object is marked as updated
                        if (ex instanceof SerializationException) {
                            data.putOverwrite(field, null);
                            updatedDatas.add(object);
                        }

                        Logger.getLogger(DataSerializer.class.getName()).log(Level.SEVERE, "Repair Data during search for element of class '" + obj.getClass().getName() + "' for field '" + field + "' in class '" + object.getClass().getName() + "'.", ex);
                    }
                }
            }

            object.setData(data, fileFormatVersion);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object linkElement(Object element, Document document, String fieldNameForExceptionString) {
        if (element == null) {
            return null;
        }

        if (element instanceof Data) {
            Data dataElement = (Data) element;

            String id = dataElement.getId();

            if (dataElement.isLink()) {
                Data foundElement = document.getElementById(id);

                if (foundElement == null) {
                    throw new SerializationException("Element could not be linked. Class: " + dataElement.getClass().getName() + ", id:" + id + ", toString: " + dataElement);
                }
                return foundElement;
            } else {
                if (!document.contains(dataElement)) {
                    throw new IllegalStateException("Field in object points to an object which has not been added to the document! Object-class is: " + dataElement.getClass().getName() + ", fieldname: " + fieldNameForExceptionString);
                }
            }
        } else if (element instanceof Collection) {
            // The contents are copied out, the original is cleared and then refilled with linked
            // elements, so the same collection object stays in the field. Lists keep their order.
            // In a set, links that resolve to one object merge into a single element.
            LinkedList tempSet = new LinkedList((Collection) element);
            ((Collection) element).clear();

            for (Object o : tempSet) {
                ((Collection) element).add(linkElement(o, document, fieldNameForExceptionString));
            }
        } else if (element instanceof Map) {
            // The LinkedHashMap keeps the original iteration order for re-insertion. Keys are
            // linked too, as they can be Data links.
            LinkedHashMap<Object, Object> tempMap = new LinkedHashMap((Map) element);
            ((Map) element).clear();

            for (Map.Entry e : tempMap.entrySet()) {
                ((Map) element).put(
                        linkElement(e.getKey(), document, fieldNameForExceptionString),
                        linkElement(e.getValue(), document, fieldNameForExceptionString));
            }
        } else if (element.getClass().isArray() && !element.getClass().getComponentType().isPrimitive()) {
            for (int index = 0; index < Array.getLength(element); index++) {
                Array.set(element, index, linkElement(Array.get(element, index), document, fieldNameForExceptionString));
            }
        }

        return element;
    }

    public static void updateObject(Data obj, Document document) {
        // Uses file format version 0.
        updateObject(obj, document, 0);
    }

    /**
     * Copies the fields of obj onto the document's object with the same id, so that object keeps
     * its identity while taking the new values. obj must be a full object, not a link, and its id
     * must already be in the document. Links among these fields are not resolved here;
     * addToDocument follows with resolveFields.
     */
    public static void updateObject(Data obj, Document document, int fileFormatVersion) {
        if (obj.isLink()) {
            throw new IllegalStateException("Object cannot be an unresolved Link. Class: " + obj.getClass().getName() + ", Id:" + obj.getId() + ", Object: " + obj);
        }
        Data objectInDoc = document.getElementById(obj.getId());
        if (objectInDoc == null) {
            throw new IllegalStateException("No correspondance for object found in document. Class: " + obj.getClass().getName() + ", Id:" + obj.getId() + ", Object: " + obj);
        }
        HashMap<String, Object> fieldsOfObj = obj.getData(fileFormatVersion);

        objectInDoc.setData(fieldsOfObj, fileFormatVersion);
    }

    public static void addToDocument(Data object, Document document) {
        // Uses file format version 0.
        addToDocument(object, document, 0);
    }

    /**
     * Requires an entry with the object's id to be in the document already. It then copies the
     * fields onto that entry and resolves the entry's links against the document.
     */
    public static void addToDocument(Data object, Document document, int fileFormatVersion) {
        if (document.getElementById(object.getId()) == null) {
            throw new IllegalStateException("Document must be added first do document. Please check if you forget your AddAction. "
                    + "Object-class: " + object.getClass().getName() + ", ID:" + object.getId());
        }

        updateObject(object, document, fileFormatVersion);
        Data objInDoc = document.getElementById(object.getId());

        resolveFields(objInDoc, document, fileFormatVersion);
    }

    /**
     * Boxes each element through Array.get, e.g. int[]{1,2} becomes a list of Integer 1 and 2. It
     * returns null when the argument is not an array.
     */
    public static List toList(Object array) {
        if (array.getClass().isArray()) {
            int arrlength = Array.getLength(array);
            ArrayList list = new ArrayList(arrlength);

            for (int index = 0; index < arrlength; index++) {
                list.add(Array.get(array, index));
            }
            return list;
        }
        return null;
    }

    /**
     * Appends the array elements, boxed by Array.get, to coll and returns the same collection. A
     * non-array argument leaves coll unchanged.
     */
    public static Collection fillCollection(Object array, Collection coll) {
        if (array.getClass().isArray()) {
            int arrlength = Array.getLength(array);

            for (int index = 0; index < arrlength; index++) {
                coll.add(Array.get(array, index));
            }
            return coll;
        }
        return coll;
    }

    /**
     * @param <T>
     * @param destArray Destionation Array
     * @param srcArray Source Array
     * @param fieldClass nur bei NULLarrays anzugeben
     */
    @SuppressWarnings("unchecked")
    public static <T> T copyArray(Object destArray, Object srcArray, Class<T> fieldClass) {

        // The component class comes from fieldClass when it is given, e.g. int[].class gives int,
        // and otherwise from destArray. With neither, a null srcArray returns null and any other
        // source throws SerializationException.
        Class<?> componentClass;

        if (fieldClass != null) {
            componentClass = fieldClass.getComponentType();
        } else if (destArray == null) {
            if (srcArray == null) {
                return null;
            } else {
                throw new SerializationException("Serializer->convert Array Cant find Class");
            }
        } else {
            componentClass = destArray.getClass().getComponentType();
        }

        // destArray is reused only when it exists and has the same length; otherwise a new array
        // of componentClass is made. A null srcArray returns null. Copying goes through Array.get
        // and Array.set, so an Integer[] source can fill an int[] target by unboxing.
        if (destArray == null || srcArray == null || Array.getLength(destArray) != Array.getLength(srcArray)) {
            if (srcArray == null) {
                return null;
            } else {
                destArray = Array.newInstance(componentClass, Array.getLength(srcArray));
            }
        }

        for (int i = 0; i < Array.getLength(srcArray); i++) {
            Array.set(destArray, i, Array.get(srcArray, i));
        }

        return (T) destArray;

    }

    /**
     * @param <T>
     * @param destArray Destionation Array
     * @param srcCollection Source Collection
     */
    public static <T> T copyCollectionToArray(T destArray, Collection<T> srcCollection) {

        // The component class comes only from destArray, so a null destArray works only together
        // with a null collection.
        Class<?> componentClass;
        if (destArray != null) {
            componentClass = destArray.getClass().getComponentType();
        } else if (srcCollection == null) {
            return null;
        } else {
            throw new SerializationException("Serializer->convert Array Cant find Class");
        }

        // The array is reused when its length equals the collection size and is replaced by a new
        // one of that size otherwise. Elements are stored in iteration order and unboxed into
        // primitive arrays as needed.
        if (srcCollection == null || Array.getLength(destArray) != srcCollection.size()) {
            if (srcCollection == null) {
                return null;
            } else {
                destArray = (T) (Array.newInstance(componentClass, srcCollection.size()));
            }
        }

        int i = 0;
        for (Object o : srcCollection) {
            Array.set(destArray, i, o);
            i++;
        }

        return destArray;

    }

    // returns the wrapper class for a primitive class, otherwise the class itself
    public static Class boxedClass(Class c) {
        // Looks the class up in primitiveToBoxed. String and Data map to themselves, and so does
        // every class not in the table.
        Class<?> boxed = primitiveToBoxed.get(c);
        return boxed != null ? boxed : c;
    }

    /**
     * Used by toObjectArray to recognise primitive arrays.
     */
    private static final Class<?>[] primitiveArrayClasses = new Class<?>[]{boolean[].class, byte[].class, char[].class, short[].class, int[].class, float[].class, double[].class, long[].class};
    private static final Class<?>[] boxedArrayClasses = new Class<?>[]{Boolean[].class, Byte[].class, Character[].class, Short[].class, Integer[].class, Float[].class, Double[].class, Long[].class};
    /**
     * boxedClasses and primitiveClasses are read pairwise by index to build primitiveToBoxed, so
     * their orders must match. Their trailing String and Data entries map to themselves.
     */
    private static final Class<?>[] boxedClasses = new Class<?>[]{Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Float.class, Double.class, Long.class, String.class, Data.class};
    private static final Class<?>[] primitiveClasses = new Class<?>[]{boolean.class, byte.class, char.class, short.class, int.class, float.class, double.class, long.class, String.class, Data.class};

    private static final HashMap<Class<?>, Class<?>> primitiveToBoxed;

    static {
        primitiveToBoxed = new HashMap<>();

        for (int i = 0; i < primitiveClasses.length; ++i) {
            primitiveToBoxed.put(primitiveClasses[i], boxedClasses[i]);
        }
    }

    // returns the common class of all non-null elements, or null if there is none or it is an enum
    public static Class commonClass(Collection coll, boolean getDataAsLinks) {
        // With getDataAsLinks, a Data as the first non-null element makes the answer Data.class,
        // and later elements only have to be some Data. Without it, a first Data leaves found
        // null, so any later non-null element returns null. In all other cases the class must
        // match exactly, and subclasses do not count. Examples: [null,"a","b"] gives String,
        // ["a",1] gives null, and an empty list gives null.
        boolean isFirst = true;
        boolean isLinkData = false;
        Class found = null;

        for (Object c : coll) {
            if (isFirst) {
                if (c == null) {
                    continue;
                }

                if (c instanceof Data) {
                    if (getDataAsLinks) {
                        found = Data.class;
                        isLinkData = true;
                    }
                } else {
                    found = c.getClass();
                }

                isFirst = false;
            } else if (c == null) {
                continue;
            } else if (found == null) {
                return null;
            } else if (isLinkData) {
                if (!(c instanceof Data)) {
                    return null;
                }
            } else if (!c.getClass().equals(found)) {
                return null;
            }
        }

        // Enums are rejected here, so arrays and collections of enums are always written per
        // element with their own class.
        if (found != null && Enum.class.isAssignableFrom(found)) {
            return null;
        } else {
            return found;
        }
    }

    /**
     * A primitive array is copied into a new Object[] of boxed values. Any other argument is cast
     * to Object[] and returned itself, without a copy, so a non-array argument throws
     * ClassCastException.
     */
    public static Object[] toObjectArray(Object arr) {
        Class<?> arrayClass = arr.getClass();
        Object[] returnArr = null;

        for (Class<?> arrKlass : primitiveArrayClasses) {
            if (arrayClass.isAssignableFrom(arrKlass)) {

                int arrlength = Array.getLength(arr);
                returnArr = new Object[arrlength];

                for (int index = 0; index < arrlength; index++) {
                    returnArr[index] = Array.get(arr, index);
                }

                break;
            }
        }

        if (returnArr == null) {
            returnArr = (Object[]) arr;
        }

        return returnArr;
    }
}
