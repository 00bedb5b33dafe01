/*
 * Writes a map of values and a linked Document through Serializer, prints the JSON and what is
 * read back. The map holds a number, AWT values, a list and an int array; it is serialized,
 * printed through the returned object's toString and read back with unserialize into a HashMap.
 * Two Tasks that point at each other are added to a Document, serialized and rebuilt with
 * deserializeDocument. For each rebuilt Task, main checks whether next is the document's own
 * object of that id.
 */
package com.selrenix.serialization.example;

import com.selrenix.serialization.Serializer;
import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.Document;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * README example: writes values and a Document with linked children through Serializer, prints
 * the JSON and what is read back.
 */
public class Example {

    /** A Data subclass with a name and a link to another Task. */
    public static class Task extends Data {
        public String title;
        public Task next;

        public Task() {
        }

        Task(String title) {
            this.title = title;
        }

        @Override
        public HashMap<String, Object> toMap(int version) {
            // super.toMap runs first so the base entries of Data are in the map before title and
            // next are added.
            HashMap<String, Object> map = super.toMap(version);
            map.put("title", title);
            map.put("next", next);
            return map;
        }

        @Override
        public void fromMap(HashMap<String, Object> data, int version) {
            // super.fromMap runs first so the base state, such as the id, is restored before the
            // subclass fields.
            super.fromMap(data, version);
            title = (String) data.get("title");
            // The cast needs the stored value to be a Task; main checks that after
            // deserializeDocument it is the object the document holds under that id.
            next = (Task) data.get("next");
        }
    }

    public static void main(String[] args) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("number", 2.5);
        values.put("color", Color.ORANGE);
        values.put("point", new Point(3, 4));
        values.put("list", new ArrayList<>(List.of(1, 2, 3)));
        values.put("ints", new int[]{7, 8});
        Object json = Serializer.serialize(values, true);
        System.out.println("values: " + json);
        HashMap<?, ?> back = (HashMap<?, ?>) Serializer.unserialize(json);
        for (Object key : back.keySet()) {
            Object value = back.get(key);
            // An int[] is printed with Arrays.toString because its own toString shows only type
            // and hash.
            System.out.println("  " + key + " = " + (value instanceof int[] ? Arrays.toString((int[]) value) : value));
        }

        Document doc = new Document();
        doc.setName("Plan");
        Task first = new Task("write");
        Task second = new Task("review");
        first.next = second;
        // The Tasks now form a cycle, which the read-back has to restore as links between the
        // document's own objects.
        second.next = first;
        doc.addAllData(List.of(first, second));
        JSONObject docJson = (JSONObject) Serializer.serialize(doc, true);
        System.out.println("document: " + docJson);
        Document docBack = Serializer.deserializeDocument(docJson);
        System.out.println("document read back: " + docBack.getName());
        for (Data data : docBack.getObjects().values()) {
            Task task = (Task) data;
            // The suffix appears only when next is the very instance getData returns for that id.
            System.out.println("  " + task.title + " -> " + task.next.title
                    + (task.next == docBack.getData(task.next.getId()) ? " (linked to the document's object)" : ""));
        }
    }
}
