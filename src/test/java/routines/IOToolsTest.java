/*
 * Checks that absRelPath prefixes the base only onto relative paths and leaves absolute ones and a
 * null base alone. Each further argument is applied to the result so far, and a null part is
 * skipped.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IOToolsTest {

    @Test
    void prefixesOnlyRelativePaths() {
        assertEquals("/data/./in.csv", IOTools.absRelPath("/data/", "./in.csv"));
        assertEquals("/abs/in.csv", IOTools.absRelPath("/data/", "/abs/in.csv"));
        assertEquals("./in.csv", IOTools.absRelPath(null, "./in.csv"));
        assertEquals("/data/./in/./a", IOTools.absRelPath("/data/", "./in/", "./a"));
        assertEquals("/in/./a", IOTools.absRelPath("/data/", "/in/", "./a"));
        assertEquals("/data/./a", IOTools.absRelPath("/data/", null, "./a"));
    }
}
