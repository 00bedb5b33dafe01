/*
 * Walks a JSONArray by index as a raw Iterator, from position 0 up to length() - 1. Length is read
 * on every call, so the iterator follows an array that grows meanwhile.
 */
package com.selrenix.serialization;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayIterator implements Iterator {

    private final JSONArray array;
    private int index = 0;

    public JSONArrayIterator(JSONArray jsonArray) {
        this.array = jsonArray;
    }

    /**
     * A JSONException from get is reported as NoSuchElementException, the same as running past the
     * end. The index has already moved on before get runs.
     */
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
