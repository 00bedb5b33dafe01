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
            } catch (JSONException e) {
                throw new NoSuchElementException();
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext() {
        return index < array.length();
    }
}
