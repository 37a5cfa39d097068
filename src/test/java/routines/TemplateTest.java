/*
 * Checks Template.expand, which replaces bracketed specs with values from KeyVal arrays, context
 * properties ([name]), globalMap ([$name]) and context macros ([@name(args)]). Each value can then
 * pass through a chain of dot-separated functions. Unknown names expand to nothing, and a
 * backslash escapes a bracket. Errors are TemplateSyntaxExceptions that may wrap one another,
 * which is why failure unwraps them. A TemplateElementRequest supplied by the caller is asked for
 * names that no other source holds. expandDirty is a static switch that one test sets and then
 * resets in finally.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TemplateTest {

    /**
     * A holds a pipe list for SPLIT and MULTIEXPAND, S has spaces at both ends for TRIM, and E is
     * empty for DEFAULT and the boolean functions. P contains brackets and a backslash that must
     * come back literally.
     */
    private static final KeyVal[] VALUES = {
        new KeyVal("A", "x|y"), new KeyVal("B", "ab"), new KeyVal("C", "abcde"), new KeyVal("S", " a b "),
        new KeyVal("E", ""), new KeyVal("N", "1234.565"), new KeyVal("D", "2024-02-28"), new KeyVal("V", "1"),
        new KeyVal("P", "a[b]\\c"), new KeyVal("I", "5") };

    private static String expand(String pDefinition) {
        return Template.expand(pDefinition, VALUES);
    }

    /** the message of the innermost TemplateSyntaxException */
    private static String failure(String pDefinition, KeyVal[] pValues, Properties pContext, TemplateElementRequest pReq) {
        // globalMap and the caller data are passed as null.
        Throwable t = assertThrows(TemplateSyntaxException.class, () -> Template.expand(pDefinition, pValues, pContext, null, pReq, null));
        while (t.getCause() instanceof TemplateSyntaxException) t = t.getCause();
        return t.getMessage();
    }

    @Test
    void expandsReplacementsContextGlobalsAndMacros() {
        Properties context = new Properties();
        context.setProperty("name", "World");
        context.setProperty("letter", "<{0}|{1}>");
        Map<String, Object> globalMap = new HashMap<String, Object>();
        globalMap.put("rows", 42);
        // The quotes keep "a,b" as one macro argument filling {0}, and a missing second argument
        // leaves {1} empty.
        assertEquals("ab World 42 <a,b|c> <x|>", Template.expand("[b] [name] [$rows] [@letter(\"a,b\",c)] [@letter(x)]",
            new KeyVal[] { new KeyVal("b", "ab") }, context, globalMap, null, null));
        // [*] lists every KeyVal as its spec on its own line, with the key upper-cased, so "b"
        // comes out as [B].
        assertEquals("[A]\n[B]", Template.expand("[*]", new KeyVal[] { new KeyVal("A", "1"), new KeyVal("b", "ab") }));
        assertEquals("Hello World", Template.expand("Hello [name]", context));
        context.setProperty("v", "1");
        context.setProperty("cnt", "10");
        // ASSIGN, INC, DEC and CASSIGN print nothing and change the context in place. v becomes 9,
        // and cnt goes 10, 11, 12, then minus 4 to 8. CASSIGN sets name to Bo because the value is
        // non-empty.
        assertEquals("9 12 8 Bo", Template.expand("[v.ASSIGN(\"9\")][v] [cnt.INC()][cnt.INC()][cnt] [cnt.DEC(4)][cnt] [name.CASSIGN(\"Bo\")][name]", context));
        assertEquals("ab", Template.expand("[B]", VALUES, context));
    }

    @Test
    void keepsEscapesAndDropsUnknownNames() {
        // Escaped brackets print literally, P's own brackets and backslash are not expanded again,
        // and the unknown Q gives "".
        assertEquals("[B] a[b]\\c A[B]\\C |", expand("\\[B\\] [P] [P.UPPER()] [Q]|"));
        // An array value prints pipe-joined, and MULTIEXPAND expands its template once per
        // element.
        assertEquals("p|q <p><q>", Template.expand("[AR] [AR.MULTIEXPAND(\"<[AR]>\")]", new KeyVal[] { new KeyVal("AR", new String[] { "p", "q" }) }));
        assertTrue(failure("[B", VALUES, null, null).startsWith("missing Bracket"));
        assertEquals("Illegal function name: NOPE", failure("[B.NOPE()]", VALUES, null, null));
        assertTrue(failure("[B.UPPER]", VALUES, null, null).startsWith("Incomplete parameterlist"));
        // The context is present but lacks m, whereas the next case passes no context at all.
        assertTrue(failure("[@m(x]", VALUES, new Properties(), null).contains("incomplete parameter list"));
        assertTrue(failure("[@m]", VALUES, null, null).contains("context not passed"));
    }

    @Test
    void detectsLoops() {
        // a value that is not a String is not escaped, so its specs expand
        KeyVal[] loop = { new KeyVal("L", new StringBuilder("x[L]")) };
        // The message names the chain of specs that led back to itself, here L->L.
        assertTrue(failure("[L]", loop, null, null).startsWith("Loop at Template-Expansion detected: L->L"));
    }

    @Test
    void foldsNestedResultsWhenDirty() {
        // The nested "ab" padded to 3 gives "ab_"; with expandDirty on, the same spec gives "ab__"
        // while P still comes back literal.
        assertEquals("ab_", expand("[.EXPAND(\"[B]\").FORMAT(3,\"_\")]"));
        Template.expandDirty = true;
        try {
            assertEquals("ab__ a[b]\\c", expand("[.EXPAND(\"[B]\").FORMAT(3,\"_\")] [P]"));
        } finally {
            Template.expandDirty = false;
        }
    }

    @Test
    void runsEveryFunction() {
        // Each row pairs a definition with its expansion against VALUES. FORMAT with a plain width
        // pads and cuts, +width only pads and -width only cuts. CHECK, AND, OR and NOT give "x"
        // for true and "" for false. SPLIT with -1 takes the last piece, with 0 the first, and out
        // of range gives "". FORMATDATE's "+1d" runs a DateTool modifier, turning 2024-02-28 into
        // 29.02.2024. Reading 1234.565 with the German pattern treats the dot as grouping, giving
        // 1234565.
        String[][] cases = {
            { "[S.TRIM()]|[S.TRIM(L)]|[S.TRIM(R)]|", "a b|a b | a b|" },
            { "[B.UPPER().LOWER()]", "ab" },
            { "[B.EMBED(\"<\",\">\")][E.EMBED(\"<\",\">\")] [B.EMBED(\"<\")]", "<ab> <" },
            { "[B.EMBEDT(\"[C]\",\"-\")]", "abcdeab-" },
            { "[E.DEFAULT(\"d\")][B.DEFAULT(\"d\")][E.DEFAULTT(\"[B]\")]", "dabab" },
            { "[B.LPAD(5,\"0\")] [C.LPAD(3,\"0\")]", "000ab abcde" },
            { "[B.RPAD(5,\"-\")]", "ab---" },
            { "[B.FORMAT(4)]|[C.FORMAT(3)] [C.FORMAT(3,L)] [B.FORMAT(+4,\"_\")] [C.FORMAT(+3)] [C.FORMAT(-3)] [B.FORMAT(-4)]", "ab  |abc cde ab__ abcde abc ab" },
            { "[C.COPY(2)] [C.COPY()] [C.COPY(3,1)]|", "cde abcde |" },
            { "[N.FORMATNUMBER(\"\",\"en_US:#,##0.00\")] [N.FORMATNUMBER()] [N.FORMATNUMBER(\"de_DE:#,##0.###\",\"0\")]", "1,234.57 1234.565 1234565" },
            { "[B.CLEAR(\"x\",\"ab\")]|[B.CLEAR(\"x\")]", "|ab" },
            { "[B.ASSIGN(\"q\")][B] [V.ASSIGN(,\"Z\")][Z] [Z.ASSIGN(\"\")][Z]|", "q 1 |" },
            { "[E.CASSIGN(\"q\",\"Z\")][Z]|[B.CASSIGN(,\"Z\")][Z] [B.CASSIGN(\"\",\"Z\")][Z]|", "|ab |" },
            { "[V.SWITCH(\"yes\",\"1\",\"no\",\"0\")] [V.SWITCH(\"yes\",\"2\",\"def\")] [V.SWITCH(,\"1\")] [V.SWITCH(\"\",\"1\")]|", "yes def 1 |" },
            { "[V.SWITCHT(\"[B]\",\"[V]\")]", "ab" },
            { "[C.REPLACESTR(\"b\",\"X\",\"d\")] [C.REPLACESTRT(\"[B]\",\"[V]\")]", "aXce 1cde" },
            { "[C.COPYSTR(1,3)] [C.SUBSTR(-2)] [C.COPYSTR(1,-1)] [C.SUBSTR(-4,10)]", "bc de bcd bcde" },
            { "[C.KEEP(\"ace\")] [C.KEEP(\"ace\",\"*\")] [C.KEEPT(\"[B]\")]", "ace a*c*e ab" },
            { "[C.FILTER(\"ace\")] [C.FILTER(\"ace\",\"*\")] [C.FILTERT(\"[B]\")]", "bd *b*d* cde" },
            { "[I.EMBED(\"2*\",\"\").CALC()]", "10" },
            { "[A.MULTIEXPAND(\"<[A]>\",\"|\",\", \")] [V.MULTIEXPAND(\"[V]\")] [W.MULTIEXPAND(\"[W]\",\"<*|,; *>\")]", "<x>, <y> 1 " },
            { "[X.DEFAULT(\"p|q\").MULTIEXPAND(\"<[X]>\")][X]|", "<p><q>|" },
            { "[B.EXPAND()] [E.EXPAND(\"x\")]|[.EXPAND(\"[B]!\")]", "ab |ab!" },
            { "[I.ASSIGN(\"B\",\"R\")][R.LOOKUP()]", "ab" },
            { "[A.SPLIT(\"|\",-1)] [A.SPLIT(\"|\",0)] [A.SPLIT(\"|\",5)]|[A.SPLITT(\"[A.COPY(1,2)]\",1)]", "y x |y" },
            { "[B.ENCODEBASE64()] [B.ENCODEBASE64().DECODEBASE64()]", "YWI= ab" },
            { "[I.INC()][I] [I.INC(2,\"K\")][K] [I.DEC()][I]", "6 2 5" },
            { "[D.FORMATDATE(\"\",\"dd.MM.yyyy\",\"+1d\")] [D.FORMATDATE(\"yyyy-MM-dd\",\"yyyyMMdd\")] [D.FORMATDATE()] [E.FORMATDATE()]|", "29.02.2024 20240228 2024-02-28 00:00:00.0 |" },
            { "[V.CHECK(\"==\",\"1\")]|[V.CHECK(\"<\",\"[I]\")]|[V.CHECK(\"<>\",\"1\")]|", "x|x||" },
            { "[V.AND(\"y\")]|[E.AND(\"y\")]|[V.AND(\"a\",\"==\",\"[B.COPY(0,1)]\")]|", "x||x|" },
            { "[E.OR(\"y\")]|[E.OR(\"a\",\"!=\",\"a\")]|[V.OR(\"\")]|", "x||x|" },
            { "[E.NOT()]|[V.NOT()]|", "x||" },
        };
        for (String[] c : cases) {
            assertEquals(c[1], expand(c[0]), c[0]);
        }
        // Each remaining failure is matched by the start of its exact message text.
        assertTrue(failure("[V.CHECK(\"~\",\"1\")]", VALUES, null, null).startsWith("Operator unknown"));
        assertTrue(failure("[B.INC()]", VALUES, null, null).startsWith("Illegal value in 'B'"));
        assertTrue(failure("[B.TRIM(X)]", VALUES, null, null).startsWith("Unkown option in 'TRIM'"));
        assertTrue(failure("[B.FORMAT(2,X)]", VALUES, null, null).startsWith("Illegal direction"));
        assertTrue(failure("[B.LPAD(2,\"0\",1)]", VALUES, null, null).startsWith("Illegal number of parameters(3) in 'LPAD'"));
    }

    @Test
    void reachesFormatAndCopyAndChainsAfterPadding() {
        Map<String, Object> vars = new HashMap<String, Object>();
        assertEquals("__ab", expand("[B.FORMAT(4,\"_\",L)]"));
        assertEquals("bc", expand("[C.COPY(1,3)]"));
        // RPAD pads first, and UPPER then works on the padded value.
        assertEquals("B----", Template.expand("[B.RPAD(5,\"-\").UPPER()]", new KeyVal[] { new KeyVal("B", "b") }));
        assertEquals("002024", expand("[D.FORMATDATE(\"\",\"yyyy\").LPAD(6,\"0\")]"));
        // INC and DEC on absent names start from 0: INC(-2) gives -2 and DEC(-2) gives 2.
        assertEquals("-2 2", Template.expand("[I.INC(-2)][I] [J.DEC(-2)][J]", new KeyVal[0]));
    }

    @Test
    void asksTheCallerForUnknownNames() {
        final int[] calls = { 0 };
        // Counts its calls. For T it returns a transient result built from the caller data and the
        // count, for K a plain value, and null otherwise.
        TemplateElementRequest req = (pSrc, pData, pKey, pCaller) -> {
            calls[0]++;
            return "T".equals(pKey) ? Template.createTransientTERResult(pData + "" + calls[0]) : "K".equals(pKey) ? "k" + calls[0] : null;
        };
        // T is asked on each use (d1, d2), while K's first answer is reused (k3 twice). Z gives
        // null and expands empty, which makes 4 calls: T, T, K, Z.
        assertEquals("d1d2k3k3|", Template.expand("[T][T][K][K][Z]|", null, null, null, req, "d"));
        assertEquals(4, calls[0]);

        TemplateElementRequestWithExpandAccess access = new TemplateElementRequestWithExpandAccess() {
            @Override
            public Object getTemplateValue(Template pSrc, Object pOrigValue, String pk, String pCaller) {
                // expandTemplateN expands a nested template from inside the callback, using the
                // values of the expansion that called it.
                return "W".equals(pk) ? expandTemplateN("<[B.UPPER()]>") : null;
            }
        };
        assertEquals("<AB>", Template.expand("[W]", VALUES, null, null, access, null));
        // Called directly, outside any expansion, the same callback throws.
        assertThrows(TemplateSyntaxException.class, () -> access.getTemplateValue(null, null, "W", "W"));
    }

    @Test
    void printsTheSelfTestTable() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // main runs a built-in self-test and prints a table.
            Template.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().trim().split("\n");
        String header = lines[0];
        assertTrue(header.startsWith("TstNo"), header);
        assertTrue(lines.length > 5, buf.toString());
        // Rows start at index 2, skipping the header and the line under it, and stop before the
        // closing line of dashes.
        for (int i = 2; i < lines.length - 1; i++) {
            assertTrue(lines[i].trim().endsWith("| ok"), lines[i]);
            // Every '|' in the header must have a '|' one place to its right in each row, so the
            // columns line up.
            for (int p = header.indexOf('|'); p >= 0; p = header.indexOf('|', p + 1)) {
                assertEquals('|', lines[i].charAt(p + 1), "column at " + p + " in " + lines[i]);
            }
        }
        assertTrue(lines[lines.length - 1].matches("-+"));
    }
}
