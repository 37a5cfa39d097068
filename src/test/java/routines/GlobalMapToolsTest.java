/*
 * Checks GlobalMapTools against a globalMap keyed as component name plus suffix, such as
 * tIn_1_NB_LINE. findComponentList picks the components that have an entry for a suffix, minus an
 * exclusion set, and sumUpEntries adds the numeric entries. dumpComponentStats prints one line per
 * component from the start, end and ok maps and returns the components that are not done.
 * System.out is swapped for a buffer during the dump and restored in finally.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GlobalMapToolsTest {

    @Test
    void findsAndSumsComponentEntries() {
        Map<String, Object> globalMap = new HashMap<String, Object>();
        globalMap.put("tIn_1_NB_LINE", 10);
        globalMap.put("tIn_2_NB_LINE", 0);
        globalMap.put("tIn_3_NB_LINE", 5L);
        globalMap.put("tIn_4_NB_LINE", "n/a");
        Set<String> comps = new HashSet<String>(Arrays.asList("tIn_1", "tIn_2", "tIn_3", "tIn_4", "tIn_5"));
        // With false, tIn_2 drops out as excluded and tIn_5 for having no entry, while tIn_4's
        // non-numeric entry still counts.
        assertEquals(new HashSet<String>(Arrays.asList("tIn_1", "tIn_3", "tIn_4")),
            GlobalMapTools.findComponentList(globalMap, comps, GlobalMapTools.C_NB_LINE, Collections.singleton("tIn_2"), false));
        // With true and only tIn_3 excluded, tIn_2, whose value is 0, also leaves the result.
        assertEquals(new HashSet<String>(Arrays.asList("tIn_1", "tIn_4")),
            GlobalMapTools.findComponentList(globalMap, comps, GlobalMapTools.C_NB_LINE, Collections.singleton("tIn_3"), true));
        // null and non-numeric entries are skipped
        assertEquals(15, GlobalMapTools.sumUpEntries(globalMap, comps, GlobalMapTools.C_NB_LINE));
    }

    @Test
    void dumpsStatsAndReturnsComponentsNotDone() {
        Map<String, Object> globalMap = new HashMap<String, Object>();
        globalMap.put("tIn_1_NB_LINE", 7);
        Map<String, Long> start = new HashMap<String, Long>();
        Map<String, Long> end = new HashMap<String, Long>();
        Map<String, Boolean> ok = new HashMap<String, Boolean>();
        // Every component starts at 1000 ms, so each elapsed time below is its end minus 1000.
        for (String c : new String[] { "tIn_1", "tMap_1", "tOut_1", "tOut_2", "tRun_1" }) start.put(c, 1000L);
        end.put("tIn_1", 1250L);
        end.put("tMap_1", 1100L);
        ok.put("tIn_1", true);
        ok.put("tMap_1", false);
        ok.put("tOut_1", false);
        ok.put("tRun_1", false);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        Set result;
        try {
            // tRun_1 is passed as the running component, which is why it is missing from the
            // result.
            result = GlobalMapTools.dumpComponentStats(globalMap, start, end, ok, "tRun_1");
        } finally {
            System.setOut(out);
        }
        assertEquals(new HashSet<String>(Arrays.asList("tMap_1", "tOut_1", "tOut_2")), result);
        String[] lines = buf.toString().split("\n");
        // tIn_1 has end 1250 (250 ms) and ok true, which makes it done, and its NB_LINE of 7 is
        // appended as #7. tMap_1 has an end but ok false (ABORT), tOut_1 has no end and ok false
        // (ABORTEX), tOut_2 has no ok entry (???), and tRun_1 is active.
        assertTrue(lines[0].startsWith("tIn_1....") && lines[0].endsWith("250 ms - done     #7"), lines[0]);
        assertTrue(lines[1].endsWith("100 ms - ABORT   "), lines[1]);
        assertTrue(lines[2].endsWith("... ms - ABORTEX "), lines[2]);
        assertTrue(lines[3].endsWith("... ms - ???     "), lines[3]);
        assertTrue(lines[4].endsWith("... ms - active  "), lines[4]);
    }
}
