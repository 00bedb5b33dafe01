/*
 * Shared fixtures and tests for DataSerializer. checkRoundTrips takes any serialize-then-read
 * function and checks value kinds, arrays, JSON maps, images, a list of Data, a nested Item and an
 * AutoSeri subclass; JsonSerializationTest reuses it, together with linkedDocument,
 * checkLinkedDocument, editOfFirst, CUSTOM_CONVERTER and BAD_DATA_LIST, through a static import.
 * The remaining tests cover duplicate, collectData and findPathToId, updating a document object
 * from an edit, links that name no element, array helpers, toJson output, a registered converter
 * with a short class name, and refused input.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.converter.JsonConverter;
import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.DataArrayList;
import com.selrenix.serialization.data.Document;
import com.selrenix.serialization.data.JSONHashMap;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.List;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.*;

class DataSerializerTest {

    /**
     * Kind.B is in the round-trip list to show an enum constant comes back equal.
     */
    public enum Kind { A, B }

    /**
     * A Data with one text field and one reference to another Item, used to build nested objects,
     * cycles and links; getData and setData call super first so the base entries such as the id
     * are kept.
     */
    public static class Item extends Data {
        public String name;
        public Item other;

        /**
         * editOfFirst and the missing-link tests use this constructor to make bare link objects
         * with setLink.
         */
        public Item() {
        }

        Item(String name) {
            this.name = name;
        }

        @Override
        public HashMap<String, Object> getData(int options) {
            HashMap<String, Object> map = super.getData(options);
            map.put("name", name);
            map.put("other", other);
            return map;
        }

        @Override
        public void setData(HashMap<String, Object> map, int options) {
            super.setData(map, options);
            name = (String) map.get("name");
            other = (Item) map.get("other");
        }
    }

    /**
     * Declares no getData or setData of its own; checkRoundTrips shows AutoSeri carries count,
     * tags and point over, and that setData with an empty map leaves level at its initial 5.
     */
    public static class Auto extends AutoSeri {
        public Integer count;
        public String[] tags;
        public Point point;
        public int level = 5;
    }

    /**
     * A plain class that is not Data; customConverterAndShortName registers CUSTOM_CONVERTER for
     * it and gives it the short name cu.
     */
    public static class Custom {
        String text;
    }

    /** A compact list of Data whose element can't be read as a link. */
    static final String BAD_DATA_LIST = "{\"_c\":\"AL\",\"_comp_c\":\"DA\",\"_list\":[5]}";

    /** Round trips each value kind and Serializable objects through one facade. */
    static void checkRoundTrips(UnaryOperator<Object> roundTrip) {
        // Each entry has to come back equal by equals, with its class name as the failure message
        // so the failing kind is named; arrays are checked below with assertArrayEquals because
        // array equals compares identity.
        List<Object> values = List.of(7, 8L, 1.5, 2.5f, (short) 3, (byte) 4, 'c', true, "text", Kind.B,
                new ArrayList<>(List.of(1, 2)), new HashSet<>(List.of("x")), new LinkedList<>(List.of("y")),
                new HashMap<>(Map.of("k", 1)), Color.RED, new Point(1, 2), new Dimension(3, 4),
                new Insets(1, 2, 3, 4), new Rectangle(1, 2, 3, 4), new Date(1234567L), TimeZone.getTimeZone("Europe/Berlin"));
        for (Object value : values) {
            assertEquals(value, roundTrip.apply(value), value.getClass().getName());
        }
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) roundTrip.apply(new byte[]{1, 2, 3}));
        assertArrayEquals(new int[]{4, 5}, (int[]) roundTrip.apply(new int[]{4, 5}));
        // The second array holds only doubles and the list below holds only maps, cases where all
        // elements share one class; both still have to come back with their contents.
        assertArrayEquals(new Object[]{"a", 1}, (Object[]) roundTrip.apply(new Object[]{"a", 1}));
        assertArrayEquals(new Object[]{1.5, 2.5}, (Object[]) roundTrip.apply(new Object[]{1.5, 2.5}));
        ArrayList<HashMap<String, Integer>> maps = new ArrayList<>(List.of(new HashMap<>(Map.of("k", 1))));
        assertEquals(maps, roundTrip.apply(maps));
        // JSONObject is compared with similar, which checks content, because equals on two
        // separate JSONObjects compares identity.
        assertTrue(new JSONObject("{\"a\":1}").similar(roundTrip.apply(new JSONObject("{\"a\":1}"))));
        JSONHashMap<Object> jsonMap = new JSONHashMap<>();
        jsonMap.put("p", new Point(5, 6));
        // The Point inside the JSONHashMap comes back as a Point, not as its JSON form.
        assertEquals(new Point(5, 6), ((Map) roundTrip.apply(jsonMap)).get("p"));
        // Only the size and, for the ARGB image, the presence of an alpha channel are checked, not
        // the pixels.
        BufferedImage image = (BufferedImage) roundTrip.apply(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB));
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        BufferedImage alpha = (BufferedImage) roundTrip.apply(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB));
        assertTrue(alpha.getColorModel().hasAlpha());
        Item item = new Item("i");
        // A DataArrayList writes its Data elements as links, so the element read back is a link
        // Data carrying the item's id.
        List<?> links = (List<?>) roundTrip.apply(new DataArrayList<>(List.of(item)));
        assertTrue(((Data) links.get(0)).isLink());
        assertEquals(item.getId(), ((Data) links.get(0)).getId());

        // Set after the list check, so the list above held a lone item; here the item is
        // round-tripped directly and back.other has its own name inner.
        item.other = new Item("inner");
        Item back = (Item) roundTrip.apply(item);
        assertEquals(item.getId(), back.getId());
        assertEquals("inner", back.other.name);
        Auto auto = new Auto();
        auto.count = 3;
        auto.tags = new String[]{"a", "b"};
        auto.point = new Point(1, 1);
        Auto autoBack = (Auto) roundTrip.apply(auto);
        assertEquals(3, autoBack.count);
        assertArrayEquals(auto.tags, autoBack.tags);
        assertEquals(auto.point, autoBack.point);
        // An empty map must leave level at its initializer of 5, so AutoSeri keeps a field
        // unchanged when its key is missing.
        autoBack.setData(new HashMap<>(), 0);
        assertEquals(5, autoBack.level);
    }

    /**
     * Two Items that point at each other, both added to one Document named Plan, so the read-back
     * has a cycle to restore.
     */
    static Document linkedDocument() {
        Document doc = new Document();
        doc.setName("Plan");
        Item a = new Item("a");
        Item b = new Item("b");
        a.other = b;
        b.other = a;
        doc.addAll(List.of(a, b));
        return doc;
    }

    /**
     * For each object, other has to be the instance the document holds under that id, and
     * following other twice has to lead back to the item, so a copy anywhere in the cycle fails
     * assertSame.
     */
    static void checkLinkedDocument(Document back) {
        assertEquals("Plan", back.getName());
        assertEquals(2, back.getAllObjects().size());
        for (Data data : back.getAllObjects().values()) {
            Item item = (Item) data;
            assertSame(back.getElementById(item.other.getId()), item.other);
            assertSame(item, item.other.other);
        }
    }

    /** An edit of a document object, with its link given as a link Data. */
    static Item editOfFirst(Document doc) {
        // Takes whichever object the map yields first; it may be a or b, and either works since
        // both have an other.
        Item a = (Item) doc.getAllObjects().values().iterator().next();
        Item edit = new Item("renamed");
        edit.setId(a.getId());
        // The edit's other is a bare link with only the target id, which the update has to replace
        // with the document's own object.
        edit.other = (Item) new Item().setLink(a.other.getId());
        return edit;
    }

    static Custom customValue(JSONObject json) {
        Custom custom = new Custom();
        custom.text = json.getString("t");
        return custom;
    }

    /**
     * Writes a Custom as a JSONObject with the single key t and reads it back through customValue.
     */
    static final JsonConverter CUSTOM_CONVERTER = new JsonConverter() {
        public JSONObject getJSON(Object data) {
            return new JSONObject().put("t", ((Custom) data).text);
        }

        public Object getObject(JSONObject json) {
            return customValue(json);
        }
    };

    @Test
    void valuesAndObjectsRoundTrip() {
        checkRoundTrips(value -> DataSerializer.unserialize(DataSerializer.serialize(value, true)));
    }

    @Test
    void documentLinksResolveToOwnObjects() {
        checkLinkedDocument(DataSerializer.fromJsonDocument((JSONObject) DataSerializer.serialize(linkedDocument(), true)));
    }

    @Test
    void duplicateCopiesObjectAndDocument() {
        Item item = new Item("x");
        // The copy is a new object with the same name; the duplicated Document has to pass
        // checkLinkedDocument, so its links point into the copy itself.
        Item copy = DataSerializer.duplicate(item);
        assertNotSame(item, copy);
        assertEquals("x", copy.name);
        Document docCopy = DataSerializer.duplicate(linkedDocument());
        checkLinkedDocument(docCopy);
    }

    @Test
    void collectDataAndFindPath() {
        Item a = new Item("a");
        a.other = new Item("b");
        a.other.other = a;
        // a and b reach each other, yet collectData counts 2, so each Data is collected once
        // despite the cycle.
        assertEquals(2, DataSerializer.collectData(a).size());
        // The path from a to b's id is the single field name other; an id that no object carries
        // gives null.
        assertEquals("other", DataSerializer.findPathToId(new HashSet<>(), new ArrayList<>(), a, a.other.getId()));
        assertNull(DataSerializer.findPathToId(new HashSet<>(), new ArrayList<>(), a, "missing"));
    }

    @Test
    void addToDocumentUpdatesAndRelinks() {
        Document doc = linkedDocument();
        Item edit = editOfFirst(doc);
        Item a = (Item) doc.getElementById(edit.getId());
        // addToDocument writes the edit's name onto the existing object a, keeping its identity,
        // and swaps the link for the document's own object.
        DataSerializer.addToDocument(edit, doc);
        assertEquals("renamed", a.name);
        assertSame(doc.getElementById(edit.other.getId()), a.other);
        // An Item whose id the document lacks is refused by both updateObject and addToDocument
        // with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DataSerializer.updateObject(new Item("new"), doc));
        assertThrows(IllegalStateException.class, () -> DataSerializer.addToDocument(new Item("new"), doc));
    }

    @Test
    void linkToMissingElementFailsOrIsRepaired() {
        Document doc = new Document();
        Item a = new Item("a");
        a.other = (Item) new Item().setLink("nowhere");
        doc.add(a);
        // resolveFields throws SerializationException when a link names no element; repairFields
        // instead sets the field to null and records the changed object in the given set.
        assertThrows(SerializationException.class, () -> DataSerializer.resolveFields(a, doc));
        HashSet<Data> repaired = new HashSet<>();
        DataSerializer.repairFields(a, doc, repaired, 0);
        assertNull(a.other);
        assertEquals(Set.of(a), repaired);
        a.other = new Item("not added");
        // A full Item that was never added to the document is a different error,
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DataSerializer.resolveFields(a, doc));
    }

    @Test
    void arrayHelpers() {
        // toList boxes int elements, copyArray with a null target builds an array of the given
        // class, copyCollectionToArray returns an array of the sample's type, boxedClass maps int
        // to Integer, commonClass gives the shared class or null for mixed elements, and
        // toObjectArray boxes a primitive array.
        assertEquals(List.of(1, 2), DataSerializer.toList(new int[]{1, 2}));
        assertEquals(List.of("a"), DataSerializer.fillCollection(new String[]{"a"}, new ArrayList()));
        assertArrayEquals(new Integer[]{1, 2}, DataSerializer.copyArray(null, new Object[]{1, 2}, Integer[].class));
        assertArrayEquals(new String[]{"a", "b"}, (String[]) DataSerializer.copyCollectionToArray(new String[0], (Collection) List.of("a", "b")));
        assertEquals(Integer.class, DataSerializer.boxedClass(int.class));
        assertEquals(Point.class, DataSerializer.commonClass(List.of(new Point(), new Point()), false));
        assertNull(DataSerializer.commonClass(List.of(1, "a"), false));
        assertArrayEquals(new Object[]{1, 2}, DataSerializer.toObjectArray(new int[]{1, 2}));
    }

    @Test
    void toJsonAndSerializeNoClass() {
        Item item = new Item("n");
        // The toJson text parses back into an object with the name, the id under idKey and the
        // full class name under classAttribute; serializeNoClass leaves classAttribute out.
        JSONObject json = new JSONObject(DataSerializer.toJson(DataSerializer.serialize(item, true)));
        assertEquals("n", json.getString("name"));
        assertEquals(item.getId(), json.getString(DataSerializer.idKey));
        assertEquals(Item.class.getName(), json.getString(DataSerializer.classAttribute));
        assertFalse(((JSONObject) DataSerializer.serializeNoClass(item)).has(DataSerializer.classAttribute));
    }

    @Test
    void customConverterAndShortName() {
        // With the converter and the short name cu registered, the class attribute is written as
        // cu instead of the full name, and unserialize reads Custom back from it.
        DataSerializer.registerSerializer(Custom.class, CUSTOM_CONVERTER);
        DataSerializer.classNames.register(Custom.class, "cu");
        Custom custom = new Custom();
        custom.text = "hi";
        JSONObject json = (JSONObject) DataSerializer.serialize(custom, true);
        assertEquals("cu", json.getString(DataSerializer.classAttribute));
        assertEquals("hi", ((Custom) DataSerializer.unserialize(json)).text);
    }

    @Test
    void unknownOrUnsupportedClassIsRefused() {
        // An unknown class name, a known class with no way to serialize it, and a compact list
        // whose element is not a link all end in SerializationException.
        assertThrows(SerializationException.class, () -> DataSerializer.unserialize(new JSONObject("{\"_c\":\"no.such.Type\"}")));
        assertThrows(SerializationException.class, () -> DataSerializer.unserialize(new JSONObject("{\"_c\":\"java.lang.Thread\"}")));
        assertThrows(SerializationException.class, () -> DataSerializer.unserialize(new JSONObject(BAD_DATA_LIST)));
    }
}
