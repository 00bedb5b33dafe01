/*
 * Gives each serializable object a string identity, written as the _id key or, for a reference to
 * another object, as _l. The id starts as a random 32-hex-character string and can be replaced by
 * setId, linkTo or fromMap. Each of these also refreshes the cached hash, so hashCode and ordering
 * always follow the current id.
 */
package com.selrenix.serialization.data;

import com.selrenix.serialization.SerializationRuntimeException;
import com.selrenix.tools.collections.NotOverwritableHashMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Data implements Serializable, Comparable {

    private transient String id;
    /**
     * Cached id.hashCode(); every path that assigns id must reassign it, or hashCode goes stale.
     */
    private transient int idHashCode;
    private transient boolean link = false;
    private final static Random RANDOM = new Random();

    public Data() {
        this.id = generateId();
        idHashCode = id.hashCode();
    }

    /**
     * Two random longs form a UUID whose 36-character text loses its four dashes, leaving 32 hex
     * characters.
     */
    public static String generateId() {
        return (new UUID(RANDOM.nextLong(), RANDOM.nextLong())).toString().replace("-", "");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        idHashCode = id.hashCode();
    }

    /**
     * Turns this object into a reference: toMap then writes the id under _l instead of _id.
     */
    public Data linkTo(String linkid) {
        this.link = true;
        this.id = linkid;
        idHashCode = linkid.hashCode();
        return this;
    }

    @Override
    public HashMap<String, Object> toMap(int version) {
        HashMap<String, Object> map = new NotOverwritableHashMap();
        if (!link) {
            map.put("_id", id);
        } else {
            map.put("_l", id);
        }
        return map;
    }

    public HashMap<String, List<Annotation>> getFieldAnnotations(int version) {
        Class clazz = getClass();
        HashMap<String, List<Annotation>> annos = new HashMap<>();

        // getFields sees only public fields, inherited ones included; a field without annotations
        // gets no entry.
        final Field[] fields = clazz.getFields();
        for (Field field : fields) {
            Annotation[] an = field.getDeclaredAnnotations();
            for (Annotation annotation : an) {
                if (!annos.containsKey(field.getName())) {
                    annos.put(field.getName(), new LinkedList<>());
                }
                annos.get(field.getName()).add(annotation);
            }
        }
        return annos;
    }

    @Override
    public void fromMap(HashMap<String, Object> data, int argFileVersion) {
        // _id wins when both keys are present; a value that is not a String throws
        // ClassCastException.
        if (data.containsKey("_id")) {
            this.id = (String) data.get("_id");
            this.idHashCode = this.id.hashCode();
            this.link = false;
        } else if (data.containsKey("_l")) {
            this.link = true;
            this.id = (String) data.get("_l");
            this.idHashCode = this.id.hashCode();
        } else {
            throw new SerializationRuntimeException("Element must contain _id or _l attribute!");
        }
    }

    public boolean isLink() {
        return link;
    }

    public boolean isSameAs(Object obj, boolean testDeep) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Data other = (Data) obj;
        // Case-insensitive, so ids "AB" and "ab" match here though compareIds orders them apart.
        if (!this.id.equalsIgnoreCase(other.id)) {
            return false;
        }
        if (this.link != other.link) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return idHashCode;
    }

    public int compareIds(Data t) {
        return this.id.compareTo(t.getId());
    }

    @Override
    public int compareTo(Object o) {
        // A non-Data argument throws ClassCastException.
        return compareIds((Data) o);
    }

}
