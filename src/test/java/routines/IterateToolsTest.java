/*
 * Checks the loop bookkeeping of IterateTools. doIterate opens each pass of a named loop,
 * components write counters into globalMap and mark themselves in ok, and finishIterate closes the
 * loop. Counters written during the loop are summed across passes, and each pass's value is kept
 * under a numbered key. Entries of components that were already ok before the loop stay as they
 * were.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IterateToolsTest {

    @Test
    void sumsCountersOverIterations() {
        Map<String, Object> globalMap = new HashMap<String, Object>();
        Map<String, Boolean> ok = new HashMap<String, Boolean>();
        ok.put("tPre_1", true);
        globalMap.put("tPre_1_NB_LINE", 99);
        for (int i = 1; i <= 3; i++) {
            IterateTools.doIterate("tLoop_1", globalMap, ok);
            globalMap.put("tOut_1_NB_LINE", i * 10);
            ok.put("tOut_1", true);
            if (i == 2) {
                globalMap.put("tFilter_1_NB_LINE_OK", 4);
                ok.put("tFilter_1", true);
            }
        }
        IterateTools.finishIterate("tLoop_1", globalMap, ok);
        // 10 + 20 + 30 = 60, while the values of passes one and three stay under the _1 and _3
        // keys.
        assertEquals(60, globalMap.get("tOut_1_NB_LINE"));
        assertEquals(10, globalMap.get("tOut_1_NB_LINE_1"));
        assertEquals(30, globalMap.get("tOut_1_NB_LINE_3"));
        // tFilter_1 ran in pass two only, so its total is that single 4.
        assertEquals(4, globalMap.get("tFilter_1_NB_LINE_OK"));
        assertEquals(99, globalMap.get("tPre_1_NB_LINE"));
        // No _ALL key is created next to the sum.
        assertNull(globalMap.get("tOut_1_NB_LINE_ALL"));
        assertEquals(3, globalMap.get("tLoop_1_ITER"));
        assertEquals(2, globalMap.get("tLoop_1_ITER_COMP_NO"));
        // Lists the components seen during the loop, sorted and framed by pipes, with their count
        // in ITER_COMP_NO; tPre_1 is not among them.
        assertEquals("|tFilter_1|tOut_1|", globalMap.get("tLoop_1_ITER_COMP"));
    }

    @Test
    void guardsTheLoopState() {
        Map<String, Object> globalMap = new HashMap<String, Object>();
        Map<String, Boolean> ok = new HashMap<String, Boolean>();
        // A null loop name is rejected.
        assertThrows(RuntimeException.class, () -> IterateTools.doIterate(null, globalMap, ok));
        IterateTools.doIterate("tLoop_1", globalMap, ok);
        // A second loop cannot start while tLoop_1 is still open.
        assertThrows(RuntimeException.class, () -> IterateTools.doIterate("tLoop_2", globalMap, ok));
        IterateTools.finishIterate("tLoop_1", globalMap, ok);
        assertEquals(1, globalMap.get("tLoop_1_ITER"));
        assertEquals(0, globalMap.get("tLoop_1_ITER_COMP_NO"));
        // With no component run during the loop, the count is 0 and the list key is not set at
        // all.
        assertNull(globalMap.get("tLoop_1_ITER_COMP"));
        // finishing without a start registers and closes at once
        IterateTools.finishIterate("tLoop_3", globalMap, ok);
        assertEquals(0, globalMap.get("tLoop_3_ITER"));
    }
}
