/*
 * Checks DateTool's modifier specs, which can be chained as in "+2M<d". A signed amount with a
 * unit letter shifts a date, < and > round down or up to that unit's boundary, and a {zone} part
 * shifts by a timezone offset. It also checks the null and blank cases and the DateToolException
 * messages for malformed specs. Finally it checks conversions between java.util.Date and the two
 * java.sql types.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateToolTest {

    /**
     * Takes a 1-based month and shifts it to GregorianCalendar's 0-based month.
     */
    private static Date date(int y, int m, int d, int h, int mi, int s) {
        return new GregorianCalendar(y, m - 1, d, h, mi, s).getTime();
    }

    @Test
    void modifiesADateBySpec() {
        // Parts apply left to right: 2024-02-05 10:30:15 plus two months is 2024-04-05 10:30:15,
        // and <d then drops the time to midnight.
        assertEquals(date(2024, 4, 5, 0, 0, 0), DateTool.modifyDate(date(2024, 2, 5, 10, 30, 15), "+2M<d"));
        GregorianCalendar cal = new GregorianCalendar(2024, 0, 31, 8, 0, 0);
        // modifyCalendar changes the calendar passed in and returns that same object; 2024-01-31
        // 08:00 minus three days plus one hour gives 2024-01-28 09:00.
        assertSame(cal, DateTool.modifyCalendar(cal, "-3d+h"));
        assertEquals(date(2024, 1, 28, 9, 0, 0), cal.getTime());
        assertNull(DateTool.modifyDate(null, "+d"));
        // A blank spec gives null, not the unchanged date.
        assertNull(DateTool.modifyDate(new Date(), " "));
    }

    @Test
    void roundsDownAndUp() {
        Date d = date(2024, 2, 5, 10, 30, 15);
        assertEquals(date(2024, 1, 1, 0, 0, 0), DateTool.modifyDate(d, "<y"));
        assertEquals(date(2024, 3, 1, 0, 0, 0), DateTool.modifyDate(d, ">M"));
        // >H rounds 10:30:15 up to 11:00:00.
        assertEquals(date(2024, 2, 5, 11, 0, 0), DateTool.modifyDate(d, ">H"));
        // a date already on the boundary stays
        assertEquals(date(2024, 2, 1, 0, 0, 0), DateTool.modifyDate(date(2024, 2, 1, 0, 0, 0), ">M"));
        // "+0d" changes nothing, "+d" is one day
        assertEquals(d, DateTool.modifyDate(d, "+0d"));
        assertEquals(date(2024, 2, 6, 10, 30, 15), DateTool.modifyDate(d, "+d"));
    }

    @Test
    void shiftsByTimezoneOffsets() {
        Date d = date(2024, 1, 15, 12, 0, 0);
        // Only the millisecond difference is pinned: two hours back for "<{+02:00}" and five for
        // ">{EST@}".
        assertEquals(d.getTime() - 2 * 3600000L, DateTool.modifyDate(d, "<{+02:00}").getTime());
        assertEquals(d.getTime() - 5 * 3600000L, DateTool.modifyDate(d, ">{EST@}").getTime());
    }

    @Test
    void reportsBadSpecsAsDateToolException() {
        Date d = new Date();
        // The fragments identify the check that failed: an unknown unit letter, rounding by weeks,
        // an unknown zone id, and a spec with no leading sign or rounding mark.
        assertTrue(assertThrows(DateToolException.class, () -> DateTool.modifyDate(d, "+3x")).getMessage().contains("Illegal date modifier"));
        assertTrue(assertThrows(DateToolException.class, () -> DateTool.modifyDate(d, "<w")).getMessage().contains("rounding of weeks"));
        assertTrue(assertThrows(DateToolException.class, () -> DateTool.modifyDate(d, "<{Nowhere/Zone}")).getMessage().contains("illegal Timezone"));
        assertTrue(assertThrows(DateToolException.class, () -> DateTool.modifyDate(d, "3d")).getMessage().contains("cannot parse"));
        // A trailing sign with no unit after it is rejected as well.
        assertThrows(DateToolException.class, () -> DateTool.modifyDate(d, "+d-"));
    }

    @Test
    void convertsBetweenDateTypes() {
        Date d = new Date(86400000L);
        // convertSQL turns a plain Date into a Timestamp but hands an existing java.sql.Date back
        // as the same object.
        assertEquals(java.sql.Timestamp.class, DateTool.convertSQL(d).getClass());
        java.sql.Date sd = DateTool.convertSQLDate(d);
        assertSame(sd, DateTool.convertSQL(sd));
        assertEquals(d.getTime(), sd.getTime());
        assertEquals(d.getTime(), DateTool.convertSQLTimestamp(d).getTime());
        assertEquals(Date.class, DateTool.convertDate(sd).getClass());
        assertNull(DateTool.convertDate(null));
        assertNull(DateTool.convertSQL(null));
    }
}
