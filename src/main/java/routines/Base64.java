package routines;

/**
 * <p>
 * This class implements a Base64 Class as defined in <a href = "http://www.ietf.org/rfc/rfc2045.txt">RFC2045</a>
 * </p>
 * <p>
 * Base64 refers to the content encoding specification in Section 6.8 of RFC2045.
 * </p>
 */
public class Base64 {

  /**
   * Holds the encoded characters as bytes; decode() translates a copy to their 6-bit values.
   */
  byte[] b64;

  /**
   * Creates a Base64 Object from an encoded String
   */
  public Base64(String pB64) {
    b64 = StringTool.replace(StringTool.nullToEmpty(pB64), "\n\r\t \0x00", new String[] { "", "", "", "", "" }).getBytes();
  }

  /**
   * Stores the given array as is, without copying; encode() passes already translated characters.
   */
  protected Base64(byte[] pB64) {
    b64 = pB64;
  }

  /**
   * Encodes a String into Base64 Format
   * No blanks or line breaks are inserted.
   * @param pToEncode
   *            A String to encode.
   * @return A new Base64 String from the given String.
   */
  public static Base64 encode(String pToEncode) {
    return encode(pToEncode.getBytes());
  }

  /**
   * Encodes a byte array into Base64 Format
   * No blanks or line breaks are inserted.
   * @param pToEncode
   *            a byte array to encode.
   * @return A new Base64 String from the given bytes.
   */
  public static Base64 encode(byte[] pToEncode) {
    byte[] toEncode = pToEncode;
    // Every started group of 3 input bytes becomes 4 characters, e.g. 5 bytes give (5+2)/3*4 = 8
    // characters. Empty input gives an empty array.
    byte[] enc = new byte[(toEncode.length + 2) / 3 * 4];
    int mPos = 0;  
    int mDest = 0;
    // Runs only while a full 3-byte group remains (mPos+2 < length); the last 1 or 2 bytes are
    // handled below.
    while (mPos < toEncode.length - 2) {
      enc[mDest++] = (byte) ((toEncode[mPos] & 0xfc) >>> 2);
      // Java evaluates the left operand first, so mPos++ reads the current byte before the right
      // side reads the next one. The mask after >>> is needed because the byte is sign-extended to
      // int before the shift.
      enc[mDest++] = (byte) (((toEncode[mPos++] & 0x3) << 4) | ((toEncode[mPos] >>> 4) & 0xf));
      enc[mDest++] = (byte) (((toEncode[mPos++] & 0xf) << 2) | ((toEncode[mPos] >>> 6) & 0x3));
      enc[mDest++] = (byte) (toEncode[mPos++] & 0x3f);
    } // while

    // Bytes left over after the full groups: 0, 1 or 2.
    int mRest = toEncode.length % 3;
    if (mRest > 0) {
      enc[mDest++] = (byte) ((toEncode[mPos] & 0xfc) >>> 2);
    } 
    if (mRest == 1) {
      enc[mDest++] = (byte) ((toEncode[mPos] & 0x3) << 4);
      // 64 is the index of '=' in encodingTab, the padding character.
      enc[mDest++] = (byte) 64;
      enc[mDest++] = (byte) 64;
    } else if (mRest == 2) {
      enc[mDest++] = (byte) (((toEncode[mPos++] & 0x3) << 4) | ((toEncode[mPos] >>> 4) & 0xf));
      enc[mDest++] = (byte) ((toEncode[mPos++] & 0xf) << 2);
      enc[mDest++] = (byte) 64;
    } 
    for (int i = 0; i < enc.length; i++) { // translate
      // All values written above lie in 0..64, the index range of encodingTab.
      enc[i] = encodingTab[enc[i]];
    }

    return new Base64(enc);
  }

