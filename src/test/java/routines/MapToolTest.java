/*
 * Checks addToMap and addToHT, for a Map and a Hashtable alike. A null map is created on the first
 * add, a null value removes the key, and a null key is ignored.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapToolTest {

    @Test
    void addsToMapsCreatingAndRemoving() {
        Map<String, Integer> m = MapTool.addToMap(null, "a", 1);
        assertEquals(1, m.get("a"));
        // addToMap hands back the same map it was given.
        assertSame(m, MapTool.addToMap(m, "a", null));
        assertFalse(m.containsKey("a"));
        MapTool.addToMap(m, null, 2);
        assertEquals(0, m.size());

        Hashtable<String, Integer> ht = MapTool.addToHT(null, "a", 1);
        assertEquals(1, ht.get("a"));
        MapTool.addToHT(ht, "a", null);
        MapTool.addToHT(ht, null, 2);
        assertEquals(0, ht.size());
    }
}
