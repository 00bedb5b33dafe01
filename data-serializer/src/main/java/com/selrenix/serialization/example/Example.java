/*
 * Runs two round trips through DataSerializer and prints what goes out and what comes back. A map
 * of a number, AWT values, a list and an int array is serialized, rendered as text with toJson and
 * read back with unserialize into a HashMap. Then a Document holding two Tasks that point at each
 * other is serialized to a JSONObject and rebuilt with fromJsonDocument. For each rebuilt Task,
 * main checks whether its next field is the very object the document holds under that id.
 */
package com.selrenix.serialization.example;

import com.selrenix.serialization.DataSerializer;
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
 * README example: writes values and a Document with linked children through DataSerializer, prints
 * it as JSON text with toJson and what is read back.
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
        public HashMap<String, Object> getData(int version) {
            // Starts from the map Data builds, which already holds the base entries and refuses to
            // overwrite _id, so only this class's own keys are added here.
            HashMap<String, Object> map = super.getData(version);
            map.put("title", title);
            map.put("next", next);
            return map;
        }

        @Override
        public void setData(HashMap<String, Object> data, int version) {
            // super.setData runs first so the base state, such as the id, is restored before the
            // subclass fields.
            super.setData(data, version);
            title = (String) data.get("title");
            // The cast needs the stored value to be a Task; main checks that after
            // fromJsonDocument it is the object the document holds under that id.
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
        Object json = DataSerializer.serialize(values, true);
        System.out.println("values: " + DataSerializer.toJson(json));
        HashMap<?, ?> back = (HashMap<?, ?>) DataSerializer.unserialize(json);
        for (Object key : back.keySet()) {
            Object value = back.get(key);
            // Arrays.toString is needed for the int[] because an array's own toString shows its
            // type and hash, not 7 and 8.
            System.out.println("  " + key + " = " + (value instanceof int[] ? Arrays.toString((int[]) value) : value));
        }

        Document doc = new Document();
        doc.setName("Plan");
        Task first = new Task("write");
        Task second = new Task("review");
        first.next = second;
        // The two Tasks now form a cycle, first to second and back to first, which the read-back
        // has to restore as links between the document's own objects.
        second.next = first;
        doc.addAll(List.of(first, second));
        JSONObject docJson = (JSONObject) DataSerializer.serialize(doc, true);
        System.out.println("document: " + DataSerializer.toJson(docJson));
        Document docBack = DataSerializer.fromJsonDocument(docJson);
        System.out.println("document read back: " + docBack.getName());
        for (Data data : docBack.getAllObjects().values()) {
            Task task = (Task) data;
            // The suffix is printed only when next is the same instance the document returns for
            // that id, not merely an equal copy.
            System.out.println("  " + task.title + " -> " + task.next.title
                    + (task.next == docBack.getElementById(task.next.getId()) ? " (linked to the document's object)" : ""));
        }
    }
}
