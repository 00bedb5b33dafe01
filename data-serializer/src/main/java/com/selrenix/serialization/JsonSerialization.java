/*
 * Converts object graphs into org.json values and rebuilds them again. serializeValue looks at the
 * runtime class and tries, in order, a registered converter, a Serializable object via getData, a
 * byte array, other arrays, collections, maps, enums and plain JSON values, and it writes short
 * class codes from TYPE_CODES under CLASS_KEY. deserialize reads the code back and takes the
 * matching branch, and a Data reference written in shallow mode comes back as a link that holds
 * only an id. A Document is stored as its root plus a flat tree of all its objects;
 * deserializeDocument adds the tree to the document and then resolveLinks swaps each link for the
 * document's element with that id. The helpers at the end convert between arrays, lists and
 * wrapper classes.
 */
package com.selrenix.serialization;

import com.google.common.base.Joiner;
import com.selrenix.serialization.converter.ByteConverter;
import com.selrenix.serialization.converter.CharacterConverter;
import com.selrenix.serialization.converters.ColorSerializer;
import com.selrenix.serialization.converter.DataArrayListConverter;
import com.selrenix.serialization.converter.DateConverter;
import com.selrenix.serialization.converter.DimensionConverter;
import com.selrenix.serialization.converter.DoubleConverter;
import com.selrenix.serialization.converter.FloatConverter;
import com.selrenix.serialization.converters.ImageSerializer;
import com.selrenix.serialization.converter.InsetsConverter;
import com.selrenix.serialization.converter.JSONHashMapConverter;
import com.selrenix.serialization.converter.JSONObjectConverter;
import com.selrenix.serialization.converter.LongConverter;
import com.selrenix.serialization.converter.PointConverter;
import com.selrenix.serialization.converter.RectangleConverter;
import com.selrenix.serialization.converter.JsonConverter;
import com.selrenix.serialization.converter.ShortConverter;
import com.selrenix.serialization.converter.TimeZoneConverter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public final class JsonSerialization {

	/**
	 * Reserved property names in the JSON. A Serializable's own data keys share one JSONObject
	 * with CLASS_KEY or LINK_KEY, so a data key equal to one of these replaces the bookkeeping
	 * entry.
	 */
	public static final String CLASS_KEY 		= "_c";
	/**
	 * Written only when every element of an array or collection has one class. Its presence tells
	 * deserialize to decode the list through createArray's compact element form instead of reading
	 * each element as a full object.
	 */
	public static final String COMPONENT_CLASS_KEY 		= "_comp_c";
	public static final String LIST_KEY			= "_list";
	public static final String ID_KEY			= "_id";
	/**
	 * Marks a Data object written only by its id. deserialize turns such an entry into an instance
	 * marked by setLink, and resolveLink later swaps it for the real element.
	 */
	public static final String LINK_KEY			= "_l";
	/**
	 * ROOT_KEY and TREE_KEY are the two entries of the document form built by serializeDocument
	 * and required by deserializeDocument.
	 */
	public static final String ROOT_KEY			= "_root";
	public static final String TREE_KEY			= "_tree";
	/**
	 * KEY_KEY holds an enum ordinal. VALUE_KEY holds the enum's name or the Base64 text of a byte
	 * array.
	 */
	public static final String KEY_KEY			= "_key";
	public static final String VALUE_KEY		= "_value";
	
	public static final String FILE_VERSION_KEY		= "_fileversion";
	

	
	/**
	 * Keyed by the exact runtime class name from getClass().getName(), so a subclass of a
	 * registered class does not match. In both directions this lookup wins over every other
	 * branch.
	 */
	private final static HashMap<String, JsonConverter> SERIALIZERS = new HashMap<String, JsonConverter>();
	/**
	 * Maps classes to the codes stored under CLASS_KEY and COMPONENT_CLASS_KEY and back again. The
	 * built-in codes are registered in the static block below.
	 */
	public final static ClassNameMapper TYPE_CODES = new ClassNameMapper();
	
	/**
	 * Used only by toObjectArray to tell primitive arrays apart from object arrays.
	 */
	private final static Class<?>[] PRIMITIVE_ARRAY_CLASSES = new Class[] { boolean[].class, byte[].class, char[].class,
			short[].class, int[].class, float[].class, double[].class, long[].class };

	private final static Class<?>[] WRAPPER_ARRAY_CLASSES = new Class[] { Boolean[].class, Byte[].class, Character[].class,
			Short[].class, Integer[].class, Float[].class, Double[].class, Long[].class };

	/**
	 * Parallel to PRIMITIVE_CLASSES, so entry i here is the wrapper for entry i there. The
	 * trailing String and Data entries make those two classes map to themselves.
	 */
	private final static Class<?>[] WRAPPER_CLASSES = new Class[] { Boolean.class, Byte.class, Character.class,
			Short.class, Integer.class, Float.class, Double.class, Long.class, String.class, Data.class };

	private final static Class<?>[] PRIMITIVE_CLASSES = new Class[] { boolean.class, byte.class, char.class,
			short.class, int.class, float.class, double.class, long.class, String.class, Data.class };
	

	static {
		// Converters come first in serializeValue and deserialize, so the types registered here
		// never reach the generic array, collection or Serializable branches.
		SERIALIZERS.put(BufferedImage.class.getName(), new ImageSerializer());
		SERIALIZERS.put(Color.class.getName(), new ColorSerializer());
		SERIALIZERS.put(TimeZone.class.getName(), new TimeZoneConverter());
		// Lookup uses the exact runtime class name, so the concrete zone class is registered next
		// to TimeZone itself and zone instances of that class still reach the converter.
		SERIALIZERS.put("sun.util.calendar.ZoneInfo", new TimeZoneConverter());
		SERIALIZERS.put(Rectangle.class.getName(), new RectangleConverter());
		SERIALIZERS.put(Insets.class.getName(), new InsetsConverter());
		// Integer, Boolean and String have no converter here. serializeValue writes them as raw
		// JSON values, and deserialize returns them unchanged.
		SERIALIZERS.put(Float.class.getName(), new FloatConverter());
		SERIALIZERS.put(Double.class.getName(), new DoubleConverter());
		SERIALIZERS.put(Byte.class.getName(), new ByteConverter());
		SERIALIZERS.put(Long.class.getName(), new LongConverter());
		SERIALIZERS.put(Character.class.getName(), new CharacterConverter());
		SERIALIZERS.put(Short.class.getName(), new ShortConverter());
		SERIALIZERS.put(JSONObject.class.getName(), new JSONObjectConverter());
		SERIALIZERS.put(JSONHashMap.class.getName(), new JSONHashMapConverter());
		SERIALIZERS.put(Point.class.getName(), new PointConverter());
		SERIALIZERS.put(Dimension.class.getName(), new DimensionConverter());
		SERIALIZERS.put(DataArrayList.class.getName(), new DataArrayListConverter());
		SERIALIZERS.put(Date.class.getName(), new DateConverter());
		

		
		// Wrapper and primitive classes get separate codes. The primitive codes appear as
		// COMPONENT_CLASS_KEY for primitive arrays, and deserialize maps them back to wrappers
		// through toWrapperClass before decoding.
		TYPE_CODES.register(Long.class, "Lo");
		TYPE_CODES.register(long.class, "lo");
		TYPE_CODES.register(Double.class, "Du");
		TYPE_CODES.register(double.class, "du");
		TYPE_CODES.register(Float.class, "Fl");
		TYPE_CODES.register(float.class, "fl");
		TYPE_CODES.register(Short.class, "Sh");
		TYPE_CODES.register(short.class, "sh");
		TYPE_CODES.register(Byte.class, "By");
		TYPE_CODES.register(byte.class, "by");
		TYPE_CODES.register(Integer.class, "In");
		TYPE_CODES.register(int.class, "in");
		TYPE_CODES.register(Character.class, "Ch");
		TYPE_CODES.register(char.class, "ch");
		TYPE_CODES.register(Boolean.class, "Bo");
		TYPE_CODES.register(boolean.class, "bo");
		TYPE_CODES.register(String.class, "St");
		TYPE_CODES.register(Date.class, "date");
		TYPE_CODES.register(ArrayList.class, "AL");
		TYPE_CODES.register(HashMap.class, "HM");
		TYPE_CODES.register(HashSet.class, "HS");
		TYPE_CODES.register(Color.class, "col");
		TYPE_CODES.register(Data.class, "DA");
	}
	
	/**
	 * Adds or replaces the converter for the class's exact name. If the class does not implement
	 * the checked marker interface, it logs a severe message but still registers the converter. No
	 * TYPE_CODES entry is added here.
	 */
	public static void register(@SuppressWarnings("rawtypes") Class _class, JsonConverter serializer){
		if(!DontObfuscate.class.isAssignableFrom(_class)){
			Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, "Really adding class "+_class.getName()+" that will be obfuscated? Maybe you missed to implement the DontObfuscate-Interface?");
		}
		SERIALIZERS.put(_class.getName(), serializer);
	}
	
	private JsonSerialization(){}; // pure static
	
	/**
	 * Uses file version 0. For a deep Document this produces the root and tree form.
	 */
	public static Object serialize(Object object, boolean deep){
		return serialize(object, deep, 0);
	}
	
	/**
	 * Passes deep=true, first=true, withClass=true and withComponentClass=false, so arrays and
	 * collections always take the mixed path and every element carries its own class code. A
	 * JSONException is printed and null is returned.
	 */
	public static Object serialize(Object object){
		try {
			return serializeValue(object, true, true, 0, false, false);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Only a Document with deep=true goes to serializeDocument. Every other value, including a
	 * shallow Document, goes through serializeValue with class and component-class information.
	 */
	public static Object serialize(Object object, boolean deep, int file_version){
		try {
			if(object instanceof Document){
				if(deep){
					return serializeDocument((Document) object, file_version); 
				} else {
					return serializeValue(object, deep, true, file_version, true, true);
				}
			} else {
				return serializeValue(object, deep, true, file_version, true, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * deep=false writes nested Data as links. first=true writes the top-level object in full even
	 * when shallow. withClass adds CLASS_KEY, and withComponentClass allows the compact form for
	 * lists whose elements share one class. The result is JSONObject.NULL, a JSONObject, or a raw
	 * String, Integer, Boolean or JSONArray.
	 */
	public static Object serializeValue(Object object, boolean deep, boolean first, int file_version, boolean withClass, boolean withComponentClass) throws JSONException {
		// Both kinds of null become JSONObject.NULL, which deserialize turns back into null.
		if(object == null || object == JSONObject.NULL){
			return JSONObject.NULL;
		} else {
			String className = object.getClass().getName();
			
			// The converter's JSONObject gets CLASS_KEY added to it. A plain JSONObject gets no
			// class key, so on reading deserialize falls back to the JSONObject class name.
			if(SERIALIZERS.containsKey(className)){
				JSONObject jsonObject = SERIALIZERS.get(className).getJSON(object);
				if(withClass && !object.getClass().equals(JSONObject.class)){
					jsonObject.put(CLASS_KEY, TYPE_CODES.nameOf(object.getClass()));
				}
				return jsonObject;
			} else if(object instanceof Serializable){
				Serializable serializable = (Serializable)object;
				
				JSONObject json = new JSONObject();
				if(withClass){
					json.put(CLASS_KEY, TYPE_CODES.nameOf(serializable.getClass()));
				}
				
				// In shallow mode only nested objects are written as links. Example: a Data field
				// holding an object with id x becomes {"_c": code, "_l": "x"}. A nested
				// Serializable that is not Data cannot be a link, so it throws.
				if(!deep && !first){
					if(object instanceof Data){
						json.put(LINK_KEY, ((Data)object).getId());
					} else {
						throw new IllegalArgumentException("Object cannot be serialized as a link, " +
								"because it is not a subclass of " + Data.class.getName() +
								". Object class is: " + object.getClass().getName());
					}
				} else {
					// Each value is serialized with first=false. With deep=false every nested Data
					// value therefore becomes a link, while non-Data values are written in full.
					HashMap<String, Object> data = serializable.getData(file_version);

					for (String key : data.keySet()) {
						try{
							json.put(key,
									serializeValue(data.get(key), deep, false, file_version, withClass, withComponentClass));
						}catch(StackOverflowError err){
							Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, "StackOverflowError dee\u00fcp "+deep+" first "+first);
							Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, "StackOverflowError in "+key+" : "+data.get(key));
							Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, "StackOverflowError in "+object.getClass()+" : "+object);
							throw(err);
						}
					}
				}
				return json;
			} else {

				// Handled before the generic array branch: the bytes become one Base64 string
				// under VALUE_KEY. The class code is written even when withClass is false, because
				// deserialize needs it to reach its byte-array branch.
				if(object.getClass() == byte[].class){
					//special handling for array of byte
					JSONObject json = new JSONObject();
					json.put(CLASS_KEY, TYPE_CODES.nameOf(object.getClass()));
					json.put(VALUE_KEY, Base64Codec.encode((byte[])object));
					return json;
					
				}
				
				// An array counts as mixed unless its elements share one class. Primitive
				// components always share one class. Enum components always stay mixed. Object
				// arrays are scanned by getCommonClass, and in deep mode a common Data class is
				// rejected so each element is written in full. Example: an Integer[] {1, 2} gets
				// the Integer code and the list [1, 2].
				if (object.getClass().isArray()) {
					Class componentClass = object.getClass().getComponentType();
					boolean mixed = true;
					if(withComponentClass){
						if (!Enum.class.isAssignableFrom(componentClass)) {
							if (componentClass.isPrimitive()) {
								mixed = false;
							} else {
								Collection collection = addArrayElements(object, new ArrayList());
								Class commonClass = getCommonClass(collection, !deep);
								
								if (commonClass != null && (!deep || !Data.class.isAssignableFrom(commonClass))) {
									componentClass = commonClass;
									mixed = false;
								}
							}
						}
					}
					// toWrapperClass turns, for example, int into Integer, because the elements
					// from toList are boxed and serializeCollection picks its encoding by wrapper
					// class.
					JSONArray jsonArray = serializeCollection(toList(object), toWrapperClass(componentClass), deep, file_version, mixed, withComponentClass);

					JSONObject json = new JSONObject();
					if(withClass){
						json.put(CLASS_KEY, TYPE_CODES.nameOf(object.getClass()));
					}
					if (!mixed) {
						json.put(COMPONENT_CLASS_KEY, TYPE_CODES.nameOf(componentClass));
					}
					json.put(LIST_KEY, jsonArray);
					return json;
				}

				// A common class is looked for only when withComponentClass is set. In shallow
				// mode a collection whose elements are all Data gets the common class Data, and
				// its elements are written as bare id strings.
				if (object instanceof Collection) {
					//check if same class for all elements
					JSONArray jsonArray;
					
					Collection collection = (Collection)object;
					JSONObject json = new JSONObject();

					Class commonClass = null;
					if (withComponentClass){
						commonClass = getCommonClass(collection, !deep);
					}
					if (commonClass != null) {
						jsonArray = serializeCollection(collection, commonClass, deep, file_version, false, withComponentClass);
						json.put(COMPONENT_CLASS_KEY, TYPE_CODES.nameOf(commonClass));
					} else {
						jsonArray = serializeCollection(collection, commonClass, deep, file_version, true, withComponentClass);
					}
					if(withClass){
						json.put(CLASS_KEY, TYPE_CODES.nameOf(collection.getClass()));
					}
					json.put(LIST_KEY, jsonArray);
					
					return json;

				} else if (object instanceof Map) {
					JSONArray jsonArray = new JSONArray();
					Map map = (Map)object;
					for (Object key : map.keySet()) {
						jsonArray.put(serializeValue(key, deep, false, file_version, withClass, withComponentClass));
						jsonArray.put(serializeValue(map.get(key), deep, false, file_version, withClass, withComponentClass));
					}
					JSONObject json = new JSONObject();
					if(withClass){
						json.put(CLASS_KEY, TYPE_CODES.nameOf(map.getClass()));
					}
					json.put(LIST_KEY, jsonArray);
					
					return json;

				} else if(object instanceof Enum){
					JSONObject json = new JSONObject();
					if(withClass){
						json.put(CLASS_KEY, TYPE_CODES.nameOf(object.getClass()));
					}
					json.put(KEY_KEY, ((Enum)object).ordinal());
					json.put(VALUE_KEY, ((Enum)object).name());
					return json;
					
				} else if (object.getClass() == String.class || object.getClass() == Integer.class || object.getClass() == Boolean.class) {
					return object;
				} else if (object.getClass() == JSONArray.class) {
					return object;
				}
				
				// Reached for any unregistered class that is not Serializable, an array, a
				// collection, a map, an enum or a JSON value, for example a plain Object.
				throw new IllegalArgumentException("Data could not be serialized. Class '" + object.getClass().getName() + "' not supported.");
			}
		}
	}
	
	/**
	 * In mixed mode every element is written in full with its own class code. Otherwise each
	 * non-null element must have exactly componentClass, except Data elements, and it gets a
	 * compact encoding that createArray reverses. Non-mixed nested elements are written without
	 * CLASS_KEY because mixed is passed as withClass.
	 */
	public static JSONArray serializeCollection(final Collection collection, final Class componentClass, final boolean deep, final int file_version, boolean mixed, boolean withComponentType) throws JSONException {
		boolean links = !deep;
		JSONArray jsonArray = new JSONArray();

		for (Object object : collection) {

			if(!mixed){
				if (object != null && !object.getClass().equals(componentClass) && !(object instanceof Data)) {
					throw new UnsupportedOperationException("Class must be equal to " + componentClass.getName() + " but was " + object.getClass().getName());
				}

				if (object == null) {
					jsonArray.put(object);
				} else if (componentClass.equals(Boolean.class) || componentClass.equals(String.class) || componentClass.equals(Integer.class) || componentClass.equals(Long.class)) {
					jsonArray.put(object);
				} else if (componentClass.equals(Byte.class)) {
					jsonArray.put("" + object);
				} else if (componentClass.equals(Character.class)) {
					jsonArray.put("" + ((Character) object).charValue());
				} else if (componentClass.equals(Double.class)) {
					// Floating values are stored as their raw bit patterns, which keeps them exact
					// and also keeps NaN. Example: 1.5 becomes 4609434218613702656, and 1.5f
					// becomes 1069547520.
					jsonArray.put(Double.doubleToLongBits(((Double) object).doubleValue()));
				} else if (componentClass.equals(Float.class)) {
					jsonArray.put(Float.floatToIntBits(((Float) object).floatValue()));
				} else if (componentClass.equals(Short.class)) {
					jsonArray.put("" + object);
				} else if (Data.class.isAssignableFrom(componentClass)) {
					// In shallow mode only the id string is stored. createArray rebuilds it as a
					// link object for resolveLinks to replace.
					if (links) {
						jsonArray.put(((Data) object).getId());
					} else {
						jsonArray.put(serializeValue(object, deep, false, file_version, mixed, withComponentType));
					}
	
				} else {
					try{
						jsonArray.put(serializeValue(object, deep, false, file_version, mixed, withComponentType));
					}catch(JSONException e){
						Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, null, e);
						throw e;
					}
					
				}
			} else {
				jsonArray.put(serializeValue(object, deep, false, file_version, mixed, withComponentType));
			}
		}
		return jsonArray;
	}

	/**
	 * Reverses serializeCollection's compact encodings. componentClass sets the array type, which
	 * may be primitive, while wrapperClass chooses how each entry is decoded. Array.set unboxes
	 * the values into primitive arrays. An empty list returns the empty array at once.
	 */
	public static Object createArray(JSONArray jsonArray, Class componentClass, Class wrapperClass) throws JSONException {
		if (wrapperClass == null) {
			System.out.print("null");
		}
		Object array = Array.newInstance(componentClass, jsonArray.length());
		if (jsonArray.length() == 0) {
			return array;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			if (jsonArray.isNull(i)) {
				Array.set(array, i, null);
			} else if (wrapperClass.equals(Boolean.class) || wrapperClass.equals(String.class) || wrapperClass.equals(Integer.class)) {
				Array.set(array, i, jsonArray.get(i));
			} else if (wrapperClass.equals(Long.class)) {
				Array.set(array, i, jsonArray.getLong(i));
			} else if (wrapperClass.equals(Byte.class)) {
				Array.set(array, i, Byte.parseByte(jsonArray.getString(i)));
			} else if (wrapperClass.equals(Character.class)) {
				Array.set(array, i, new Character(jsonArray.getString(i).charAt(0)));
			} else if (wrapperClass.equals(Double.class)) {
				Array.set(array, i, Double.longBitsToDouble(jsonArray.getLong(i)));
			} else if (wrapperClass.equals(Float.class)) {
				Array.set(array, i, Float.intBitsToFloat(jsonArray.getInt(i)));
			} else if (wrapperClass.equals(Short.class)) {
				Array.set(array, i, Short.parseShort(jsonArray.getString(i)));
			} else if (Data.class.isAssignableFrom(wrapperClass)) {
				// elements are stored as links and resolved later
				try {
					// Each entry gets a new instance of the element class, created through its
					// no-argument constructor and marked as a link with the stored id. The
					// reference stays unresolved until resolveLinks runs.
					Array.set(array, i, ((Data) wrapperClass.newInstance()).setLink(jsonArray.getString(i)));
				} catch (Exception e) {
					throw new SerializationException(e);
				}
			} else {
				if (wrapperClass.isPrimitive()) {
					throw new UnsupportedOperationException("Unbekannter DatenTyp in getArrayFromJSONArrayForClass" + wrapperClass.getClass().getName());
				}
				// Compact elements were written without CLASS_KEY, so the element class name is
				// passed as the type code to use.
				Array.set(array, i, deserialize(jsonArray.get(i), wrapperClass.getName()));
			}
		}
		return array;
	}

	/**
	 * The short overloads default to file version 0 and to no forced type code.
	 */
	public static Object deserialize(Object object) {
		return deserialize(object, 0);
	}

	public static Object deserialize(Object object, String typeCode) {
		return deserialize(object, 0, typeCode);
	}
	
	public static Object deserialize(Object object, int file_version){
		return deserialize(object, file_version, null);
	}

	/**
	 * A Java null throws, while JSONObject.NULL gives null. A JSONArray, String, Integer, Long or
	 * Boolean is returned unchanged, and any other plain value, such as a Double, throws
	 * SerializationException. JSONObjects are rebuilt according to their class code.
	 */
	public static Object deserialize(Object object, int file_version, String typeCode) {
		if (object == null) {
			throw new NullPointerException();
		} else if (object == JSONObject.NULL) {
			return null;
		} else if (object.getClass() == JSONObject.class) {
			try {
				JSONObject json = (JSONObject) object;
				String typeCodeToUse;
				if(json.has(CLASS_KEY)){
					typeCodeToUse = json.getString(CLASS_KEY);
				}else{
					typeCodeToUse = JSONObject.class.getName();
				}
				
				// A type code passed by the caller overrides the stored one. createArray relies on
				// this for elements written without CLASS_KEY.
				if(typeCode != null){
					typeCodeToUse = typeCode;
				}
				
				@SuppressWarnings("unchecked")
				Class<?> _class = TYPE_CODES.classOf(typeCodeToUse);
				
				
				String className = _class.getName();
				
				// Converters win here just as in serializeValue, so the registered types are
				// always read by the same converter that wrote them.
				if(SERIALIZERS.containsKey(className)){
					return SERIALIZERS.get(className).getObject(json);
				}

				if (_class == byte[].class) {
					//special handling for bytearray
					return Base64Codec.decode(json.getString(VALUE_KEY));
				}

				// The collection is created through its no-argument constructor. A compact list is
				// decoded into a temporary array by createArray and then copied in. Otherwise each
				// element is rebuilt from its own class code.
				if (Collection.class.isAssignableFrom(_class)) {
					Collection collection = (Collection) _class.newInstance();
					JSONArray jsonArray = json.getJSONArray(LIST_KEY);
					if (json.has(COMPONENT_CLASS_KEY)) {
						Class componentClass = TYPE_CODES.classOf(json.getString(COMPONENT_CLASS_KEY));
						Object array = createArray(jsonArray, componentClass, toWrapperClass(componentClass));
						return addArrayElements(array, collection);
					} else {
						for (int i = 0; i < jsonArray.length(); i++) {
							collection.add(deserialize(jsonArray.get(i), file_version));
						}
					}
					return collection;

				} else if (_class.isArray()) {
					JSONArray jsonArray = json.getJSONArray(LIST_KEY);
					Class componentClass = _class.getComponentType();
					if (json.has(COMPONENT_CLASS_KEY)) {
						return createArray(jsonArray, componentClass, toWrapperClass(TYPE_CODES.classOf(json.getString(COMPONENT_CLASS_KEY))));
					} else {
						Object array = Array.newInstance(componentClass, jsonArray.length());
						for (int i = 0; i < jsonArray.length(); i++) {
							Array.set(array, i, deserialize(jsonArray.get(i), file_version));
						}
						return array;
					}

				} else if (Map.class.isAssignableFrom(_class)) {
					// Keys and values are read in pairs, so the list length is expected to be
					// even.
					Map map = (Map) _class.newInstance();
					JSONArray jsonArray = json.getJSONArray(LIST_KEY);
					for (int i = 0; i < jsonArray.length(); i += 2) {
						
						Object key = jsonArray.get(i);
						Object value = jsonArray.get(i + 1);
						
						map.put(deserialize(key, file_version), deserialize(value, file_version));
					}
					return map;

				} else if(Enum.class.isAssignableFrom(_class)) {
					int id = json.getInt(KEY_KEY);
					String name = json.getString(VALUE_KEY);
					
					for (Object enumConstant : _class.getEnumConstants()) {
						Enum enumToGet = (Enum) enumConstant;
						
						if(enumToGet.name().equals(name)){
							if(enumToGet.ordinal() != id){
								Logger.getLogger(JsonSerialization.class.getName()).warning("Enum '"+_class.getName()+"' differs enum const name '"+enumToGet.name()+"' and ordinal. Converting now by name!");
							}
							return enumToGet;
						}
					}
					throw new IllegalStateException("enum name not found '"+name+"', class: " + _class.getName());
					

				} else if(Serializable.class.isAssignableFrom(_class)) {
					// The class needs a no-argument constructor. A LINK_KEY entry produces a bare
					// link, and the cast assumes the class is Data.
					Serializable serializable = (Serializable) _class.newInstance();
					
					// check for links
					if(json.has(LINK_KEY)){
						Data data = (Data)serializable;
						data.setLink(json.getString(LINK_KEY));
						return data;
					}
					
					HashMap<String, Object> data = new NotOverwritableHashMap<String, Object>();
					
					// All keys are copied into the map, including CLASS_KEY, whose code string is
					// also passed to setData.
					@SuppressWarnings("unchecked")
					Iterator<String> iterator = json.keys();
					while(iterator.hasNext()){
						String key = iterator.next();
						
						Object value = json.get(key);
						
						data.put(key, deserialize(value, file_version));
					}
	
					serializable.setData(data, file_version);
					
					return serializable;
					
				} else {
					throw new IllegalStateException("class must be instance of " + Serializable.class.getName() + ", class: " + _class.getName());
				}
				
			} catch (InstantiationException e) {
				throw new SerializationException(e);
			} catch (IllegalAccessException e) {
				throw new SerializationException(e);
			} catch (ClassNotFoundException e) {
				throw new SerializationException(e);
			} catch (Throwable e){
				throw new SerializationException(e);
			}
		} else if (object.getClass() == JSONArray.class) {
			return object;
		} else if (object.getClass() == String.class || object.getClass() == Integer.class || object.getClass() == Long.class || object.getClass() == Boolean.class) {
			return object;
		}

		throw new SerializationException("Only support primitive or JSONObjects to unserialize. Object was: " + object.getClass().getName());
	}

	/**
	 * The object is written shallow with first=true, so its own fields are copied, while nested
	 * Data come back as unresolved link objects. A nested Serializable that is not Data throws
	 * IllegalArgumentException. null is returned only on JSONException.
	 */
	public static <T extends Serializable> T duplicate(T object) {
		if (object == null) {
			throw new IllegalArgumentException("Cannot duplicate NULL.");
		}
		try {
			return (T) deserialize((JSONObject) serializeValue(object, false, true, 0, true, false), 0);
		} catch (JSONException e) {
			Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Makes a full round trip through the root and tree form, so the copy's links are resolved
	 * against the new document.
	 */
	public static <T extends Document> T duplicate(T document) {
		if (document == null) {
			throw new IllegalArgumentException("Cannot duplicate NULL.");
		}
		return (T) deserializeDocument(serializeDocument(document));
	}

	private static JSONObject serializeDocument(Document document) {
		return serializeDocument(document, 0);
	}
	
	/**
	 * The root and each object from getAllObjects are written shallow. Each object therefore
	 * appears once in the tree with its own fields, and every cross-reference is stored as an id.
	 */
	private static JSONObject serializeDocument(Document document, int file_version) {
		try {
			JSONObject json = new JSONObject();
			json.put(ROOT_KEY, serialize(document, false, file_version));
			JSONArray tree = new JSONArray();
			for (Iterator<Map.Entry<String, Data>> iterator = document.getAllObjects().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Data> entry = iterator.next();
				tree.put(serialize(entry.getValue(), false, file_version));
			}
			json.put(TREE_KEY, tree);
			return json;
		} catch (JSONException e) {
			throw new SerializationException(e);
		}

	}

	public static Document deserializeDocument(JSONObject json) {
		return deserializeDocument(json, 0);
	}
	
	/**
	 * The order is required: the root and all tree objects are deserialized with their links still
	 * open, then added to the document, and only then resolved. getElementById can only find
	 * elements that have already been added.
	 */
	public static Document deserializeDocument(JSONObject json, int file_version) {
		try {
			if (!json.has(ROOT_KEY)) {
				throw new IllegalArgumentException("jsonObject to unserialize does not contain _root field.");
			} else if (!json.has(TREE_KEY)) {
				throw new IllegalArgumentException("jsonObject to unserialize does not contain _tree field.");
			}

			Document document = (Document) deserialize(json.getJSONObject(ROOT_KEY), file_version);

			JSONArray tree = json.getJSONArray(TREE_KEY);

			if (document == null) {
				throw new SerializationException("Root element with not found.");
			}
			

			List<Data> deserializedData = new LinkedList<Data>();
			for (int i = 0; i < tree.length(); i++) {
				Data data = (Data) deserialize(tree.get(i), file_version);
				deserializedData.add(data);
			}
			// Must come before resolveLinks, or every link lookup would fail with
			// SerializationException.
			document.addAll(deserializedData);
			
			// Resolve links in root object
			resolveLinks(document, document, file_version);
			
			// Resolve links in other objects
			for (Data data : deserializedData) {
				resolveLinks(data, document, file_version);
			}
			
			
			return document;

		} catch (JSONException e) {
			throw new SerializationException(e);
		}

	}
	
	public static Collection<Data> collectData(Data object) {
		return collectData(object, 0);
	}
	
	/**
	 * Returns every Data object reachable from the argument, keyed by id. Documents are walked
	 * through but never collected.
	 */
	public static Collection<Data> collectData(Data object, int file_version) {
		return collectData(new HashMap<String, Data>(), object, file_version).values();
	}

	private static HashMap<String, Data> collectData(HashMap<String, Data> map, Object object, int file_version) {
		if (object == null) {
			return map;
		} else if (object instanceof Data) {
			Data data = (Data)object;
			if(!(object instanceof Document)){
				// documents themselves are never collected
				if (map.containsKey(data.getId())) {
					return map;
				} else {
					map.put(data.getId(), data);
				}
			}
			return collectData(map, data.getData(file_version).values(), file_version);
		} else if (object instanceof Collection) {
			for (Object element : (Collection) object) {
				collectData(map, element, file_version);
			}
		} else if (object instanceof Map) {
			Map _map = (Map) object;
			for (Object key : _map.keySet()) {
				collectData(map, key, file_version);
				collectData(map, _map.get(key), file_version);
			}
		} else if (object.getClass().isArray() && !object.getClass().getComponentType().isPrimitive()) {
			for (int i = 0; i < Array.getLength(object); i++) {
				collectData(map, Array.get(object, i), file_version);
			}
		}
		return map;
	}

	/**
	 * Depth-first search for the Data whose id equals the given id, ignoring case. It returns the
	 * field names from the start object joined by dots, or null. Each key is pushed before
	 * descending and popped after a miss. Collections, maps and arrays add no segment, so a match
	 * inside a list field named items gives "items". A match on the start object gives "".
	 */
	public static String findPath(final Set<Data> set, final List<String> path, final Object object, final String id) {
		if (object == null) {
			return null;
		} else if (object instanceof Data) {
			// The visited set stops cycles and repeated visits.
			if (set.contains(object)) {
				return null;
			}
			set.add((Data) object);
			if (((Data) object).getId().equalsIgnoreCase(id)) {
				return Joiner.on(".").join(path);
			}
			HashMap<String, Object> data = ((Data) object).getData(0);
			for (String key : data.keySet()) {
				Object value = data.get(key);
				if (value == null) {
					continue;
				}
				path.add(key);
				String pathResult = findPath(set, path, value, id);
				if (pathResult != null) {
					return pathResult;
				}
				path.remove(path.size() - 1);
			}
		} else if (object instanceof Collection) {
			for (Object element : (Collection) object) {
				String pathResult = findPath(set, path, element, id);
				if (pathResult != null) {
					return pathResult;
				}
			}
		} else if (object instanceof Map) {
			Map _map = (Map) object;
			for (Object key : _map.keySet()) {
				String pathResult = findPath(set, path, key, id);
				if (pathResult != null) {
					return pathResult;
				}
				pathResult = findPath(set, path, _map.get(key), id);
				if (pathResult != null) {
					return pathResult;
				}
			}
		} else if (object.getClass().isArray() && !object.getClass().getComponentType().isPrimitive()) {
			for (int i = 0; i < Array.getLength(object); i++) {
				String pathResult = findPath(set, path, Array.get(object, i), id);
				if (pathResult != null) {
					return pathResult;
				}
			}
		}
		return null;
	}

	public static void resolveLinks(Data d, Document document) {
		resolveLinks(d, document, 0);
	}
	
	/**
	 * The cast requires getData to return a NotOverwritableHashMap. Each non-null field is
	 * replaced by its resolved value through putOverwrite, and the map is then handed back via
	 * setData. A failure is logged with the field and class names and rethrown.
	 */
	public static void resolveLinks(Data d, Document document, int file_version) {
		if(d != null){
			
			NotOverwritableHashMap<String, Object> data = (NotOverwritableHashMap<String, Object>)d.getData(0);
			
			for (String key : data.keySet()) {
				Object object = data.get(key);
				if (object == null) {
					// nada
				} else {
					
					try{
						data.putOverwrite(key, resolveLink(object, document, key));
					}catch(Exception e){
						Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, "Exception during search for element of class '"+object.getClass().getName()+"' for field '"+key+"' in class '"+d.getClass().getName()+"'.", e);
						throw e;
					}
				}
			}
			
			d.setData(data, file_version);
		}
		
	}
	
	/**
	 * Works like resolveLinks, but a link whose id is missing (SerializationException) sets the
	 * field to null and adds d to brokenLinks. Any other exception is only logged, and the
	 * remaining fields are still processed.
	 */
	public static void repairLinks(Data d, Document document, HashSet<Data> brokenLinks, int version) {
		if(d != null){
			
			NotOverwritableHashMap<String, Object> data = (NotOverwritableHashMap<String, Object>)d.getData(0);
			
			for (String key : data.keySet()) {
				Object object = data.get(key);
				if (object == null) {
				} else {
					try{
						data.putOverwrite(key, resolveLink(object, document, key));
					}catch(Exception e){
						if(e instanceof SerializationException){
							data.putOverwrite(key, null);
							brokenLinks.add(d);
						}
						Logger.getLogger(JsonSerialization.class.getName()).log(Level.SEVERE, "Repair Data during search for element of class '"+object.getClass().getName()+"' for field '"+key+"' in class '"+d.getClass().getName()+"'.", e);
					}
				}
			}
			
			d.setData(data, version);
		}
		
	}
	
	/**
	 * A link is swapped for the document element with the same id and throws if there is none. A
	 * non-link Data must already be in the document. Collections and maps are copied, cleared and
	 * refilled in place, so the same container instance stays in the field. Object arrays are
	 * updated element by element, and other values pass through unchanged.
	 */
	private static Object resolveLink(Object object, Document document, String key) {
		if (object == null) {
			return null;
		} else if (object instanceof Data) {
			Data data = (Data)object;
			String id = data.getId();
			if (data.isLink()) {
				data = document.getElementById(id);
				if (data == null) {
					throw new SerializationException("Element could not be linked. Class: " + object.getClass().getName() + ", id:"
							+ id + ", toString: " + object);
				}
				return data;
			} else {
				if(!document.contains(data)){
					throw new IllegalStateException("Field in object points to an object which has not been added to the document! Object-class is: "+object.getClass().getName()+", fieldname: "+key);
				}
			}
			return data;
		} else if (object instanceof Collection) {
			LinkedList<Object> copy = new LinkedList<Object>((Collection<?>) object);
			((Collection) object).clear();
			for (Object o : copy) {
				((Collection) object).add(resolveLink(o, document, key));
			}
		} else if (object instanceof Map) {
			// LinkedHashMap keeps the original iteration order while the map is refilled.
			LinkedHashMap<Object, Object> copy = new LinkedHashMap<Object, Object>((Map) object);
			((Map) object).clear();
			for (Map.Entry<Object, Object> entry : copy.entrySet()) {
				((Map) object).put(resolveLink(entry.getKey(), document, key), resolveLink(entry.getValue(), document, key));
			}
		} else if (object.getClass().isArray() && !object.getClass().getComponentType().isPrimitive()) {
			for (int i = 0; i < Array.getLength(object); i++) {
				Array.set(object, i, resolveLink(Array.get(object, i), document, key));
			}
		}
		return object;
	}

	public static void setElementData(Data data, Document document) {
		setElementData(data, document, 0);
	}
	
	/**
	 * Copies the data map of a detached, non-link object into the document element that has the
	 * same id. It throws if the object is a link or if no such element exists.
	 */
	public static void setElementData(Data data, Document document, int file_version) {

		if (data.isLink()) {
			throw new IllegalStateException("Object cannot be an unresolved Link. Class: " + data.getClass().getName() + ", Id:" + data.getId() + ", Object: "
					+ data);
		}

		Data element = document.getElementById(data.getId());

		if (element == null) {
			throw new IllegalStateException("No correspondance for object found in document. Class: " + data.getClass().getName() + ", Id:" + data.getId()
					+ ", Object: " + data);
		}

		element.setData(data.getData(file_version), file_version);
	}

	public static void restoreData(Data data, Document document) {
		restoreData(data, document, 0);
	}
	
	/**
	 * The element must already be in the document. Its data is overwritten and its links are then
	 * resolved, so references in the restored data point to the document's own objects.
	 */
	public static void restoreData(Data data, Document document, int file_version) {

		if (document.getElementById(data.getId()) == null) {
			throw new IllegalStateException("Document must be added first do document. Please check if you forget your AddAction. Object-class: " + data.getClass().getName() + ", ID:" + data.getId());
		}
		setElementData(data, document, file_version);
		resolveLinks(document.getElementById(data.getId()), document, file_version);
	}

	/**
	 * Returns the boxed elements in index order, or null for a non-array.
	 */
	public static List toList(Object array) {
		if (array.getClass().isArray()) {
			List list = new LinkedList();
			int l = Array.getLength(array);
			for (int i = 0; i < l; i++) {
				Object o = Array.get(array, i);
				list.add(o);
			}
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Appends the boxed array elements to the given collection and returns that same collection. A
	 * non-array leaves it unchanged.
	 */
	public static Collection addArrayElements(Object arrayObject, Collection collection) {
		if (arrayObject.getClass().isArray()) {
			int l = Array.getLength(arrayObject);
			for (int i = 0; i < l; i++) {
				Object o = Array.get(arrayObject, i);
				collection.add(o);
			}
			return collection;
		} else {
			return collection;
		}
	}

	/**
	 * Copies the elements of object into array. The given array is reused when its length matches;
	 * otherwise a new one is made, with its component type taken from result or else from array.
	 * Example: an array of length 3 and an object of length 5 give a new array of 5. A null object
	 * gives null.
	 */
	public static <T> T convertArray(Object array, Object object, Class<T> result) {
		Class componentClass;
		if (result != null) {
			componentClass = result.getComponentType();
		} else if (array != null) {
			componentClass = array.getClass().getComponentType();
		} else {
			if (object == null) {
				return null;
			} else {
				throw new SerializationException("Serializer->convert Array Cant find Class");
			}
		}
		if(array == null || object == null || Array.getLength(array) != Array.getLength(object)){
			if(object == null){
				return null;	
			}
			array = Array.newInstance(componentClass, Array.getLength(object));
		}
		for (int i = 0; i < Array.getLength(object); i++) {
			Array.set(array, i, Array.get(object, i));
		}
		return (T) array;
	}

	/**
	 * dest only supplies the component type and is reused when its length equals src.size().
	 * Elements are copied in iteration order. A null dest with a non-null src throws, and both
	 * null give null.
	 */
	public static <T> T convertArray(T dest, Collection<T> src) {

		if (dest != null) {
			Class componentClass = dest.getClass().getComponentType();
			if(dest == null || Array.getLength(dest) != src.size()){
				if(src == null){
					return null;	
				}
				dest = (T) Array.newInstance(componentClass, src.size());
			}
			int i = 0;
			for (T t : src) {
				Array.set(dest, i, t);
				i++;
			}
			return dest;
		} else if (src != null) {
			throw new SerializationException("Serializer->convert Array Cant find Class");
		}
		return null;

	}

	/**
	 * A linear scan of the parallel tables. Example: int.class is at index 4, so Integer.class is
	 * returned. Any class not in the table comes back unchanged.
	 */
	public static Class toWrapperClass(Class _class) {
		int index = 0;
		while (index < PRIMITIVE_CLASSES.length) {
			if (PRIMITIVE_CLASSES[index].equals(_class)) {
				return WRAPPER_CLASSES[index];
			}
			index++;
		}
		return _class;
	}

	/**
	 * Returns the single exact runtime class shared by all non-null elements, or null. Leading
	 * nulls are skipped. With linkable set, a first Data element switches to accepting any Data
	 * and returns Data.class. Without linkable, a Data element always leads to null. Empty lists,
	 * all-null lists and enums give null. Example: [1, null, 2] gives Integer, while [1, 2L] gives
	 * null.
	 */
	public static Class getCommonClass(Collection collection, boolean linkable) {
		boolean first = true;
		boolean linkableMode = false;
		Class commonClass = null;
		for (Object object : collection) {
			if (first) {
				if (object == null) {
					continue;
				} else if (object instanceof Data){
					if(linkable){
						linkableMode = true;
						commonClass = Data.class;
					}
				} else {
					commonClass = object.getClass();
				}
				first = false;
				continue;
			}
			if (object == null) {
				continue;
			}
			if (commonClass == null) {
				return null;
			}
			if(linkableMode){
				if(object instanceof Data){
				} else {
					return null;
				}
			} else if (!object.getClass().equals(commonClass)) {
				return null;
			}
		}
		if (commonClass != null && Enum.class.isAssignableFrom(commonClass)) {
			return null;
		}
		return commonClass;
	}

	/**
	 * A primitive array is boxed into a new Object[]. Any other argument is cast to Object[],
	 * which throws ClassCastException for non-arrays and primitive arrays not in the table.
	 */
	public static Object[] toObjectArray(Object primitiveArray) {
		Object[] result = null;
		Class _class = primitiveArray.getClass();
		for (Class pac : PRIMITIVE_ARRAY_CLASSES) {
			if (_class.isAssignableFrom(pac)) {
				int l = Array.getLength(primitiveArray);
				result = new Object[l];
				for (int i = 0; i < l; i++) {
					result[i] = Array.get(primitiveArray, i);
				}
				break;
			}
		}
		if (result == null) {
			result = (Object[]) primitiveArray;
		}
		return result;
	}

}