  /**
   * decodes a Base64 String; characters outside the Base64 alphabet are translated to -1.
   * @return The decoded byte array.
   */
  public byte[] decode() {
    // Input with fewer than 2 characters decodes to an empty array.
    if (b64.length < 2) {
      return new byte[0]; // the error-case
    }
    byte[] mValues = new byte[b64.length];
    for (int i = 0; i < b64.length; i++) { // translate characters to their 6-bit values
      // Non-ASCII characters are negative bytes and lie outside the alphabet too.
      mValues[i] = (b64[i] < 0 ? -1 : decodingTab[b64[i]]);
    }

    // number of trailing padding characters; only a complete last group has any
    int mPadCount = (b64.length % 4 == 0 ? 2 : 0);
    // Counts trailing padding: any non-alphabet value at length-2 gives 2, else one at length-1
    // gives 1, else 0.
    while ((mPadCount > 0) && (mValues[b64.length - mPadCount] >= 0)) {
      mPadCount--;
    }
    // Only complete 4-character groups count, e.g. 8 characters with one pad give 2*3-1 = 5 bytes.
    byte[] mResult = new byte[((b64.length / 4) * 3) - mPadCount];
    int mSrc = 0;  
    int mDest = 0;

    // The breaks stop a padded last group after its 1 or 2 real bytes.
    while (mDest < mResult.length) {
      mResult[mDest++] = (byte) ((mValues[mSrc++] << 2) | ((mValues[mSrc] >>> 4) & 0x3));
      if (mDest >= mResult.length) {
        break;
      }
      mResult[mDest++] = (byte) ((mValues[mSrc++] << 4) & 0xf0 | ((mValues[mSrc] >>> 2) & 0xf));
      if (mDest >= mResult.length) {
        break;
      }
      // Both increments advance mSrc to the start of the next 4-character group.
      mResult[mDest++] = (byte) ((mValues[mSrc++] << 6) & 0xc0 | mValues[mSrc++]);
    } 
    return mResult;
  }

  /**
   * helper function; decodes and returns the text
   * @return The text of the decoded byte array.
   * @see routines.Base64#decode()
   */
  public String decodeAsString() {
    // Uses the platform default charset, as encode(String) does.
    return new String(decode());
  }

  /**
   * Returns a String representation converted to Strings.
   * @return String A String representation of this byte array converted to a String.
   */
  @Override
  public String toString() {
    return toString(0);
  }

  /**
   * Returns a String representation converted to Strings with a line length.
   * @param pLineLength
   *            the maximal linewidth, 0 or smaller= infinite
   * @return String A String representation of this byte array converted to Strings.
   */
  public String toString(int pLineLength) {
    if (pLineLength < 1) {
      // No line breaks are inserted.
      return new String(b64);
    }
    // One '\n' per full line, e.g. 10 characters at width 4 give 12 bytes; if the length is a
    // multiple of the width, the result ends with '\n'.
    byte[] mTarget = new byte[b64.length + (b64.length / pLineLength)];
    int mResultPos = 0;

    for (int i = 0; i < b64.length; i++) {
      mTarget[mResultPos++] = b64[i];
      if (i % pLineLength == pLineLength - 1) {
         mTarget[mResultPos++] = (byte) '\n'; // eol
      } 
    }

    return new String(mTarget);
  }

  // indexed by character code; -1 marks characters outside the alphabet
  static private final byte[] decodingTab = {
      /*   0: */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      /*  16: */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      /*  32: */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 62, -1, -1, -1, 63,
      /*  48: */ 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, -1, -1, -1, -1, -1, -1,
      /*  64: */ -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
      /*  80: */ 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1,
      /*  96: */ -1, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
      /* 112: */ 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, -1, -1, 62, 63, -1,
      /* 128: */ -1, -1, -1, -1, -1, -1, -1
      };

  static private final byte[] encodingTab = new byte[] { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
      (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
      (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r',
      (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
      (byte) '8', (byte) '9', (byte) '+', (byte) '/', (byte) '=' };

}
