/*
 * Checks NumberTool.calculate, which evaluates an arithmetic string into a BigDecimal, and
 * isNumber. Operators apply strictly left to right without precedence, and brackets group. Named
 * functions take comma-separated arguments, and malformed input raises IllegalArgumentException
 * with a message naming the problem.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NumberToolTest {

    private static String calc(String pExp) {
        return NumberTool.calculate(pExp).toPlainString();
    }

    @Test
    void calculatesLeftToRight() {
        // No precedence: 2+3 gives 5, and *4 then gives 20.
        assertEquals(new BigDecimal("20"), NumberTool.calculate("2+3*4"));
        assertEquals("14", calc("2+(3*4)"));
        assertEquals("-6", calc("-3*2"));
        // Plain division of 10 by 3 yields 3; DIV's third argument sets the scale instead, giving
        // 3.33 below.
        assertEquals("3", calc("10/3"));
        assertEquals("0.5", calc("1.5-1"));
        assertNull(NumberTool.calculate("  "));
    }

    @Test
    void calculatesFunctions() {
        assertEquals("3.33", calc("DIV(10,3,2)"));
        // At two places, 2.345 becomes 2.35 with HALF_UP, 2.34 with HALF_EVEN since 4 is even, and
        // 2.34 with HALF_DOWN; ROUND matches ROUNDHALFUP.
        assertEquals("2.35", calc("ROUND(2.345,2)"));
        assertEquals("2.35", calc("ROUNDHALFUP(2.345,2)"));
        assertEquals("2.34", calc("ROUNDHALFEVEN(2.345,2)"));
        assertEquals("2.34", calc("ROUNDHALFDOWN(2.345,2)"));
        assertEquals("2.4", calc("ROUNDUP(2.31,1)"));
        assertEquals("2.3", calc("ROUNDDOWN(2.39,1)"));
        assertEquals("-2.3", calc("ROUNDCEILING(-2.39,1)"));
        assertEquals("-2.4", calc("ROUNDFLOOR(-2.31,1)"));
        // Function names ignore case: max(1,-2,2) is 2, plus 3 gives 5.
        assertEquals("5", calc("max(1,-2,2)+3"));
        assertEquals("-2", calc("MIN(1,-2,2)"));
        assertEquals("7", calc("MAX(1,2+5)"));
    }

    @Test
    void rejectsBadExpressions() {
        // Each row is an input and a fragment its exception message must contain.
        String[][] cases = {
            { "2^3", "Invalid operator" },
            { "MAX(1,2", "Unbalanced brackets" },
            { "FOO(1)", "Unknown function" },
            { "DIV(1,2)", "must be 3" },
            { "ROUND(1)", "must be 2" },
            { "MAX()", "must be > 0" },
            { "1,2", "result not a single number" },
            { "(1,2)", "List expression only allowed" },
            { "()", "Empty expression" },
            { "1+", "Calc. argument empty" },
        };
        for (String[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> NumberTool.calculate(c[0]), c[0]);
            assertTrue(e.getMessage().contains(c[1]), c[0] + ": " + e.getMessage());
        }
    }

    @Test
    void checksForIntegers() {
        assertTrue(NumberTool.isNumber("-42"));
        // null counts as a number; otherwise only an optional minus followed by digits passes, so
        // "+1", "1.5" and a lone minus fail.
        assertTrue(NumberTool.isNumber(null));
        assertFalse(NumberTool.isNumber("1.5"));
        assertFalse(NumberTool.isNumber("+1"));
        assertFalse(NumberTool.isNumber("-"));
    }
}
