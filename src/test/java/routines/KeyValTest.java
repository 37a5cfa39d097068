/*
 * Checks KeyVal pairs: a null key reads back as "", getValEscaped goes through the overridable
 * escape hook, and setVal returns the previous value. The static helpers collect keys or values
 * from an array, optionally filtered by a classification bit mask.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KeyValTest {

    /** a job's own pair that escapes quotes for SQL */
    static class SqlKeyVal extends KeyVal {
        SqlKeyVal(String pKey, Object pVal, int pClassification) {
            super(pKey, pVal, pClassification);
        }

        @Override
        protected Object escape(Object pVal) {
            // Doubles each single quote and keeps null as null.
            return pVal == null ? null : StringTool.replace(pVal.toString(), "'", "''");
        }
    }

    @Test
    void holdsPairsAndFiltersByClassification() {
        KeyVal name = new SqlKeyVal("NAME", "O'Hara", 0x0004);
        KeyVal city = new SqlKeyVal("CITY", "Rome", 0x0008);
        KeyVal plain = new KeyVal(null, "x");
        assertEquals("", plain.getKey());
        assertEquals("O''Hara", name.getValEscaped());
        assertEquals("O'Hara", name.setVal("D'Arcy"));
        assertEquals("D''Arcy", name.getValEscaped());
        KeyVal[] all = { name, city, plain };
        assertEquals(Arrays.asList("NAME", "CITY", ""), KeyVal.getKeys(all));
        // Mask 0x0006 shares a bit with NAME's 0x0004 but not with CITY's 0x0008; plain, made
        // without a classification, is still listed.
        assertEquals(Arrays.asList("NAME", ""), KeyVal.getKeys(all, 0x0006));
        assertEquals(Arrays.asList("Rome", "x"), KeyVal.getValues(all, 0x0008));
        assertEquals(Arrays.asList("D''Arcy", "Rome", "x"), KeyVal.getEscapedValues(all));
        plain.set("K", "v", 0);
        // Once plain is given key K and classification 0, it drops out even of the unfiltered key
        // list.
        assertEquals(Arrays.asList("NAME", "CITY"), KeyVal.getKeys(all));
    }

    @Test
    void mergesArrays() {
        KeyVal a = new KeyVal("A", 1);
        KeyVal b = new KeyVal("B", 2);
        KeyVal[] first = { a };
        KeyVal[] merged = KeyVal.merge(first, new KeyVal[] { b });
        assertArrayEquals(new KeyVal[] { a, b }, merged);
        // Merging with null returns the first array itself.
        assertSame(first, KeyVal.merge(first, null));
    }
}
