/*
 * Tests the helper types used alongside DataSerializer, with the Item class taken from
 * DataSerializerTest. DataChangeSet and ChangeSet hold added and updated Data under rules that
 * keep each id in one role. DataHelper looks up Data in lists and map keys by id without regard to
 * case. The tests also cover Document add, remove and name storage, the map from Data.getData
 * refusing to overwrite _id, and that PointArrayDemo runs without throwing.
 */
package com.selrenix.serialization;

import com.selrenix.serialization.DataSerializerTest.Item;
import com.selrenix.serialization.converter.PointArrayDemo;
import com.selrenix.serialization.data.Document;
import com.selrenix.tools.collections.UnoverwritableKeyException;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class DataClassesTest {

    @Test
    void dataChangeSetKeepsEachIdInOnePlace() {
        // duplicate hands back a copy that resolve later returns in place of the original, so
        // edits land on the copy and original.name stays orig.
        DataChangeSet changes = new DataChangeSet();
        Item added = new Item("added");
        Item original = new Item("orig");
        changes.add(added);
        Item copy = changes.duplicate(original);
        copy.name = "changed";
        assertSame(copy, changes.resolve(original));
        assertEquals("orig", original.name);
        assertSame(added, changes.getAdded(added.getId()));
        assertEquals(Set.of(added), new HashSet<>(changes.getAdds(Item.class)));
        // An id may hold one role: deleting an added object or adding one already held as an
        // update both throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> changes.delete(added));
        assertThrows(IllegalStateException.class, () -> changes.add(original));
        // Taking back the add and the update is what leaves the set empty.
        changes.removeAdded(added);
        changes.removeUpdated(original);
        assertTrue(changes.isEmpty());
    }

    @Test
    void changeSetKeepsEachIdInOnePlace() {
        // ChangeSet is held to the same rules, through getAdd, removeAdd and removeUpdate.
        ChangeSet changes = new ChangeSet();
        Item added = new Item("added");
        Item original = new Item("orig");
        changes.add(added);
        Item copy = changes.duplicate(original);
        copy.name = "changed";
        assertSame(copy, changes.resolve(original));
        assertEquals("orig", original.name);
        assertSame(added, changes.getAdd(added.getId()));
        assertThrows(IllegalStateException.class, () -> changes.delete(added));
        assertThrows(IllegalStateException.class, () -> changes.add(original));
        changes.removeAdd(added);
        changes.removeUpdate(original);
        assertTrue(changes.isEmpty());
    }

    @Test
    void dataHelperMatchesIdsIgnoringCase() {
        Item a = new Item("a");
        a.setId("abc");
        Item b = new Item("b");
        List<Item> list = new ArrayList<>(List.of(a, b));
        // The id was set as abc, so finding it with ABC shows ids are compared without regard to
        // case.
        assertSame(a, DataHelper.findById(list, "ABC"));
        assertEquals(1, DataHelper.indexOfId(list, b.getId()));
        // addOrRemove removes a because it is already present; addIfAbsent then leaves b's single
        // entry alone, so the size stays 1.
        DataHelper.addOrRemove(list, a);
        assertEquals(List.of(b), list);
        DataHelper.addIfAbsent(list, b);
        assertEquals(1, list.size());
        Map<Item, String> map = new HashMap<>(Map.of(b, "v"));
        // The map is keyed by Item, so getValueById and removeKeyById match keys by the id each
        // Data key carries.
        assertEquals("v", DataHelper.getValueById(map, b.getId()));
        DataHelper.removeKeyById(map, b.getId());
        assertTrue(map.isEmpty());
    }

    @Test
    void documentOperations() {
        Document doc = new Document();
        Item a = new Item("a");
        doc.add(a);
        // Adding the same object twice, and later removing one that is gone, both throw
        // UnsupportedOperationException instead of being ignored.
        assertThrows(UnsupportedOperationException.class, () -> doc.add(a));
        assertTrue(doc.contains(a));
        doc.remove(a);
        assertFalse(doc.containsElementWithId(a.getId()));
        assertThrows(UnsupportedOperationException.class, () -> doc.remove(a));
        doc.setName("ab");
        // getData stores the name in an encoded form rather than as ab, while getName returns the
        // plain value.
        assertEquals("YWI=", doc.getData(0).get("name"));
        assertEquals("ab", doc.getName());
        assertTrue(doc.isPersitable());
    }

    @Test
    void dataMapRefusesSecondPutOfKey() {
        HashMap<String, Object> map = new Item("a").getData(0);
        // The map Data built refuses a second value for _id, so a subclass can't replace the id
        // through getData.
        assertThrows(UnoverwritableKeyException.class, () -> map.put("_id", "other"));
    }

    @Test
    void pointArrayDemoRuns() {
        assertDoesNotThrow(() -> PointArrayDemo.main(new String[0]));
    }
}
