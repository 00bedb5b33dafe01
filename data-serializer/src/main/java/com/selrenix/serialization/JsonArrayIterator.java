/*
 * Walks a JSONArray from front to back through the raw Iterator interface, with one cursor that
 * next advances and hasNext compares against the array's current length.
 */
package com.selrenix.serialization;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayIterator implements Iterator {
    private final JSONArray array;
    private int index = 0;

    public JsonArrayIterator(JSONArray array) {
        this.array = array;
    }

    @Override
    public Object next() {
        if (index < array.length()) {
            try {
                return array.get(index++);
            } catch (JSONException ex) {
                throw new NoSuchElementException();
            }
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public boolean hasNext() {
        return index < array.length();
    }
}
