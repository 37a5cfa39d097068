/*
 * Maps an import file name to a database table name by case-sensitive substring tests, returning
 * the first table constant whose marker occurs in the name, or null when none does. The public int
 * constants file_mit_header and file_ohne_header hold 1 and 0; the table-name strings are
 * package-visible.
 */
package routines;

public class OneKeyImportUtil {
	public static final int file_mit_header=1;
	public static final int file_ohne_header=0;
	static final String WORKPLACE_TABLE_NAME="WORKPLACE";
	static final String WORKPLACE_ADDRESS_TABLE_NAME="WORKPLACE_ADDRESS_RELATION";
	static final String WORKPLACE_ADD_ATTTRIBUTE_TABLE_NAME="WORKPLACE_ADD_ATTRIBUTE";
	static final String ACTIVITY_TABLE_NAME="ACTIVITY";
	static final String ACT_ADD_ATTRIBUTE_TABLE_NAME="ACTIVITY_ADD_ATTRIBUTE";
	static final String INDIVIDUAL_TABLE_NAME="INDIVIDUAL";
	static final String IND_ADD_ATTRIBUTE_TABLE_NAME="INDIVIDUAL_ADD_ATTRIBUTE";
	static final String CODE_TABLE_NAME="CODE";
	static final String CODE2CODE_TABLE_NAME="CODE2CODE";
	static final String RELATION_TABLE_NAME="RELATION";
	static final String ADDRESS_TABLE_NAME="ADDRESS";
	static final String VALIDATION_RESPONSE_TABLE_NAME="VALIDATION_RESPONSE";

	/**
	 * The getTableName method, gets the file name and returns the DB table name.
	 *
	 * @param fileName 		file name
	 * @return  String: 				database table name.
	 */

	public static String getTableName(String fileName)
	{
		// Order matters because markers overlap: "WORKPLACE_ADDRESS" is tested before "WORKPLACE"
		// and "ADDRESS", so WORKPLACE_ADDRESS.csv maps to WORKPLACE_ADDRESS_RELATION, while
		// ADDRESS_CODE.csv hits the CODE test first and maps to CODE. A null fileName throws
		// NullPointerException.
		if(fileName.contains("WORKPLACE_ADDRESS")) 
			return WORKPLACE_ADDRESS_TABLE_NAME;
		else if(fileName.contains("WORKPLACE"))
			return WORKPLACE_TABLE_NAME;
		else if(fileName.contains("WKP_ADD_ATTRIBUTE"))
			return WORKPLACE_ADD_ATTTRIBUTE_TABLE_NAME;
		else if(fileName.contains("ACT_ADD_ATTRIBUTE"))
			return ACT_ADD_ATTRIBUTE_TABLE_NAME;
		else if(fileName.contains("ACTIVITY"))
			return ACTIVITY_TABLE_NAME;
		else if(fileName.contains("IND_ADD_ATTRIBUTE"))
			return IND_ADD_ATTRIBUTE_TABLE_NAME;
		else if(fileName.contains("INDIVIDUAL"))
			return INDIVIDUAL_TABLE_NAME;
		else if(fileName.contains("CODE") && !fileName.contains("CODE2CODE"))
			return CODE_TABLE_NAME;
		else if(fileName.contains("CODE2CODE"))
			return CODE2CODE_TABLE_NAME;
		else if(fileName.contains("IAE_RELATION"))
			return RELATION_TABLE_NAME;
		else if(fileName.contains("ADDRESS")) 
			return ADDRESS_TABLE_NAME;
		else if(fileName.contains("VALIDATION_RESPONSE")) 
			return VALIDATION_RESPONSE_TABLE_NAME;
		else 
			return null;
	}


}
