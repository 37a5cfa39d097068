package routines.system;

import java.util.HexFormat;

/**
 * Stand-in for the job runtime's routines.system.Hex, which the runtime that loads these routines
 * provides and no registry serves. It holds only the members SecTools calls and hands the hex work
 * on to java.util.HexFormat.
 */
public class Hex {

    /**
     * @param pData hex digits, two per byte
     * @return the decoded bytes
     */
    public static byte[] decodeHex(char[] pData) {
        return HexFormat.of().parseHex(new String(pData));
    }

    /**
     * @param pData bytes to encode
     * @return two lowercase hex digits per byte
     */
    public static String encodeHexString(byte[] pData) {
        return HexFormat.of().formatHex(pData);
    }
}
