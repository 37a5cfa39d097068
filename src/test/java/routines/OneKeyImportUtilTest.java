/*
 * Checks getTableName, which maps an import file name to its target table. A numbered suffix such
 * as _01 is not part of the table name, and the prefixes WKP, ACT and IND map to the full
 * WORKPLACE, ACTIVITY and INDIVIDUAL names. A lower-case name matches nothing and gives null.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class OneKeyImportUtilTest {

    @Test
    void mapsFileNamesToTables() {
        // The order of checks matters: WORKPLACE_ADDRESS_01 must reach WORKPLACE_ADDRESS_RELATION
        // rather than WORKPLACE, and CODE2CODE must not fall to CODE.
        assertEquals("WORKPLACE_ADDRESS_RELATION", OneKeyImportUtil.getTableName("WORKPLACE_ADDRESS_01.csv"));
        assertEquals("WORKPLACE", OneKeyImportUtil.getTableName("WORKPLACE_01.csv"));
        assertEquals("WORKPLACE_ADD_ATTRIBUTE", OneKeyImportUtil.getTableName("WKP_ADD_ATTRIBUTE.csv"));
        assertEquals("ACTIVITY_ADD_ATTRIBUTE", OneKeyImportUtil.getTableName("ACT_ADD_ATTRIBUTE.csv"));
        assertEquals("ACTIVITY", OneKeyImportUtil.getTableName("ACTIVITY.csv"));
        assertEquals("INDIVIDUAL_ADD_ATTRIBUTE", OneKeyImportUtil.getTableName("IND_ADD_ATTRIBUTE.csv"));
        assertEquals("INDIVIDUAL", OneKeyImportUtil.getTableName("INDIVIDUAL.csv"));
        assertEquals("CODE", OneKeyImportUtil.getTableName("CODE.csv"));
        assertEquals("CODE2CODE", OneKeyImportUtil.getTableName("CODE2CODE.csv"));
        // A file starting with IAE_RELATION goes to RELATION, not ADDRESS.
        assertEquals("RELATION", OneKeyImportUtil.getTableName("IAE_RELATION_ADDRESS.csv"));
        assertEquals("ADDRESS", OneKeyImportUtil.getTableName("ADDRESS.csv"));
        assertEquals("VALIDATION_RESPONSE", OneKeyImportUtil.getTableName("VALIDATION_RESPONSE.csv"));
        assertNull(OneKeyImportUtil.getTableName("address.csv"));
    }
}
