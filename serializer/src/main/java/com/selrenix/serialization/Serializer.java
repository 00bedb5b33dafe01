/*
 * Converts object graphs to and from org.json structures. serializeValue dispatches on the runtime
 * class (registered converter, Serializable, byte array, array, collection, map, enum, JSON-native
 * value) and writes nested JSONObjects tagged with short class names under CLASS_KEY; unserialize
 * reverses the same dispatch from those tags. Data objects reached below the first level are
 * written as id links unless deep is set, and a Document is stored as a root entry plus a flat
 * tree of all its objects. deserializeDocument rebuilds all objects first and then calls
 * linkFields, whose linkElement replaces each link placeholder with the document's instance of
 * that id. The converter table and class-name registry are static and are filled in the static
 * initializer before any call.
 */
package com.selrenix.serialization;

import com.google.common.base.Joiner;
import com.selrenix.serialization.converters.BufferedImageSerializer;
import com.selrenix.serialization.converters.ByteSerializer;
import com.selrenix.serialization.converters.CharacterSerializer;
import com.selrenix.serialization.converters.ColorSerializer;
import com.selrenix.serialization.converters.DataArrayListSerializer;
import com.selrenix.serialization.converters.DateSerializer;
import com.selrenix.serialization.converters.DimensionSerializer;
import com.selrenix.serialization.converters.DoubleSerializer;
import com.selrenix.serialization.converters.FloatSerializer;
import com.selrenix.serialization.converters.InsetsSerializer;
import com.selrenix.serialization.converters.JSONHashMapSerializer;
import com.selrenix.serialization.converters.JSONObjectSerializer;
import com.selrenix.serialization.converters.LongSerializer;
import com.selrenix.serialization.converters.PointSerializer;
import com.selrenix.serialization.converters.RectangleSerializer;
import com.selrenix.serialization.converters.ShortSerializer;
import com.selrenix.serialization.converters.TimeZoneSerializer;
import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.DataArrayList;
import com.selrenix.serialization.data.Document;
import com.selrenix.serialization.data.JSONHashMap;
import com.selrenix.serialization.data.Serializable;
import com.selrenix.tools.collections.NotOverwritableHashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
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
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.util.calendar.ZoneInfo;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class Serializer
{
    //SerializationSpecification

    public static final String CLASS_KEY            = "_c";
    /**
     * Written beside LIST_KEY when every element shares one class; the items then carry no class
     * key of their own and are rebuilt by deserializeArray.
     */
    public static final String COMPONENT_CLASS_KEY  = "_comp_c";
    /**
     * Holds the JSONArray of elements for arrays and collections, and the flat alternating
     * key/value sequence for maps.
     */
    public static final String LIST_KEY             = "_list";
    public static final String ID_KEY               = "_id";
    /**
     * Present instead of the fields when a Data object is written as a reference; its value is the
     * id that unserialize later passes to linkTo.
     */
    public static final String LINK_KEY             = "_l";
    /**
     * ROOT_KEY holds the document's own fields, TREE_KEY an array of every object of the document,
     * each written shallowly with nested Data as links.
     */
    public static final String ROOT_KEY             = "_root";
    public static final String TREE_KEY             = "_tree";
    /**
     * Enums store their ordinal under MAP_KEY_KEY; VALUE_KEY holds the enum name or the Base64
     * text of a byte array.
     */
    public static final String MAP_KEY_KEY          = "_key";
    public static final String VALUE_KEY            = "_value";
    public static final String FILE_VERSION_KEY     = "_fileversion";

    /**
     * Converters keyed by exact runtime class: serializeValue looks up data.getClass() and
     * unserialize the decoded class directly, so a subclass of a registered type does not reach
     * its parent's converter.
     */
    private static final HashMap<Class, com.selrenix.serialization.converters.Serializer> serializers = new HashMap<>();
    /**
     * Maps classes to the short names written under CLASS_KEY and COMPONENT_CLASS_KEY and back
     * again; reading depends on the same registrations being present as when writing.
     */
    public static final ClassNameWrapper classNames = new ClassNameWrapper();

    /**
     * Runs once at class load, so both tables are filled before any serialize or unserialize call
     * can use them.
     */
    static
    {
        serializers.put(BufferedImage.class, new BufferedImageSerializer());
        serializers.put(Color.class, new ColorSerializer());
        serializers.put(TimeZone.class, new TimeZoneSerializer());
        // Registered next to TimeZone because lookup is by exact class and TimeZone instances from
        // the JDK are usually of this concrete subclass.
        serializers.put(ZoneInfo.class, new TimeZoneSerializer());
        serializers.put(Rectangle.class, new RectangleSerializer());
        serializers.put(Insets.class, new InsetsSerializer());
        serializers.put(Float.class, new FloatSerializer());
        serializers.put(Double.class, new DoubleSerializer());
        serializers.put(Byte.class, new ByteSerializer());
        serializers.put(Long.class, new LongSerializer());
        serializers.put(Character.class, new CharacterSerializer());
        serializers.put(Short.class, new ShortSerializer());
        // JSONObject gets a converter too; unserialize also lands on it for any object that has no
        // CLASS_KEY and no className override.
        serializers.put(JSONObject.class, new JSONObjectSerializer());
        serializers.put(JSONHashMap.class, new JSONHashMapSerializer());
        serializers.put(Point.class, new PointSerializer());
        serializers.put(Dimension.class, new DimensionSerializer());
        serializers.put(DataArrayList.class, new DataArrayListSerializer());
        serializers.put(Date.class, new DateSerializer());

        // Each boxed type and its primitive TYPE get distinct short names, so the component type
        // of a primitive array round-trips separately from the boxed one.
        classNames.register(Long.class,      "Lo");
        classNames.register(Long.TYPE,       "lo");
        classNames.register(Double.class,    "Du");
        classNames.register(Double.TYPE,     "du");
        classNames.register(Float.class,     "Fl");
        classNames.register(Float.TYPE,      "fl");
        classNames.register(Short.class,     "Sh");
        classNames.register(Short.TYPE,      "sh");
        classNames.register(Byte.class,      "By");
        classNames.register(Byte.TYPE,       "by");
        classNames.register(Integer.class,   "In");
        classNames.register(Integer.TYPE,    "in");
        classNames.register(Character.class, "Ch");
        classNames.register(Character.TYPE,  "ch");
        classNames.register(Boolean.class,   "Bo");
        classNames.register(Boolean.TYPE,    "bo");
        classNames.register(String.class,    "St");
        classNames.register(Date.class,      "date");
        classNames.register(ArrayList.class, "AL");
        classNames.register(HashMap.class,   "HM");
        classNames.register(HashSet.class,   "HS");
        classNames.register(Color.class,     "col");
        classNames.register(Data.class,      "DA");

    }

    /**
     * Adds or replaces the converter for exactly clazz. When clazz does not implement the marker
     * interface checked below, a severe message is logged but the converter is registered anyway.
     * The table is a plain static HashMap, so registration belongs before serialization runs on
     * other threads.
     */
    public static void registerSerializer(Class clazz, com.selrenix.serialization.converters.Serializer s)
    {
        if(!com.selrenix.tools.DontObfuscate.class.isAssignableFrom(clazz))
        {
            Logger.getLogger(Serializer.class.getName()).log(Level.SEVERE, "Really adding class " + clazz.getName() + " that will be obfuscated? Maybe you missed to implement the DontObfuscate-Interface?");
        }
        serializers.put(clazz, s);
    }


    private Serializer()
    {
    }

    /**
     * Uses file format version 0; see the three-argument overload for how deep and Document are
     * handled.
     */
    public static Object serialize(Object data, boolean deep)
    {
        return serialize(data, deep, 0);
    }

    /**
     * Deep and uncompressed but without any CLASS_KEY entries, so unserialize cannot recover the
     * types unless a className is passed; untagged objects otherwise fall to the JSONObject
     * converter. A JSONException is printed and turned into null.
     */
    public static Object serialize(Object data)
    {
        try
        {
            return serializeValue(data, true, true, 0, false, false);
        } catch (JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A Document with deep set takes the document form (ROOT_KEY plus TREE_KEY); anything else,
     * including a shallow Document, goes through serializeValue as the first level with class
     * attributes and compression switched on. A JSONException yields null after its stack trace is
     * printed.
     */
    public static Object serialize(Object data, boolean deep, int fileFormatVersion)
    {
        try
        {
            if (data instanceof Document)
            {
                if (deep)
                {
                    Document doc = (Document) data;
                    return serializeDocument(doc, fileFormatVersion);
                } else
                {
                    return serializeValue(data, deep, true, fileFormatVersion, true, true);
                }
            } else
            {
                return serializeValue(data, deep, true, fileFormatVersion, true, true);
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Branch order matters: a registered converter wins over Serializable, Serializable wins over
     * Collection and Map, and byte[] is caught before the general array branch.
     * firstLevelInHierarchy lets the top object be written with its fields even when deep is
     * false; every recursive call passes false, so nested Data then become links. Unsupported
     * classes raise IllegalArgumentException.
     */
    public static Object serializeValue(Object data, boolean deep, boolean firstLevelInHierarchy, int fileFormatVersion, boolean writeClassAttribute, boolean compressOutput) throws JSONException
    {
        JSONObject json;

        // Both Java null and the JSON null marker become JSONObject.NULL, which unserialize turns
        // back into null.
        if (data == null || data == JSONObject.NULL)
        {
            return JSONObject.NULL;
        } else if (serializers.containsKey(data.getClass()))
        {
            com.selrenix.serialization.converters.Serializer specialSerializer = serializers.get(data.getClass());
            json = specialSerializer.serialize(data);
            // JSONObject output is left untagged; unserialize treats a missing CLASS_KEY as
            // JSONObject, so the value still round-trips.
            if (writeClassAttribute && !data.getClass().equals(JSONObject.class))
            {
                json.put(CLASS_KEY, classNames.getShortName(data.getClass()));
            }
            return json;
        } else if (data instanceof Serializable)
        {
            Serializable serializable = (Serializable) data;

            json = new JSONObject();
            if (writeClassAttribute)
            {
                json.put(CLASS_KEY, classNames.getShortName(serializable.getClass()));
            }


            // Shallow nested values: only Data can be written as a link, so any other Serializable
            // met below the first level aborts the whole call with IllegalArgumentException.
            if (!deep && !firstLevelInHierarchy)
            {
                if (data instanceof Data)
                {
                    Data linkData = (Data) data;
                    json.put(LINK_KEY, linkData.getId());
                } else
                {
                    throw new IllegalArgumentException("Object cannot be serialized as a link, because it is not a subclass of " + Data.class.getName() + ". Object class is: " + data.getClass().getName());
                }
            } else
            {
                // Each value from toMap is serialized recursively with firstLevel false, so
                // whether nested objects are expanded or linked depends only on deep.
                HashMap<String, Object> content = serializable.toMap(fileFormatVersion);
                Set<String> keys = content.keySet();

                for (String key : keys)
                {
                    try
                    {
                        json.put(key, serializeValue(content.get(key), deep, false, fileFormatVersion, writeClassAttribute, compressOutput));
                    } catch (StackOverflowError ex)
                    {
                        Logger.getLogger(Serializer.class.getName()).log(Level.SEVERE, "StackOverflowError dee\u00fcp " + deep + " first " + firstLevelInHierarchy);
                        Logger.getLogger(Serializer.class.getName()).log(Level.SEVERE, "StackOverflowError in " + key + " : " + content.get(key));
                        Logger.getLogger(Serializer.class.getName()).log(Level.SEVERE, "StackOverflowError in " + data.getClass() + " : " + data);
                        throw ex;
                    }
                }
            }

            return json;


        } else if (data.getClass() == byte[].class)
        {
            // Tagged unconditionally, even when writeClassAttribute is false; without the tag
            // unserialize would treat the object as a plain JSONObject instead of decoding
            // VALUE_KEY as Base64.
            json = new JSONObject();
            json.put(CLASS_KEY, classNames.getShortName(data.getClass()));
            json.put(VALUE_KEY, com.selrenix.tools.Base64Codec.encode((byte[])data));

            return json;
        }
        else if (data.getClass().isArray())
        {
            Class compType = data.getClass().getComponentType();
            // Per-item class keys are dropped only with compressOutput, and enum arrays always
            // keep them. For a primitive component the boxed class is used for dispatch: an int[]
            // goes to serializeItems with Integer, its items are put as plain numbers, and
            // COMPONENT_CLASS_KEY records int.
            boolean writeClassToEachObject = true;

            if (compressOutput && !Enum.class.isAssignableFrom(compType))
            {
                if (compType.isPrimitive())
                {
                    writeClassToEachObject = false;
                } else
                {
                    // For object arrays the component type is narrowed to the one class shared by
                    // all non-null elements; an Object[] holding only Strings is written with
                    // String as component, while unserialize still allocates an Object[] from the
                    // array class.
                    Class testType = commonElementClass(arrayToCollection(data, new ArrayList()), !deep);
                    if (testType != null && (!deep || !Data.class.isAssignableFrom(testType)))
                    {
                        compType = testType;
                        writeClassToEachObject = false;
                    }
                }
            }

            // toList boxes each element, so the items of an int[] are Integers and pass the
            // exact-class check in serializeItems.
            JSONArray jsonArray = Serializer.serializeItems(Serializer.toList(data), boxedClass(compType), deep, fileFormatVersion, writeClassToEachObject, compressOutput);

            json = new JSONObject();
            if (writeClassAttribute)
            {
                json.put(CLASS_KEY, classNames.getShortName(data.getClass()));
            }
            if (!writeClassToEachObject)
            {
                json.put(COMPONENT_CLASS_KEY, classNames.getShortName(compType));
            }
            json.put(LIST_KEY, jsonArray);

            return json;
        } else if (data instanceof Collection)
        {
            JSONArray jsonArray;

            Collection dataCollection = (Collection) data;

            json = new JSONObject();

            Class generic = null;
            // generic stays null without compression or when element classes differ, and then
            // every item carries its own class key. With deep false and only Data among the
            // non-null items, generic is Data and the items are written as bare ids.
            if (compressOutput)
            {
                generic = commonElementClass(dataCollection, !deep);
            }
            if (generic != null)
            {
                jsonArray = serializeItems(dataCollection, generic, deep, fileFormatVersion, false, compressOutput);
                json.put(COMPONENT_CLASS_KEY, classNames.getShortName(generic));
            } else
            {
                jsonArray = serializeItems(dataCollection, generic, deep, fileFormatVersion, true, compressOutput);
            }

            if (writeClassAttribute)
            {
                json.put(CLASS_KEY, classNames.getShortName(dataCollection.getClass()));
            }

            json.put(LIST_KEY, jsonArray);
            return json;
        } else if (data instanceof Map)
        {
            // Keys and values are written alternately into one array, so {a=1} becomes ["a", 1];
            // unserialize reads it back in steps of two. Entries follow the map's own iteration
            // order.
            JSONArray jsonMap = new JSONArray();
            Map dataMap = (Map) data;
            Set<Object> keys = dataMap.keySet();

            for (Object key : keys)
            {
                jsonMap.put(serializeValue(key, deep, false, fileFormatVersion, writeClassAttribute, compressOutput));
                jsonMap.put(serializeValue(dataMap.get(key), deep, false, fileFormatVersion, writeClassAttribute, compressOutput));
            }

            json = new JSONObject();
            if (writeClassAttribute)
            {
                json.put(CLASS_KEY, classNames.getShortName(dataMap.getClass()));
            }
            json.put(LIST_KEY, jsonMap);
            return json;
        } else if (data instanceof Enum)
        {
            // Both ordinal and name are stored; unserialize matches by name and only warns when
            // the ordinal no longer agrees.
            json = new JSONObject();
            if (writeClassAttribute)
            {
                json.put(CLASS_KEY, classNames.getShortName(data.getClass()));
            }
            json.put(MAP_KEY_KEY, ((Enum) data).ordinal());
            json.put(VALUE_KEY, ((Enum) data).name());
            return json;
        } else if (data.getClass() == String.class || data.getClass() == Integer.class || data.getClass() == Boolean.class)
        {
            return data;
        } else if (data.getClass() == JSONArray.class)
        {
            return data;
        } else
        {
            throw new IllegalArgumentException("Data could not be serialized. Class '" + data.getClass().getName() + "' not supported.");
        }
    }

    /**
     * With writeClassinformation true every item is a full serializeValue result. With false,
     * every item must be null, exactly clazz, or a Data instance, else
     * UnsupportedOperationException; simple types are then written in the compact forms
     * deserializeArray expects, and other objects are serialized without a class key.
     */
    public static JSONArray serializeItems(Collection collection, Class clazz, boolean deep, int fileformatversion, boolean writeClassinformation, boolean compressOutput) throws JSONException
    {
        boolean getDataAsLink = !deep;
        JSONArray arr = new JSONArray();

        Iterator it = collection.iterator();

        while (it.hasNext())
        {
            Object o = it.next();
            if (!writeClassinformation)
            {
                if (o == null || o.getClass().equals(clazz) || o instanceof Data)
                {
                    if (o == null)
                    {
                        arr.put(o);
                    } else if (clazz.equals(Boolean.class) || clazz.equals(String.class) || clazz.equals(Integer.class) || clazz.equals(Long.class))
                    {
                        arr.put(o);
                    } else if (clazz.equals(Byte.class))
                    {
                        // Byte values are written as decimal text and read back with
                        // Byte.parseByte; Short below is handled the same way.
                        arr.put("" + o);
                    } else if (clazz.equals(Character.class))
                    {
                        arr.put(((Character) o).charValue() + "");
                    } else if (clazz.equals(Double.class))
                    {
                        // Doubles are stored as their IEEE bit pattern in a long so the value
                        // comes back exactly; 1.0 becomes 4607182418800017408, and
                        // deserializeArray applies longBitsToDouble.
                        arr.put(Double.doubleToLongBits((Double) o));
                    } else if (clazz.equals(Float.class))
                    {
                        // Floats likewise keep their bit pattern in an int; 1.0f is stored as
                        // 1065353216.
                        arr.put(Float.floatToIntBits((Float) o));
                    } else if (clazz.equals(Short.class))
                    {
                        arr.put("" + o);
                    } else if (Data.class.isAssignableFrom(clazz))
                    {
                        // Not deep: Data items collapse to their id, which deserializeArray turns
                        // back into a link placeholder through linkTo.
                        if (getDataAsLink)
                        {
                            arr.put(((Data) o).getId());
                        } else
                        {
                            arr.put(serializeValue(o, deep, false, fileformatversion, writeClassinformation, compressOutput));
                        }
                    } else
                    {
                        try
                        {
                            arr.put(serializeValue(o, deep, false, fileformatversion, writeClassinformation, compressOutput));
                        } catch (JSONException ex)
                        {
                            Logger.getLogger(Serializer.class.getName()).log(Level.SEVERE, null, ex);
                            throw ex;
                        }
                    }
                } else
                {
                    throw new UnsupportedOperationException("Class must be equal to " + clazz.getName() + " but was " + o.getClass().getName());
                }
            } else
            {
                arr.put(serializeValue(o, deep, false, fileformatversion, writeClassinformation, compressOutput));
            }
        }
        return arr;
    }

    /**
     * nativeClass decides the element type of the allocated array, cl the decoding branch;
     * Array.set unboxes into primitive arrays, so nativeClass int with cl Integer fills an int[].
     * Each branch mirrors a compact form written by serializeItems, and JSON nulls are set as
     * null.
     */
    public static Object deserializeArray(JSONArray jsonArray, Class nativeClass, Class cl) throws JSONException
    {
        if (cl == null)
        {
            System.out.print("null");
        }

        Object newArray = Array.newInstance(nativeClass, jsonArray.length());
        if (jsonArray.length() == 0)
        {
            return newArray;
        }
        for (int i = 0; i < jsonArray.length(); i++)
        {
            if (jsonArray.isNull(i))
            {
                Array.set(newArray, i, null);
            } else if (cl.equals(Boolean.class) || cl.equals(String.class) || cl.equals(Integer.class))
            {
                Array.set(newArray, i, jsonArray.get(i));
            } else if (cl.equals(Long.class))
            {
                // getLong is used because the JSON parser may hold small numbers as Integer.
                Array.set(newArray, i, jsonArray.getLong(i));
            } else if (cl.equals(Byte.class))
            {
                Array.set(newArray, i, Byte.parseByte(jsonArray.getString(i)));
            } else if (cl.equals(Character.class))
            {
                // Only the first character of the stored text is used.
                Array.set(newArray, i, new Character(jsonArray.getString(i).charAt(0)));
            } else if (cl.equals(Double.class))
            {
                Array.set(newArray, i, Double.longBitsToDouble(jsonArray.getLong(i)));
            } else if (cl.equals(Float.class))
            {
                Array.set(newArray, i, Float.intBitsToFloat(jsonArray.getInt(i)));
            } else if (cl.equals(Short.class))
            {
                Array.set(newArray, i, Short.parseShort(jsonArray.getString(i)));
            } else if (Data.class.isAssignableFrom(cl))
            {
                try
                {
                    // A fresh instance of cl is turned into a link placeholder for the stored id;
                    // linkFields later swaps it for the document's object with that id.
                    Data inst = (Data) cl.newInstance();
                    Array.set(newArray, i, inst.linkTo(jsonArray.getString(i)));
                } catch (Exception ex)
                {
                    throw new SerializationRuntimeException(ex);
                }
            } else if (cl.isPrimitive())
            {
                throw new UnsupportedOperationException("Unbekannter DatenTyp in getArrayFromJSONArrayForClass" + cl.getClass().getName());
            } else
            {
                // Items of other classes were written without a class key, so the class name is
                // passed to unserialize to stand in for the missing CLASS_KEY.
                Array.set(newArray, i, Serializer.unserialize(jsonArray.get(i), cl.getName()));
            }
        }
        return newArray;
    }

    /**
     * Reads with file format version 0 and the class named in the JSON itself.
     */
    public static Object unserialize(Object data)
    {
        return unserialize(data, 0);
    }

    /**
     * className overrides whatever CLASS_KEY the JSON holds, here and for the whole decode of this
     * object.
     */
    public static Object unserialize(Object data, String className)
    {
        return unserialize(data, 0, className);
    }

    public static Object unserialize(Object data, int savedFileFormatVersion)
    {
        return unserialize(data, savedFileFormatVersion, null);
    }

    /**
     * JSONObjects are decoded by the class from CLASS_KEY, or className when given, or JSONObject
     * when neither is present; JSON arrays and String, Integer, Long and Boolean pass through, and
     * JSONObject.NULL becomes null. Java null throws NullPointerException. Any throwable inside
     * the JSONObject branch, errors included, is wrapped in SerializationRuntimeException.
     */
    public static Object unserialize(Object data, int savedFileFormatVersion, String className)
    {
        JSONObject json;

        if (data == null)
        {
            throw new NullPointerException();
        }
        if (data == JSONObject.NULL)
        {
            return null;
        }

        if (data.getClass() == JSONObject.class)
        {
            try
            {
                json = (JSONObject) data;
                String classString;
                if (json.has(CLASS_KEY))
                {
                    classString = json.getString(CLASS_KEY);
                }
                else
                {
                    classString = JSONObject.class.getName();
                }


                if(className != null)
                {
                    classString = className;
                }

                Class clazz = classNames.findClass(classString);
                // Same precedence as when writing: registered converter first, then byte[],
                // Collection, array, Map, enum and finally Serializable.
                if (serializers.containsKey(clazz))
                {
                    com.selrenix.serialization.converters.Serializer specialSerializer = serializers.get(clazz);
                    return specialSerializer.deserialize(json);
                } else if (clazz == byte[].class)
                {
                    return com.selrenix.tools.Base64Codec.decode(json.getString(VALUE_KEY));
                } else if (Collection.class.isAssignableFrom(clazz))
                {
                    // The collection class needs an accessible no-argument constructor; elements
                    // are added in JSON order.
                    Collection newColl = (Collection) clazz.newInstance();

                    JSONArray jsonArray = json.getJSONArray(LIST_KEY);
                    if (json.has(COMPONENT_CLASS_KEY))
                    {
                        Class compType = classNames.findClass(json.getString(COMPONENT_CLASS_KEY));

                        // Compressed collections are decoded into a temporary array of the
                        // component class and then copied into the new collection.
                        newColl = arrayToCollection(Serializer.deserializeArray(jsonArray, compType, boxedClass(compType)), newColl);
                        return newColl;
                    } else
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            newColl.add(Serializer.unserialize(jsonArray.get(i), savedFileFormatVersion));
                        }
                        return newColl;
                    }

                } else if (clazz.isArray())
                {
                    JSONArray jsonArray = json.getJSONArray(LIST_KEY);
                    // compType, taken from the array class, allocates the result; the class under
                    // COMPONENT_CLASS_KEY, boxed, selects how each item is decoded.
                    Class compType = clazz.getComponentType();
                    Object newArray;
                    if (json.has(COMPONENT_CLASS_KEY))
                    {

                        return Serializer.deserializeArray(jsonArray, compType, boxedClass(classNames.findClass(json.getString(COMPONENT_CLASS_KEY))));

                    } else
                    {
                        newArray = Array.newInstance(compType, jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            Array.set(newArray, i, Serializer.unserialize(jsonArray.get(i), savedFileFormatVersion));
                        }
                    }
                    return newArray;
                } else if (Map.class.isAssignableFrom(clazz))
                {
                    // The list must have even length: index i holds a key and i + 1 its value,
                    // each decoded on its own.
                    Map newMap = (Map) clazz.newInstance();

                    JSONArray jsonArray = json.getJSONArray(LIST_KEY);
                    for (int i = 0; i < jsonArray.length(); i += 2)
                    {
                        Object mapKey = jsonArray.get(i);
                        Object mapEntry = jsonArray.get(i + 1);
                        Object key = Serializer.unserialize(mapKey, savedFileFormatVersion);
                        Object value = Serializer.unserialize(mapEntry, savedFileFormatVersion);
                        newMap.put(key, value);
                    }
                    return newMap;
                } else if (Enum.class.isAssignableFrom(clazz))
                {
                    int ordinal = json.getInt(MAP_KEY_KEY);
                    String name = json.getString(VALUE_KEY);

                    // Matching by name keeps stored values readable after constants are reordered;
                    // an unknown name throws IllegalStateException.
                    Object[] enumConsts = clazz.getEnumConstants();
                    for (Object enumConstObj : enumConsts)
                    {
                        Enum enumConst = (Enum) enumConstObj;
                        if (enumConst.name().equals(name))
                        {
                            if (enumConst.ordinal() != ordinal)
                            {
                                Logger.getLogger(Serializer.class.getName()).warning("Enum '" + clazz.getName() + "' differs enum const name '" + enumConst.name() + "' and ordinal. Converting now by name!");
                            }
                            return enumConst;
                        }
                    }
                    throw new IllegalStateException("enum name not found '" + name + "', class: " + clazz.getName());
                } else if (Serializable.class.isAssignableFrom(clazz))
                {
                    Serializable newInstance = (Serializable) clazz.newInstance();
                    // A link still gets a fresh instance, which must be a Data for the cast below;
                    // linkTo records the id to be resolved later.
                    if (json.has(LINK_KEY))
                    {
                        Data linkedData = (Data) newInstance;
                        linkedData.linkTo(json.getString(LINK_KEY));
                        return linkedData;
                    } else
                    {
                        // Every key of the JSON, CLASS_KEY included, is decoded and handed to
                        // fromMap; the CLASS_KEY entry arrives as its plain string.
                        HashMap<String, Object> newData = new NotOverwritableHashMap();
                        Iterator keyIterator = json.keys();
                        String key;
                        Object value;
                        while (keyIterator.hasNext())
                        {
                            key = (String) keyIterator.next();
                            value = Serializer.unserialize(json.get(key), savedFileFormatVersion);
                            newData.put(key, value);
                        }
                        newInstance.fromMap(newData, savedFileFormatVersion);
                        return newInstance;
                    }
                } else
                {
                    throw new IllegalStateException("class must be instance of " + Serializable.class.getName() + ", class: " + clazz.getName());
                }
            } catch (InstantiationException ex)
            {
                throw new SerializationRuntimeException(ex);
            } catch (IllegalAccessException ex)
            {
                throw new SerializationRuntimeException(ex);
            } catch (ClassNotFoundException ex)
            {
                throw new SerializationRuntimeException(ex);
            } catch (Throwable ex)
            {
                throw new SerializationRuntimeException(ex);
            }
        } else if (data.getClass() == JSONArray.class)
        {
            return data;
        } else if (data.getClass() == String.class || data.getClass() == Integer.class || data.getClass() == Long.class
                || data.getClass() == Boolean.class)
        {
            return data;
        } else
        {
            throw new SerializationRuntimeException("Only support primitive or JSONObjects to unserialize. Object was: " + data.getClass().getName());
        }
    }

    /**
     * Copies through a shallow, uncompressed round trip at version 0: the object's own fields are
     * copied, nested Data come back as unresolved link placeholders with the same ids, and a
     * nested Serializable that is not Data makes serializeValue throw IllegalArgumentException. A
     * JSONException yields null.
     */
    public static <T extends Serializable> T duplicate(T obj)
    {
        if (obj == null)
        {
            throw new IllegalArgumentException("Cannot duplicate NULL.");
        }

        try
        {
            JSONObject json = (JSONObject) serializeValue(obj, false, true, 0, true, false);
            return (T) unserialize(json, 0);
        } catch (JSONException ex)
        {
            Logger.getLogger(Serializer.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Round trip through the document form at version 0, so every object of the document is
     * recreated and its links are resolved against the new copy.
     */
    public static <T extends Document> T duplicate(T obj)
    {
        if (obj == null)
        {
            throw new IllegalArgumentException("Cannot duplicate NULL.");
        }

        JSONObject json = Serializer.serializeDocument(obj);

        return (T) Serializer.deserializeDocument(json);
    }

    private static JSONObject serializeDocument(Document doc)
    {
        return serializeDocument(doc, 0);
    }

    /**
     * The root is written shallow as the first level, so its own fields appear and its Data fields
     * become links. Every object from getObjects is written the same way into TREE_KEY, which is
     * what lets deserializeDocument resolve all links from this one JSON. A JSONException becomes
     * SerializationRuntimeException.
     */
    private static JSONObject serializeDocument(Document doc, int fileFormatVersion)
    {
        try
        {
            JSONObject docJSON = new JSONObject();
            docJSON.put(ROOT_KEY, serialize(doc, false, fileFormatVersion));


            JSONArray treeArray = new JSONArray();


            Map<String, Data> children = doc.getObjects();
            Set<Map.Entry<String, Data>> entries = children.entrySet();
            for (Map.Entry<String, Data> obj : entries)
            {
                treeArray.put(Serializer.serialize(obj.getValue(), false, fileFormatVersion));
            }

            docJSON.put(TREE_KEY, treeArray);

            return docJSON;
        } catch (JSONException ex)
        {

            throw new SerializationRuntimeException(ex);
        }


    }

    public static Document deserializeDocument(JSONObject json)
    {
        return deserializeDocument(json, 0);
    }

    /**
     * Needs both ROOT_KEY and TREE_KEY, else IllegalArgumentException. The steps must keep their
     * order: all tree objects are decoded and added with addAllData before any linkFields call,
     * because linkElement looks ids up in the document and throws for ids it cannot find.
     */
    public static Document deserializeDocument(JSONObject json, int fileFormatVersion)
    {
        try
        {
            if (json.has(ROOT_KEY))
            {
                if (!json.has(TREE_KEY))
                {
                    throw new IllegalArgumentException("jsonObject to unserialize does not contain " + TREE_KEY + " field.");
                }
                Document rootDoc = (Document) Serializer.unserialize(json.getJSONObject(ROOT_KEY), fileFormatVersion);
                JSONArray treeArray = json.getJSONArray(TREE_KEY);

                if (rootDoc != null)
                {
                    Iterable jsonIterable = new Iterable()
                    {
                        @Override
                        public Iterator iterator()
                        {
                            return new JSONArrayIterator(treeArray);
                        }
                    };
                    // The stream is parallel, so unserialize and any fromMap it reaches may run on
                    // several threads at once for different tree entries.
                    Stream<Object> stream = StreamSupport.stream(jsonIterable.spliterator(), true);

                    List<Data> children = stream.map((object) ->
                    {
                        return (Data) Serializer.unserialize(object, fileFormatVersion);
                    }).collect(LinkedList::new, LinkedList::add, LinkedList::addAll);

                    rootDoc.addAllData(children);

                    // The root is linked first, then each child, each through its own field map.
                    linkFields(rootDoc, rootDoc, fileFormatVersion);
                    //Jetzt sind die Links im rootDoc, wenn dann auf das rootDoc zugegriffen wird (sowohl direkt als auch aber auch über Children)

                    for (Data child : children)
                    {
                        linkFields(child, rootDoc, fileFormatVersion);
                    }
                    return rootDoc;
                } else
                {

                    throw new SerializationRuntimeException("Root element with not found.");
                }


            } else
            {
                throw new IllegalArgumentException("jsonObject to unserialize does not contain " + ROOT_KEY + " field.");
            }
        } catch (JSONException ex)
        {
            throw new SerializationRuntimeException(ex);
        }
    }

    /** Collects all direct and indirect children of {@code element}, i.e. all Data objects that can be found in all fields of {@code element} or in all Data object that are in any field of {@code element}. */
    public static Collection<Data> collectData(Data element)
    {
        return collectData(element, 0);
    }

    /** Collects all direct and indirect children of {@code element}, i.e. all Data objects that can be found in all fields of {@code element} or in all Data object that are in any field of {@code element}. */
    public static Collection<Data> collectData(Data element, int fileFormatVersion)
    {
        // Children are keyed by id, so two objects with the same id count once; the starting
        // element itself is included unless it is a Document.
        HashMap<String, Data> children = new HashMap();
        return collectChildren(children, element, fileFormatVersion).values();

    }

    /**
     * Walks toMap fields, collection elements, map keys and values, and non-primitive arrays depth
     * first. The id check stops revisiting a Data already collected; a Document is never stored in
     * the result, so its fields are walked each time it is reached.
     */
    private static HashMap<String, Data> collectChildren(HashMap<String, Data> children, Object element, int fileFormatVersion)
    {
        if (element == null)
        {
            return children;
        } else if (element instanceof Data)
        {
            Data serialData = (Data) element;
            if ((element instanceof Document))
            {

            } else if (children.containsKey(serialData.getId()))
            {
                return children;
            } else
            {
                children.put(serialData.getId(), serialData);
            }
            HashMap<String, Object> data = serialData.toMap(fileFormatVersion);
            Collection<Object> objects = data.values();

            return collectChildren(children, objects, fileFormatVersion);
        } else if (element instanceof Collection)
        {
            for (Object o : (Iterable) element)
            {
                collectChildren(children, o, fileFormatVersion);
            }
        } else if (element instanceof Map)
        {
            Map map = (Map) element;
            Set keySet = map.keySet();
            for (Object obj : keySet)
            {
                collectChildren(children, obj, fileFormatVersion);
                collectChildren(children, map.get(obj), fileFormatVersion);
            }
        } else if (!element.getClass().isArray() || (element.getClass().getComponentType().isPrimitive()))
        {
            // nichts tun
        } else // Array ist nicht primitiv und nicht null
        {
            for (int i = 0; i < Array.getLength(element); i++)
            {
                collectChildren(children, Array.get(element, i), fileFormatVersion);
            }
        }
        return children;

    }

    /** Finds path to the first occurance of the object with {@code idToLookFor}. The path is completely separated by "." and start from {@code currentElement}. The path to the {@code currentElement} itself is passed in {@code hierarchyOfElementsAbove}.
     * @param searchedDatas An empty {@link HashSet} which is used to store all data which have already been visited. (Used by invoking method to protect for cyclic recursion)
     * @param hierarchyOfElementsAbove Every element in current hierarchy. If {@code currentElement} is in the root document then the path should be {@code null} (in terms of zero elements not in terms of the String {@code "null"}). This list is used to concatenate a string with "."
     * @param currentElement The element which is currently processed
     * @param idToLookFor The ID of the element that should be found.
     * @return The path as String (hierarchy of elements separated by "."). If no element found then {@code null} is returned.
     */
    public static String findPathToId(Set<Data> searchedDatas, List<String> hierarchyOfElementsAbove, Object currentElement, String idToLookFor)
    {
        // Only field names become path segments; collection, map and array levels add nothing. A
        // target inside the list in field items of the object in field child yields "child.items".
        // If the start element matches, the joined list is returned, empty when the list is empty.
        // Ids compare ignoring case, and the list must be mutable.
        if (currentElement == null)
        {
            return null;
        } else if (currentElement instanceof Data)
        {
            if (searchedDatas.contains(currentElement))
            {
                return null;
            }
            searchedDatas.add((Data) currentElement);

            if (((Data) currentElement).getId().equalsIgnoreCase(idToLookFor))
            {
                //currentElement is what are looking for
                return Joiner.on(".").join(hierarchyOfElementsAbove);
            }
            // Field maps are read with version 0 here.
            HashMap<String, Object> data = ((Data) currentElement).toMap(0);
            for (String s : data.keySet())
            {
                Object value = data.get(s);

                if (value == null)
                {
                    continue;
                }
                // The field name is pushed before descending and popped only when nothing was
                // found, so on success the list still holds the path that was returned.
                hierarchyOfElementsAbove.add(s);
                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, value, idToLookFor);
                if (returnValue != null)
                {
                    return returnValue;
                }
                hierarchyOfElementsAbove.remove(hierarchyOfElementsAbove.size() - 1);
            }
        } else if (currentElement instanceof Collection)
        {
            for (Object o : (Iterable) currentElement)
            {
                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, o, idToLookFor);
                if (returnValue != null)
                {
                    return returnValue;
                }

            }
        } else if (currentElement instanceof Map)
        {
            Map map = (Map) currentElement;
            Set keySet = map.keySet();
            for (Object obj : keySet)
            {
                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, obj, idToLookFor);
                if (returnValue != null)
                {
                    return returnValue;
                }
                returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, map.get(obj), idToLookFor);
                if (returnValue != null)
                {
                    return returnValue;
                }
            }
        } else if (!currentElement.getClass().isArray() || (currentElement.getClass().getComponentType().isPrimitive()))
        {
            // nichts tun
        } else // Array ist nicht primitiv und nicht null
        {
            for (int i = 0; i < Array.getLength(currentElement); i++)
            {
                String returnValue = findPathToId(searchedDatas, hierarchyOfElementsAbove, Array.get(currentElement, i), idToLookFor);
                if (returnValue != null)
                {
                    return returnValue;
                }
            }
        }
        return null;
    }

    /**
     * Uses version 0 for the fromMap call.
     */
    public static void linkFields(Data object, Document document)
    {
        linkFields(object, document, 0);
    }

    public static void linkFields(Data object, Document document, int fileFormatVersion)
    {

        // replacing the links in the fields by the objects of the document

        if (object != null)
        {
            // toMap must return a NotOverwritableHashMap or this cast fails. putOverwrite replaces
            // each non-null field by its linked form, then the whole map is written back with
            // fromMap; toMap is called with version 0 while fromMap gets fileFormatVersion. Null
            // fields are left as they are.
            NotOverwritableHashMap<String, Object> data = (NotOverwritableHashMap) object.toMap(0);
            Set<String> fields = data.keySet();
            for (String field : fields)
            {
                Object obj = data.get(field);
                if (obj != null)
                {
                    try
                    {
                        data.putOverwrite(field, linkElement(obj, document, field));
                    } catch (Exception ex)
                    {
                        Logger.getLogger(Serializer.class.getName()).log(Level.SEVERE, "Exception during search for element of class '" + obj.getClass().getName() + "' for field '" + field + "' in class '" + object.getClass().getName() + "'.", ex);
                        throw ex;
                    }
                }
            }
            object.fromMap(data, fileFormatVersion);
        }
    }

    /**
     * Link placeholders are replaced by the document's object with that id, or
     * SerializationRuntimeException if there is none; a non-link Data must already be in the
     * document, else IllegalStateException. Collections and maps are rebuilt in place,
     * non-primitive arrays updated element by element, and other values returned unchanged, so the
     * caller gets the same container back.
     */
    private static Object linkElement(Object element, Document document, String fieldNameForExceptionString)
    {
        if (element == null)
        {
            return null;
        } else if (element instanceof Data)
        {
            Data serialData = (Data) element;
            String id = serialData.getId();

            if (serialData.isLink())
            {
                Data foundElement = document.getData(id);
                if (foundElement != null)
                {
                    return foundElement;
                } else
                {
                    throw new SerializationRuntimeException("Element could not be linked. Class: " + serialData.getClass().getName() + ", id:" + id + ", toString: " + serialData);
                }
            } else
            {
                if (!document.containsData(serialData))
                {
                    throw new IllegalStateException("Field in object points to an object which has not been added to the document! Object-class is: " + serialData.getClass().getName() + ", fieldname: " + fieldNameForExceptionString);
                }
                return serialData;
            }

        } else if (element instanceof Collection)
        {
            // Elements are copied out, the collection cleared and refilled, so it must be
            // modifiable; lists keep their order, and elements that resolve to the same object can
            // merge in a Set.
            LinkedList tempSet = new LinkedList((Collection) element);
            ((Collection) element).clear();
            for (Object o : tempSet)
            {
                ((Collection) element).add(linkElement(o, document, fieldNameForExceptionString));
            }
        } else if (element instanceof Map)
        {
            // The LinkedHashMap copy keeps the original iteration order while both keys and values
            // are resolved and put back.
            LinkedHashMap<Object, Object> tempMap = new LinkedHashMap((Map) element);
            ((Map) element).clear();
            for (Map.Entry entry : tempMap.entrySet())
            {
                ((Map) element).put(linkElement(entry.getKey(), document, fieldNameForExceptionString), linkElement(entry.getValue(), document, fieldNameForExceptionString));
            }
        } else if (!element.getClass().isArray() || (element.getClass().getComponentType().isPrimitive()))
        {
        } else // Array ist nicht primitiv und nicht null
        {
            for (int i = 0; i < Array.getLength(element); i++)
            {
                Array.set(element, i, linkElement(Array.get(element, i), document, fieldNameForExceptionString));
            }
        }
        return element;
    }

    public static void updateInDocument(Data obj, Document document)
    {
        updateInDocument(obj, document, 0);

    }

    /**
     * Copies the field map of obj onto the document's object with the same id through toMap and
     * fromMap; that object keeps its identity, so references to it stay valid. obj must be
     * resolved, not a link, and present in the document by id.
     */
    public static void updateInDocument(Data obj, Document document, int fileFormatVersion)
    {
        // nur Felder kopieren
        if (obj.isLink())
        {
            throw new IllegalStateException("Object cannot be an unresolved Link. Class: " + obj.getClass().getName() + ", Id:" + obj.getId() + ", Object: " + obj);
        }
        Data objectInDoc = document.getData(obj.getId());
        if (objectInDoc == null)
        {
            throw new IllegalStateException("No correspondance for object found in document. Class: " + obj.getClass().getName() + ", Id:" + obj.getId() + ", Object: " + obj);
        }
        HashMap<String, Object> fieldsOfObj = obj.toMap(fileFormatVersion);
        objectInDoc.fromMap(fieldsOfObj, fileFormatVersion);
    }

    public static void refreshInDocument(Data object, Document document)
    {
        refreshInDocument(object, document, 0);
    }

    /**
     * Checks presence by id, copies the fields, then re-links the document's object so
     * placeholders carried over from object are replaced by document instances.
     */
    public static void refreshInDocument(Data object, Document document, int fileFormatVersion)
    {
        if (document.getData(object.getId()) == null)
        {
            throw new IllegalStateException("Document must be added first do document. Please check if you forget your AddAction. Object-class: " + object.getClass().getName() + ", ID:" + object.getId());
        } else
        {
            updateInDocument(object, document, fileFormatVersion);
            Data objInDoc = document.getData(object.getId());
            // die Felder von objInDocument sind fälscherlicherweise Links. Diese werden wieder auf richtige Objekte gelinkt.
            linkFields(objInDoc, document, fileFormatVersion);
        }
    }

    /**
     * Boxes each element of any array, primitive or not, into a new LinkedList in index order;
     * returns null for a non-array.
     */
    public static List toList(Object array)
    {
        if (array.getClass().isArray())
        {
            LinkedList list = new LinkedList();
            int arrlength = Array.getLength(array);
            for (int i = 0; i < arrlength; ++i)
            {
                Object object = Array.get(array, i);
                list.add(object);
            }

            return list;
        } else
        {
            return null;
        }
    }

    /**
     * Appends the array elements in index order to coll and returns coll itself; a non-array
     * leaves coll unchanged.
     */
    public static Collection arrayToCollection(Object array, Collection coll)
    {
        if (array.getClass().isArray())
        {
            int arrlength = Array.getLength(array);
            for (int i = 0; i < arrlength; ++i)
            {
                Object object = Array.get(array, i);
                coll.add(object);
            }

            return coll;
        } else
        {
            return coll;
        }
    }

    /**
     * The element type comes from fieldClass when given, else from destArray. destArray is reused
     * only when its length equals srcArray's; otherwise a new array is allocated, so dest length 2
     * and src length 3 give a fresh length-3 array. A null srcArray returns null; a non-null
     * source with both fieldClass and destArray null throws.
     */
    public static <T> T copyArray(Object destArray, Object srcArray, Class<T> fieldClass)
    {
        Class<?> componentClass;
        if (fieldClass != null)
        {
            componentClass = fieldClass.getComponentType();
        } else if (destArray == null)
        {
            if (srcArray == null)
            {
                return null;
            } else
            {
                throw new SerializationRuntimeException("Serializer->convert Array Cant find Class");
            }
        } else
        {
            componentClass = destArray.getClass().getComponentType();
        }

        //aus irgendeinem Grund wurde kein Ziel geliefert -> daher aus der übergebenen srcArray das Ziel und den Klassentyp erstellen
        if (destArray == null || srcArray == null || Array.getLength(destArray) != Array.getLength(srcArray))
        {
            if (srcArray == null)
            {
                return null;
            } else
            {
                destArray = Array.newInstance(componentClass, Array.getLength(srcArray));
            }
        }

        for (int i = 0; i < Array.getLength(srcArray); ++i)
        {
            Array.set(destArray, i, Array.get(srcArray, i));
        }
        return (T) destArray;
    }

    /**
     * destArray supplies the component type; it is reused when its length equals the collection
     * size, otherwise a new array of that size is made. Elements are set in iteration order, and a
     * null destArray throws unless the collection is null too.
     */
    public static <T> T collectionToArray(T destArray, Collection<T> srcCollection)
    {
        if (destArray != null)
        {
            Class<?> componentClass = destArray.getClass().getComponentType();
            //aus irgendeinem Grund wurde kein Ziel geliefert -> daher aus der übergebenen srcArray das Ziel und den Klassentyp erstellen
            if (destArray == null || Array.getLength(destArray) != srcCollection.size())
            {
                if (srcCollection == null)
                {
                    return null;
                } else
                {
                    destArray = (T) Array.newInstance(componentClass, srcCollection.size());
                }
            }

            int i = 0;
            for (T o : srcCollection)
            {
                Array.set(destArray, i, o);
                ++i;
            }
            return destArray;
        } else if (srcCollection == null)
        {
            return null;
        } else
        {
            throw new SerializationRuntimeException("Serializer->convert Array Cant find Class");
        }
    }

    /**
     * Finds clazz by index in primitiveClasses and returns the entry at the same index of
     * boxedClasses, so int becomes Integer; String and Data map to themselves, and any other class
     * is returned as is.
     */
    public static Class boxedClass(Class clazz)
    {
        for (int i = 0; i < primitiveClasses.length; ++i)
        {
            if (primitiveClasses[i].equals(clazz))
            {
                return boxedClasses[i];
            }
        }
        return clazz;
    }

    /**
     * Checked by toObjectArray to tell primitive arrays from object arrays.
     */
    private static final Class<?>[] primitiveArrayClasses = new Class<?>[]
    {
        boolean[].class,
        byte[].class,
        char[].class,
        short[].class,
        int[].class,
        float[].class,
        double[].class,
        long[].class
    };

    /**
     * Same order as primitiveArrayClasses, one boxed array class per primitive one.
     */
    private static final Class<?>[] boxedArrayClasses = new Class<?>[]
    {
        Boolean[].class,
        Byte[].class,
        Character[].class,
        Short[].class,
        Integer[].class,
        Float[].class,
        Double[].class,
        Long[].class
    };

    /**
     * Index-aligned with primitiveClasses; boxedClass relies on both lists keeping the same order
     * and length.
     */
    private static final Class<?>[] boxedClasses = new Class<?>[]
    {
        Boolean.class,
        Byte.class,
        Character.class,
        Short.class,
        Integer.class,
        Float.class,
        Double.class,
        Long.class,
        String.class,
        Data.class
    };
    private static final Class<?>[] primitiveClasses = new Class<?>[]
    {
        Boolean.TYPE,
        Byte.TYPE,
        Character.TYPE,
        Short.TYPE,
        Integer.TYPE,
        Float.TYPE,
        Double.TYPE,
        Long.TYPE,
        String.class,
        Data.class
    };

    /**
     * Returns the single class shared by all non-null elements, or null. The first non-null
     * element fixes it; with getDataAsLinks any Data gives Data.class and later items need only be
     * Data, while without it a first Data element leaves no class and the next non-null element
     * returns null. [null, "a", "b"] gives String, ["a", 1] gives null, an empty collection gives
     * null. Enum classes are rejected.
     */
    public static Class commonElementClass(Collection coll, boolean getDataAsLinks)
    {
        boolean isFirst = true;

        boolean isLinkData = false;

        final Iterator collIterator = coll.iterator();
        Object item;
        Class found = null;
        while (collIterator.hasNext())
        {
            item = collIterator.next();
            if (isFirst)
            {
                if (item == null)
                {
                    continue; //begin looking with next item for type
                } else
                {
                    if (item instanceof Data)
                    {
                        if (getDataAsLinks)
                        {
                            found = Data.class;
                            isLinkData = true;
                        }
                    } else
                    {
                        found = item.getClass();
                    }

                    isFirst = false;
                }
                continue;
            } else
            {
                if (item == null)
                {
                    continue;
                } else
                {
                    if (found == null)
                    {
                        return null;
                    } else if (isLinkData)
                    {
                        if (item instanceof Data)
                        {
                            continue;
                        } else
                        {
                            return null;
                        }
                    } else if (!item.getClass().equals(found))
                    {
                        return null;
                    }
                }
            }
        }
        if (found != null && Enum.class.isAssignableFrom(found))
        {
            return null;
        }
        return found;
    }

    /**
     * Primitive arrays are copied into a new Object[] of boxed values; any other argument is cast
     * to Object[] and returned itself rather than copied.
     */
    public static Object[] toObjectArray(Object arr)
    {
        Object[] returnArr = null;
        Class<?> arrayClass = arr.getClass();

        for (Class<?> candidate : primitiveArrayClasses)
        {
            if (arrayClass.isAssignableFrom(candidate))
            {
                int arrlength = Array.getLength(arr);
                returnArr = new Object[arrlength];
                for (int i = 0; i < arrlength; ++i)
                {
                    returnArr[i] = Array.get(arr, i);
                }
                break;
            }
        }

        //array was of object type
        if (returnArr == null)
        {
            returnArr = (Object[]) arr;
        }
        return returnArr;
    }

}
