/*
 * Runs the shared checks of DataSerializerTest, brought in by a static import, against
 * JsonSerialization. Round trips go through serialize and deserialize, documents through
 * deserializeDocument, and edits of document objects through restoreData and setElementData.
 * Broken links go to resolveLinks and repairLinks, and the array helpers are addArrayElements,
 * convertArray, toWrapperClass and getCommonClass. The converter and the short name go through
 * register and TYPE_CODES, and refused input has to end in SerializationException, so
 * JsonSerialization is held to one set of expectations with DataSerializer.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.DataSerializerTest.Custom;
import com.selrenix.serialization.DataSerializerTest.Item;
import com.selrenix.serialization.data.Data;
import com.selrenix.serialization.data.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.awt.*;
import java.util.*;
import java.util.List;

import static com.selrenix.serialization.DataSerializerTest.*;
import static org.junit.jupiter.api.Assertions.*;

class JsonSerializationTest {

    @Test
    void valuesAndObjectsRoundTrip() {
        // checkRoundTrips gets serialize followed by deserialize, so each check covers writing and
        // reading.
        checkRoundTrips(value -> JsonSerialization.deserialize(JsonSerialization.serialize(value, true)));
    }

    @Test
    void documentLinksResolveToOwnObjects() {
        // The document is written with serialize and rebuilt with deserializeDocument before
        // checkLinkedDocument tests link identity.
        checkLinkedDocument(JsonSerialization.deserializeDocument((JSONObject) JsonSerialization.serialize(linkedDocument(), true)));
    }

    @Test
    void duplicateCopiesObjectAndDocument() {
        Item item = new Item("x");
        Item copy = JsonSerialization.duplicate(item);
        assertNotSame(item, copy);
        assertEquals("x", copy.name);
        // The duplicated Document has to pass checkLinkedDocument, so its links point into the
        // copy.
        checkLinkedDocument(JsonSerialization.duplicate(linkedDocument()));
    }

    @Test
    void collectDataAndFindPath() {
        Item a = new Item("a");
        a.other = new Item("b");
        a.other.other = a;
        // The cycle between a and b still yields 2 collected objects, and findPath gives other as
        // the path to b's id.
        assertEquals(2, JsonSerialization.collectData(a).size());
        assertEquals("other", JsonSerialization.findPath(new HashSet<>(), new ArrayList<>(), a, a.other.getId()));
    }

    @Test
    void restoreDataUpdatesAndRelinks() {
        Document doc = linkedDocument();
        Item edit = editOfFirst(doc);
        Item a = (Item) doc.getElementById(edit.getId());
        // restoreData writes renamed onto the existing object a and replaces the link with the
        // document's own object; setElementData refuses an Item the document lacks.
        JsonSerialization.restoreData(edit, doc);
        assertEquals("renamed", a.name);
        assertSame(doc.getElementById(edit.other.getId()), a.other);
        assertThrows(IllegalStateException.class, () -> JsonSerialization.setElementData(new Item("new"), doc));
    }

    @Test
    void linkToMissingElementFailsOrIsRepaired() {
        Document doc = new Document();
        Item a = new Item("a");
        a.other = (Item) new Item().setLink("nowhere");
        doc.add(a);
        // resolveLinks throws for a link that names no element; repairLinks nulls that field and
        // records a as changed.
        assertThrows(SerializationException.class, () -> JsonSerialization.resolveLinks(a, doc));
        HashSet<Data> repaired = new HashSet<>();
        JsonSerialization.repairLinks(a, doc, repaired, 0);
        assertNull(a.other);
        assertEquals(Set.of(a), repaired);
    }

    @Test
    void arrayHelpers() {
        assertEquals(List.of(1, 2), JsonSerialization.toList(new int[]{1, 2}));
        assertEquals(List.of("a"), JsonSerialization.addArrayElements(new String[]{"a"}, new ArrayList()));
        assertArrayEquals(new Integer[]{1, 2}, JsonSerialization.convertArray(null, new Object[]{1, 2}, Integer[].class));
        // convertArray also copies a primitive int[] into an int[] when given int[].class, besides
        // boxing an Object[] into Integer[].
        assertArrayEquals(new int[]{1, 2}, JsonSerialization.convertArray(null, new int[]{1, 2}, int[].class));
        // With a sample array and a collection, convertArray returns an array of the sample's
        // type.
        assertArrayEquals(new String[]{"a", "b"}, (String[]) JsonSerialization.convertArray(new String[0], (Collection) List.of("a", "b")));
        assertEquals(Integer.class, JsonSerialization.toWrapperClass(int.class));
        assertEquals(Point.class, JsonSerialization.getCommonClass(List.of(new Point(), new Point()), false));
        assertNull(JsonSerialization.getCommonClass(List.of(1, "a"), false));
        assertArrayEquals(new Object[]{1, 2}, JsonSerialization.toObjectArray(new int[]{1, 2}));
    }

    @Test
    void customConverterAndShortName() {
        // Registers the converter and the short name cu, then expects cu under CLASS_KEY and
        // Custom back from deserialize.
        JsonSerialization.register(Custom.class, CUSTOM_CONVERTER);
        JsonSerialization.TYPE_CODES.register(Custom.class, "cu");
        Custom custom = new Custom();
        custom.text = "hi";
        JSONObject json = (JSONObject) JsonSerialization.serialize(custom, true);
        assertEquals("cu", json.getString(JsonSerialization.CLASS_KEY));
        assertEquals("hi", ((Custom) JsonSerialization.deserialize(json)).text);
    }

    @Test
    void unknownOrUnsupportedClassIsRefused() {
        // An unknown class, a known class with no way to serialize it, and a compact list with a
        // non-link element all end in SerializationException.
        assertThrows(SerializationException.class, () -> JsonSerialization.deserialize(new JSONObject("{\"_c\":\"no.such.Type\"}")));
        assertThrows(SerializationException.class, () -> JsonSerialization.deserialize(new JSONObject("{\"_c\":\"java.lang.Thread\"}")));
        assertThrows(SerializationException.class, () -> JsonSerialization.deserialize(new JSONObject(BAD_DATA_LIST)));
    }
}
