/*
 * Checks the string helpers of StringTool case by case. These cover null-safe conversion and
 * trimming, three replace forms, character keep and filter lists, and joining maps, arrays,
 * collections, enumerations and iterators. They also cover five split forms and padding or cutting
 * to fixed widths. Trimming treats the non-breaking space U+00A0 as blank.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringToolTest {

    @Test
    void convertsAndTrimsNullSafe() {
        assertNull(StringTool.toString(null));
        assertArrayEquals(new String[] { "1", null }, StringTool.toStringArr(new Object[] { 1, null }));
        assertEquals("", StringTool.nullToEmpty((Object) null));
        // A java.sql.Date prints as its date, while a java.util.Date prints as the Timestamp of
        // the same instant.
        assertEquals("1970-01-01", StringTool.nullToEmpty(java.sql.Date.valueOf("1970-01-01")));
        assertEquals(new java.sql.Timestamp(0).toString(), StringTool.nullToEmpty(new java.util.Date(0)));
        assertEquals(0, StringTool.nullToEmpty((String[]) null).length);
        assertEquals("b", StringTool.nvl(null, "b"));
        assertTrue(StringTool.isTrimmedEmptyOrNull("\u00A0 "));
        // trimmedEmptyToNull returns a non-blank string untrimmed, whereas trimEmptyToNull returns
        // it trimmed.
        assertEquals(" a ", StringTool.trimmedEmptyToNull(" a "));
        assertNull(StringTool.trimEmptyToNull("\u00A0"));
        assertEquals("a", StringTool.trimEmptyToNull(" a\u00A0"));
        assertNull(StringTool.emptyToNull(""));
        // The leading match is removed repeatedly, so "aaa" with "a" becomes empty.
        assertEquals("c-x", StringTool.ltrim("abc-x", "ab"));
        assertEquals("", StringTool.ltrim("aaa", "a"));
        // An empty value stays empty without prefix or suffix, and a null prefix just adds the
        // suffix.
        assertEquals("", StringTool.embed("", "<", ">"));
        assertEquals("V<", StringTool.embed("V", null, "<"));
    }

    @Test
    void replacesInThreeForms() {
        // The n-th character of the list is replaced by the n-th string, so S becomes h and g
        // becomes l, turning "Spring Meeting" into "hprinl Meetinl".
        assertEquals("hprinl Meetinl", StringTool.replace("Spring Meeting", "Sg", new String[] { "h", "l", "o" }));
        assertEquals("a--b--c", StringTool.replace("a.b.c", '.', "--"));
        // Matches are taken left to right without overlap: "aaa" gives "b" plus the leftover "a".
        // An empty search string changes nothing.
        assertEquals("ba", StringTool.replace("aaa", "aa", "b"));
        assertEquals("abc", StringTool.replace("abc", "", "x"));
        assertNull(StringTool.replace(null, 'a', "x"));
    }

    @Test
    void cutsAndFiltersCharacters() {
        // A negative end counts from the end, so "abcdef" from 1 to 6-2=4 gives "bcd". A start
        // past the end gives "", and a negative start is clamped to 0.
        assertEquals("bcd", StringTool.subString("abcdef", 1, -2));
        assertEquals("", StringTool.subString("abc", 5, 10));
        assertEquals("abc", StringTool.subString("abc", -1, 10));
        // keepAllowed replaces each character outside the set with the third argument, or drops it
        // when none is given; an empty set replaces every character. filterForbidden works the
        // other way, and a null set keeps everything.
        assertEquals("a_b_", StringTool.keepAllowed("a1b2", "ab", "_"));
        assertEquals("ab", StringTool.keepAllowed("a1b2", "ab"));
        assertEquals("***", StringTool.keepAllowed("abc", "", "*"));
        assertEquals("12", StringTool.filterForbidden("a1b2", "ab"));
        assertEquals("_1_2", StringTool.filterForbidden("a1b2", "ab", "_"));
        assertEquals("a1", StringTool.filterForbidden("a1", null));
    }

    @Test
    void listsMapsArraysCollectionsAndNestings() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("b", 2);
        m.put("a", 1);
        assertEquals("b=2;a=1", StringTool.list(m, "=", ";"));
        // listStringKeyOrdered sorts by key, while list keeps the map's own order.
        assertEquals("a=1;b=2", StringTool.listStringKeyOrdered(m, "=", ";"));
        // With true, nulls and duplicates are left out; with false, duplicates stay.
        assertEquals("x,y", StringTool.list(new Object[] { "x", null, "y", "x" }, ",", true));
        assertEquals("x,y,x", StringTool.list(Arrays.asList("x", "y", "x"), ",", false));
        assertEquals("1|2", StringTool.list(Collections.enumeration(Arrays.asList(1, 2)), "|", false));
        // A null separator joins the items with nothing between them.
        assertEquals("12", StringTool.list(Arrays.asList(1, 2).iterator(), null, false));
        List<Object> nested = Arrays.asList(1, new Object[] { 2, 3 }, Arrays.asList(4).iterator());
        // Nested arrays and iterators are listed recursively, each wrapped in the given brackets.
        // A null iterator still yields the empty pair "[]", whereas a null array without brackets
        // yields "".
        assertEquals("[1,[2,3],[4]]", StringTool.list(nested, ",", false, "[", "]"));
        assertEquals("[]", StringTool.list((java.util.Iterator<Object>) null, ",", false, "[", "]"));
        assertEquals("", StringTool.list((Object[]) null, ",", false));
    }

    @Test
    void splitsInFiveForms() {
        // The last piece may be shorter than the width, and width 0 gives null.
        assertArrayEquals(new String[] { "abcd", "efgh", "ij" }, StringTool.splitString("abcdefghij", 4));
        assertNull(StringTool.splitString("abc", 0));
        // The one-argument form takes the first character as the separator and needs the string to
        // end with it. "|" alone gives null, and a missing trailing separator throws.
        assertArrayEquals(new String[] { "a", "b" }, StringTool.splitString("|a|b|"));
        assertNull(StringTool.splitString("|"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> StringTool.splitString("|a|b"));
        // Empty fields are kept, including a trailing one, for a char or string separator alike;
        // an empty separator returns the whole string.
        assertArrayEquals(new String[] { "a", "", "b", "" }, StringTool.splitString("a,,b,", ','));
        assertArrayEquals(new String[] { "a", "b", "" }, StringTool.splitString("a::b::", "::"));
        assertArrayEquals(new String[] { "a::b" }, StringTool.splitString("a::b", ""));
        // Quoted fields may contain the separator, and a doubled quote stands for one quote.
        assertArrayEquals(new String[] { "a\"b", "c", "", "d,e" }, StringTool.splitString("\"a\"\"b\",c,,\"d,e\"", ',', '"'));
        assertArrayEquals(new String[] { "a", "" }, StringTool.splitString("a,", ',', '"'));
    }

    @Test
    void countsMeasuresPadsAndCuts() {
        assertEquals(2, StringTool.count("a.b.", '.'));
        assertEquals(0, StringTool.count(null, '.'));
        assertEquals(0, StringTool.length(null));
        // maxRString keeps the left part and fits the marker inside the width: "abcdef" at 4 gives
        // "ab..". maxLString keeps the right part instead.
        assertEquals("ab..", StringTool.maxRString("abcdef", 4, ".."));
        assertEquals("abcd", StringTool.maxRString("abcd", 4, ".."));
        assertEquals("def", StringTool.maxLString("abcdef", 3));
        assertEquals("..ef", StringTool.maxLString("abcdef", 4, ".."));
        assertEquals("ab00", StringTool.minRString("ab", 4, '0'));
        assertEquals("007", StringTool.minLString("7", 3, '0'));
        // normRString pads or cuts to exactly the width, keeping the left side and ending a cut
        // with the marker, as in "abc~". normLString pads on the left and, when cutting, keeps the
        // right side: "123456" at 4 gives "3456".
        assertEquals("abc~", StringTool.normRString("abcdef", 4, ' ', "~"));
        assertEquals("ab  ", StringTool.normRString("ab", 4, ' '));
        assertEquals("00042", StringTool.normLString("42", 5, '0'));
        assertEquals("3456", StringTool.normLString("123456", 4, '0'));
        assertEquals("~456", StringTool.normLString("123456", 4, '0', "~"));
        // normLRString cuts keeping the left but pads on the left; normRLString cuts keeping the
        // right but pads on the right.
        assertEquals("abcd", StringTool.normLRString("abcdef", 4, ' '));
        assertEquals("  ab", StringTool.normLRString("ab", 4, ' '));
        assertEquals("~def", StringTool.normRLString("abcdef", 4, ' ', "~"));
        assertEquals("ab  ", StringTool.normRLString("ab", 4, ' '));
        // A count of 0 gives an empty string.
        assertFalse(StringTool.repeat("ab", 0).length() > 0);
    }
}
