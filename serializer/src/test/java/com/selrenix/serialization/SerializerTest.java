/*
 * Tests Serializer together with the Data, Document, DataChangeSet and DataCollectionUtils types
 * it works with. Values, arrays, images and a list of Data go through roundTrip, which serializes
 * and reads back in one call, while Item, an AutoSeri subclass and a linked Document check objects
 * and link restoring. The remaining tests cover duplicate, collectData and findPathToId, updating
 * a document object from an edit, missing links, array helpers, a registered converter with a
 * short class name and refused input. They also check the _id guard of toMap, the change-set
 * rules, id lookups that ignore case and Document operations.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.converters.JSONObjectSerializer;
import com.selrenix.serialization.converters.PointArrayDemo;
import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.DataArrayList;
import com.selrenix.serialization.data.Document;
import com.selrenix.serialization.data.JSONHashMap;
import com.selrenix.tools.collections.UnoverwritableKeyException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SerializerTest {

    public enum Kind { A, B }

    /**
     * toMap and fromMap call super first so the base entries such as the id are kept; other holds
     * either a full Item or a link made with linkTo.
     */
    public static class Item extends Data {
        public String name;
        public Item other;

        /**
         * The tests use this constructor to make bare link objects with linkTo.
         */
        public Item() {
        }

        Item(String name) {
            this.name = name;
        }

        @Override
        public HashMap<String, Object> toMap(int version) {
            HashMap<String, Object> map = super.toMap(version);
            map.put("name", name);
            map.put("other", other);
            return map;
        }

        @Override
        public void fromMap(HashMap<String, Object> data, int version) {
            super.fromMap(data, version);
            name = (String) data.get("name");
            other = (Item) data.get("other");
        }
    }

    /**
     * Declares no toMap or fromMap; serializableObjectsRoundTrip shows AutoSeri carries the public
     * fields over, and that fromMap with an empty map leaves level at its initial 5.
     */
    public static class Auto extends AutoSeri {
        public Integer count;
        public String[] tags;
        public Point point;
        public int level = 5;
    }

    /**
     * Every check in this class goes through this helper, so each covers both writing and reading.
     */
    private static Object roundTrip(Object value) {
        return Serializer.unserialize(Serializer.serialize(value, true));
    }

    @Test
    void valuesRoundTrip() {
        List<Object> values = List.of(7, 8L, 1.5, 2.5f, (short) 3, (byte) 4, 'c', true, "text", Kind.B,
                new ArrayList<>(List.of(1, 2)), new HashSet<>(List.of("x")), new HashMap<>(Map.of("k", 1)),
                Color.RED, new Point(1, 2), new Dimension(3, 4), new Insets(1, 2, 3, 4), new Rectangle(1, 2, 3, 4),
                new Date(1234567L), TimeZone.getTimeZone("Europe/Berlin"));
        for (Object value : values) {
            // Each value has to come back equal by equals, with its class name as the failure
            // message.
            assertEquals(value, roundTrip(value), value.getClass().getName());
        }
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) roundTrip(new byte[]{1, 2, 3}));
        assertArrayEquals(new int[]{4, 5}, (int[]) roundTrip(new int[]{4, 5}));
        // A String[] holding null comes back as a String[] with the null in its place.
        assertArrayEquals(new String[]{"a", null}, (String[]) roundTrip(new String[]{"a", null}));
        // JSONObject is compared with similar because equals on separate instances compares
        // identity.
        assertTrue(new JSONObject("{\"a\":1}").similar(roundTrip(new JSONObject("{\"a\":1}"))));
        JSONHashMap<Object> jsonMap = new JSONHashMap<>();
        jsonMap.put("p", new Point(5, 6));
        assertEquals(new Point(5, 6), ((Map) roundTrip(jsonMap)).get("p"));
        // Only the size and, for the ARGB image, the presence of alpha are checked, not the
        // pixels.
        BufferedImage image = (BufferedImage) roundTrip(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB));
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        BufferedImage alpha = (BufferedImage) roundTrip(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB));
        assertTrue(alpha.getColorModel().hasAlpha());
        Item item = new Item("i");
        // A DataArrayList writes its elements as links, so the element read back is a link with
        // the item's id.
        List<?> links = (List<?>) roundTrip(new DataArrayList<>(List.of(item)));
        assertTrue(((Data) links.get(0)).isLink());
        assertEquals(item.getId(), ((Data) links.get(0)).getId());
    }

    @Test
    void serializableObjectsRoundTrip() {
        Item item = new Item("outer");
        item.other = new Item("inner");
        // A direct round trip of item keeps the nested Item's content, so back.other.name is
        // inner.
        Item back = (Item) roundTrip(item);
        assertEquals(item.getId(), back.getId());
        assertEquals("inner", back.other.name);

        Auto auto = new Auto();
        auto.count = 3;
        auto.tags = new String[]{"a", "b"};
        auto.point = new Point(1, 1);
        Auto autoBack = (Auto) roundTrip(auto);
        assertEquals(3, autoBack.count);
        assertArrayEquals(auto.tags, autoBack.tags);
        assertEquals(auto.point, autoBack.point);
        // An empty map leaves level at 5, so AutoSeri keeps a field unchanged when its key is
        // missing.
        autoBack.fromMap(new HashMap<>(), 0);
        assertEquals(5, autoBack.level);
    }

    @Test
    void compressedElementsKeepTheirContent() {
        ArrayList<HashMap<String, Integer>> maps = new ArrayList<>(List.of(new HashMap<>(Map.of("k", 1))));
        // A list of maps and an array of only doubles have elements that all share one class;
        // their contents still have to come back whole.
        assertEquals(maps, roundTrip(maps));
        assertArrayEquals(new Object[]{1.5, 2.5}, (Object[]) roundTrip(new Object[]{1.5, 2.5}));
        // A compact list whose element can't be read as a link raises
        // SerializationRuntimeException.
        assertThrows(SerializationRuntimeException.class, () -> Serializer.unserialize(new JSONObject("{\"_c\":\"AL\",\"_comp_c\":\"DA\",\"_list\":[5]}")));
    }

    /**
     * Two Items that point at each other inside one Document named Plan.
     */
    private static Document linkedDocument() {
        Document doc = new Document();
        doc.setName("Plan");
        Item a = new Item("a");
        Item b = new Item("b");
        a.other = b;
        b.other = a;
        doc.addAllData(List.of(a, b));
        return doc;
    }

    @Test
    void documentLinksResolveToOwnObjects() {
        Document doc = linkedDocument();
        Document back = Serializer.deserializeDocument((JSONObject) Serializer.serialize(doc, true));
        assertEquals("Plan", back.getName());
        assertEquals(2, back.getObjects().size());
        for (Data data : back.getObjects().values()) {
            Item item = (Item) data;
            // other has to be the instance the document holds under that id, and other.other has
            // to lead back to the item, so a copy anywhere in the cycle fails.
            assertSame(back.getData(item.other.getId()), item.other);
            assertSame(item, item.other.other);
        }
    }

    @Test
    void duplicateCopiesObjectAndDocument() {
        Item item = new Item("x");
        Item copy = Serializer.duplicate(item);
        assertNotSame(item, copy);
        assertEquals("x", copy.name);
        Document doc = linkedDocument();
        Document docCopy = Serializer.duplicate(doc);
        // The copy is checked only to be a new Document with the same ids, not for link identity.
        assertNotSame(doc, docCopy);
        assertEquals(doc.getObjects().keySet(), docCopy.getObjects().keySet());
    }

    @Test
    void collectDataAndFindPath() {
        Item a = new Item("a");
        a.other = new Item("b");
        a.other.other = a;
        // The cycle between a and b still yields 2 collected objects; the path to b's id is other,
        // and an id no object carries gives null.
        assertEquals(2, Serializer.collectData(a).size());
        assertEquals("other", Serializer.findPathToId(new HashSet<>(), new ArrayList<>(), a, a.other.getId()));
        assertNull(Serializer.findPathToId(new HashSet<>(), new ArrayList<>(), a, "missing"));
    }

    @Test
    void updateAndRefreshInDocument() {
        Document doc = linkedDocument();
        Item a = (Item) doc.getObjects().values().iterator().next();
        Item edit = new Item("renamed");
        edit.setId(a.getId());
        // The edit carries a's id and a bare link to a's other.
        edit.other = (Item) new Item().linkTo(a.other.getId());
        // refreshInDocument writes renamed onto a itself and replaces the link with the document's
        // own object.
        Serializer.refreshInDocument(edit, doc);
        assertEquals("renamed", a.name);
        assertSame(doc.getData(edit.other.getId()), a.other);
        // updateInDocument refuses an Item whose id the document doesn't hold.
        assertThrows(IllegalStateException.class, () -> Serializer.updateInDocument(new Item("new"), doc));
    }

    @Test
    void linkToMissingElementFails() {
        Document doc = new Document();
        Item a = new Item("a");
        a.other = (Item) new Item().linkTo("nowhere");
        doc.addData(a);
        // linkFields raises SerializationRuntimeException for a link to an id the document lacks,
        // and IllegalStateException for a full Item that was never added.
        assertThrows(SerializationRuntimeException.class, () -> Serializer.linkFields(a, doc));
        a.other = new Item("not added");
        assertThrows(IllegalStateException.class, () -> Serializer.linkFields(a, doc));
    }

    @Test
    void arrayHelpers() {
        // toList boxes ints, arrayToCollection fills the given list, copyArray builds an array of
        // the given class from a null target, including a primitive int[], collectionToArray
        // returns an array of the sample's type, boxedClass maps int to Integer,
        // commonElementClass gives the shared class or null, and toObjectArray boxes a primitive
        // array.
        assertEquals(List.of(1, 2), Serializer.toList(new int[]{1, 2}));
        assertEquals(List.of("a"), Serializer.arrayToCollection(new String[]{"a"}, new ArrayList()));
        assertArrayEquals(new Integer[]{1, 2}, Serializer.copyArray(null, new Object[]{1, 2}, Integer[].class));
        assertArrayEquals(new int[]{1, 2}, Serializer.copyArray(null, new int[]{1, 2}, int[].class));
        assertArrayEquals(new String[]{"a", "b"}, (String[]) Serializer.collectionToArray(new String[0], (Collection) List.of("a", "b")));
        assertEquals(Integer.class, Serializer.boxedClass(int.class));
        assertEquals(Point.class, Serializer.commonElementClass(List.of(new Point(), new Point()), false));
        assertNull(Serializer.commonElementClass(List.of(1, "a"), false));
        assertArrayEquals(new Object[]{1, 2}, Serializer.toObjectArray(new int[]{1, 2}));
    }

    /**
     * A plain class that isn't Data; the converter registered in customConverterAndShortName
     * writes and reads it.
     */
    public static class Custom implements com.selrenix.tools.DontObfuscate {
        String text;
    }

    @Test
    void customConverterAndShortName() {
        // The anonymous converter writes text under the key t and rebuilds a Custom from it.
        Serializer.registerSerializer(Custom.class, new com.selrenix.serialization.converters.Serializer() {
            public JSONObject serialize(Object data) {
                return new JSONObject().put("t", ((Custom) data).text);
            }

            public Object deserialize(JSONObject json) {
                Custom custom = new Custom();
                custom.text = json.getString("t");
                return custom;
            }
        });
        // With the short name cu registered, CLASS_KEY holds cu instead of the full class name,
        // and unserialize finds the converter through it.
        Serializer.classNames.register(Custom.class, "cu");
        Custom custom = new Custom();
        custom.text = "hi";
        JSONObject json = (JSONObject) Serializer.serialize(custom, true);
        assertEquals("cu", json.getString(Serializer.CLASS_KEY));
        assertEquals("hi", ((Custom) Serializer.unserialize(json)).text);
    }

    @Test
    void unknownOrUnsupportedClassIsRefused() {
        // An unknown class name and a known class with no way to serialize it both raise
        // SerializationRuntimeException.
        assertThrows(SerializationRuntimeException.class, () -> Serializer.unserialize(new JSONObject("{\"_c\":\"no.such.Type\"}")));
        assertThrows(SerializationRuntimeException.class, () -> Serializer.unserialize(new JSONObject("{\"_c\":\"java.lang.Thread\"}")));
        // serializeValue rejects a bare Object with IllegalArgumentException instead.
        assertThrows(IllegalArgumentException.class, () -> Serializer.serializeValue(new Object(), true, true, 0, true, false));
    }

    @Test
    void dataMapRefusesSecondPutOfKey() {
        HashMap<String, Object> map = new Item("a").toMap(0);
        // The map built by Data refuses a second value for _id, so a subclass can't replace the id
        // through toMap.
        assertThrows(UnoverwritableKeyException.class, () -> map.put("_id", "other"));
    }

    @Test
    void changeSetKeepsEachIdInOnePlace() {
        DataChangeSet changes = new DataChangeSet();
        Item added = new Item("added");
        Item original = new Item("orig");
        changes.addNew(added);
        // copyForUpdate returns a copy that resolve later returns for the original, so edits leave
        // original.name as orig.
        Item copy = changes.copyForUpdate(original);
        copy.name = "changed";
        assertSame(copy, changes.resolve(original));
        assertEquals("orig", original.name);
        assertSame(added, changes.getAddedById(added.getId()));
        assertEquals(Set.of(added), new HashSet<>(changes.getAddedOfType(Item.class)));
        // An id may hold one role: addDelete of an added item and addNew of an updated one both
        // throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> changes.addDelete(added));
        assertThrows(IllegalStateException.class, () -> changes.addNew(original));
        // Taking back the add and the update is what empties the set.
        changes.removeAdd(added);
        changes.removeUpdate(original);
        assertTrue(changes.isEmpty());
    }

    @Test
    void collectionUtilsMatchIdsIgnoringCase() {
        Item a = new Item("a");
        a.setId("abc");
        Item b = new Item("b");
        List<Item> list = new ArrayList<>(List.of(a, b));
        // The id was set as abc, so finding it with ABC shows ids are compared without regard to
        // case.
        assertSame(a, DataCollectionUtils.findById(list, "ABC"));
        assertEquals(1, DataCollectionUtils.indexOfId(list, b.getId()));
        // toggle removes a because it is present; addIfAbsent then leaves b's single entry, so the
        // size stays 1.
        DataCollectionUtils.toggle(list, a);
        assertEquals(List.of(b), list);
        DataCollectionUtils.addIfAbsent(list, b);
        assertEquals(1, list.size());
        Map<Item, String> map = new HashMap<>(Map.of(b, "v"));
        // The map is keyed by Item, so getValueById and removeById match keys by the id each key
        // carries.
        assertEquals("v", DataCollectionUtils.getValueById(map, b.getId()));
        DataCollectionUtils.removeById(map, b.getId());
        assertTrue(map.isEmpty());
    }

    @Test
    void documentOperations() {
        Document doc = new Document();
        Item a = new Item("a");
        doc.addData(a);
        // A second addData of the same object, and removeData of one already gone, both throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> doc.addData(a));
        assertTrue(doc.containsData(a));
        doc.removeData(a);
        assertFalse(doc.hasData(a.getId()));
        assertThrows(UnsupportedOperationException.class, () -> doc.removeData(a));
        doc.setName("Ab");
        // toMap stores the name in an encoded form rather than as Ab, while getName returns the
        // plain value.
        assertEquals("QWI=", doc.toMap(0).get("name"));
        assertEquals("Ab", doc.getName());
        assertTrue(doc.isPersistable());
    }

    @Test
    void pointArrayDemoRuns() {
        // Runs the PointArrayDemo main method and only checks that it doesn't throw.
        assertDoesNotThrow(() -> PointArrayDemo.main(new String[0]));
    }
}
