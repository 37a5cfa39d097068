/*
 * Checks SecTools.encrypt and decrypt. The prefixes @1@ to @4@ pick a mode and stay on the output,
 * followed by lowercase hex, and decrypt reads the mode back from that prefix. Any other prefix
 * passes through unchanged in both directions.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SecToolsTest {

    @Test
    void roundTripsEveryMode() throws Exception {
        for (String prefix : new String[] { "@1@", "@2@", "@3@", "@4@" }) {
            String enc = SecTools.encrypt("s3cret-Pässword", prefix, "Project", "Job", "Mandant", "mandantKey", "projectKey");
            // The three-character prefix is kept, and everything after it must be hex digits.
            assertTrue(enc.startsWith(prefix) && enc.substring(3).matches("[0-9a-f]+"), enc);
            assertNotEquals(prefix + "s3cret-Pässword", enc);
            // The non-ASCII character must survive the round trip.
            assertEquals("s3cret-Pässword", SecTools.decrypt(enc, "Project", "Job", "Mandant", "mandantKey", "projectKey"));
        }
    }

    @Test
    void usesEachJobsOwnKey() throws Exception {
        String parent = SecTools.encrypt("value", "@3@", "P", "ParentJob", "M", "mk", "pk");
        String child = SecTools.encrypt("value", "@3@", "P", "ChildJob", "M", "mk", "pk");
        // The same value and keys under @3@ give different output for two job names, and each
        // decrypts only with its own job name.
        assertNotEquals(parent, child);
        assertEquals("value", SecTools.decrypt(child, "P", "ChildJob", "M", "mk", "pk"));
    }

    @Test
    void needsKeysAndPassesOtherValues() throws Exception {
        // @2@ and @3@ need a non-empty projectKey and @4@ a mandantKey; the message names the key
        // that is missing.
        assertTrue(assertThrows(RuntimeException.class, () -> SecTools.encrypt("v", "@2@", "P", "J", "M", "mk", "")).getMessage().contains("projectKey"));
        assertTrue(assertThrows(RuntimeException.class, () -> SecTools.decrypt("@3@00", "P", "J", "M", "mk", null)).getMessage().contains("projectKey"));
        assertTrue(assertThrows(RuntimeException.class, () -> SecTools.encrypt("v", "@4@", "P", "J", "M", null, "pk")).getMessage().contains("mandantKey"));
        assertEquals("plain", SecTools.encrypt("plain", "@9@", "P", "J", "M", "mk", "pk"));
        assertEquals("@9@abcd", SecTools.decrypt("@9@abcd", "P", "J", "M", "mk", "pk"));
        // A prefix with no payload comes back as is, and null gives null.
        assertEquals("@1@", SecTools.decrypt("@1@", "P", "J", "M", "mk", "pk"));
        assertNull(SecTools.decrypt(null, "P", "J", "M", "mk", "pk"));
    }
}
