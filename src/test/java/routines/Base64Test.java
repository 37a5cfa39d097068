/*
 * Checks the Base64 routine and the StringTool wrappers around it. It covers round trips of
 * strings and of bytes, including negative values, and padding for one- and two-byte tails. It
 * also covers line breaking at a given width, and a decoder that skips whitespace and characters
 * outside the alphabet.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Base64Test {

    @Test
    void encodesAndDecodesAsAJobCallsIt() {
        assertEquals("TWFu", Base64.encode("Man").toString());
        byte[] bytes = { 0, -1, 127, -128, 10 };
        // Bytes -1 and -128 must survive encode then decode unchanged.
        assertArrayEquals(bytes, new Base64(Base64.encode(bytes).toString()).decode());
        // The newline and the space inside the encoded text are skipped by the decoder.
        assertEquals("Hello, World", new Base64("SGVsbG8s\nIFdv cmxk").decodeAsString());
        // Width 3 breaks the output after every third character, so "SGVsbG8=" becomes "SGV",
        // "sbG" and "8=".
        assertEquals("SGV\nsbG\n8=", StringTool.encodeBase64("Hello", 3));
        assertEquals("Hello", StringTool.decodeBase64(" SGVs\r\n\tbG8= "));
    }

    @Test
    void padsPartialGroupsAndBreaksLines() {
        assertEquals("TQ==", Base64.encode("M").toString());
        assertEquals("TWE=", Base64.encode("Ma").toString());
        assertEquals("", Base64.encode("").toString());
        assertEquals("M", new Base64("TQ==").decodeAsString());
        assertEquals("Ma", new Base64("TWE=").decodeAsString());
        // A single character is not a complete group of four and decodes to no bytes.
        assertEquals(0, new Base64("T").decode().length);
        // padding outside a complete group and non-ASCII characters are outside the alphabet
        assertEquals(0, new Base64("TQ=").decode().length);
        assertEquals("Man", new Base64("TWFu\u00e9").decodeAsString());
        // a length that is a multiple of the width ends with a line break
        assertEquals("TW\nFu\n", Base64.encode("Man").toString(2));
        // Width 0 means no line breaks at all.
        assertEquals("TWFu", Base64.encode("Man").toString(0));
    }
}
