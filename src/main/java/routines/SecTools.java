package routines;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import routines.system.Hex;

import sun.security.krb5.KrbCryptoException;

public class SecTools {
	/**
	 * This class can en- and decrypt Strings 
	 * Possible encryption mode types are :
	 *     @1@ old Talend crypt 
	 *     @2@ New crypt mode with projectName and projectKey
	 *     @3@ New crypt mode with jobName and projectKey
	 *     @4@ New crypt mode with projectName and mandantKey
	 */
	
	// map for caching objects like SecretKeys and class instances where instantation/calculation is slow
	private static final HashMap<String,Object> objCache=new HashMap<String,Object>();

	public static String decrypt(String pValue, String pProjectName
			, String pJobName, String pMandant
			, String pMandantKey, String pProjectKey
			) throws UnsupportedEncodingException, InvalidKeyException
		    , NoSuchAlgorithmException, InvalidKeySpecException
		    , NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, KrbCryptoException {

		if (pValue==null || pValue.length()<=3) {
			// Nothing todo
			return pValue;
		}
		
		String mEncCharSet    = "UTF-8";
		String mEncCharSetKey = "UTF-8";
		int    mDESMaxKeyLen  = 8;

		byte[] mEncRawKeyData = "Talend-Key".getBytes(mEncCharSetKey);

		String mValPrefix = pValue.substring(0,3);
		boolean mIsEncTal     = mValPrefix.equals("@1@");
		boolean mIsEncNew     = mValPrefix.equals("@2@");
	    boolean mIsEncNew2    = mValPrefix.equals("@3@");
	    boolean mIsEncNew3    = mValPrefix.equals("@4@");
		if ( !mIsEncTal && !mIsEncNew && !mIsEncNew2 && !mIsEncNew3) {
			// Nothing todo
			return pValue;
		}

		String mEncVal    = pValue.substring(3);
		String mEncGloMapKey1 = "Sec" + mValPrefix + "1"; // Within objCache these are unique
		String mEncGloMapSR   = "Sec" + mValPrefix + "R";

		// Force using projectKey
		if (mIsEncNew) {
			if (pProjectKey==null || pProjectKey.length()==0) {
				throw new RuntimeException("Can not use " + mValPrefix + ", projectKey not yet defined!");
			}
			mEncCharSet = "UTF-16";
			mEncRawKeyData = (pProjectName + pProjectKey).getBytes(mEncCharSetKey);
		} else
		// use jobName in conjuction with projectKey
		if (mIsEncNew2) {
			if (pProjectKey==null || pProjectKey.length()==0) {
				throw new RuntimeException("Can not use " + mValPrefix + ", projectKey not yet defined!");
			}
			mEncCharSet = "UTF-16";
			mEncRawKeyData = (pJobName + pProjectKey).getBytes(mEncCharSetKey);
		} else
		// use projectName in conjuction with mandantKey
		if (mIsEncNew3) {
			if (pMandantKey==null || pMandantKey.length()==0) {
				throw new RuntimeException("Can not use " + mValPrefix + ", mandantKey not yet defined!");
			}
			mEncCharSet = "UTF-16";
			mEncRawKeyData = (pProjectName + pMandantKey).getBytes(mEncCharSetKey);
		}

		// For the new modes the key material is hashed with SHA-256; DESKeySpec uses its first 8 bytes.
		if (mIsEncNew || mIsEncNew2 || mIsEncNew3) {
   		MessageDigest md = MessageDigest.getInstance("SHA-256");
   		mEncRawKeyData  = md.digest(mEncRawKeyData);
		}
		// The random source is cached per mode prefix, the key per prefix and key material
		mEncGloMapKey1 += Hex.encodeHexString(mEncRawKeyData);
		SecureRandom mEncSecureRandom = (SecureRandom) objCache.get(mEncGloMapSR);
		if (mEncSecureRandom==null) {
			mEncSecureRandom = new SecureRandom();
			objCache.put(mEncGloMapSR, mEncSecureRandom);
		}
		SecretKey mEncKey1Inst  = (SecretKey) objCache.get(mEncGloMapKey1);
		if (mEncKey1Inst==null) {
		    DESKeySpec mDks = new DESKeySpec(mEncRawKeyData);
		    SecretKeyFactory mEncKeyFactory = SecretKeyFactory.getInstance("DES");
		    mEncKey1Inst = mEncKeyFactory.generateSecret(mDks);
			objCache.put(mEncGloMapKey1, mEncKey1Inst);
		}
		byte[] mEncDec = Hex.decodeHex(mEncVal.toCharArray());
		Cipher mEncC = Cipher.getInstance("DES");
		mEncC.init( Cipher.DECRYPT_MODE, mEncKey1Inst,mEncSecureRandom);
		byte[] mEncClearByte  = mEncC.doFinal(mEncDec);
		return new String(mEncClearByte,mEncCharSet);
  }

	/**
	 * Encrypts a String with the given mode prefix and returns the prefix followed by the hex encoded cipher text.
	 * Possible encryption mode types are :
	 *     @1@ old Talend crypt 
	 *     @2@ New crypt mode with projectName and projectKey
	 *     @3@ New crypt mode with jobName and projectKey
	 *     @4@ New crypt mode with projectName and mandantKey
	 * 
	 * If the prefix is none of these, the value is returned unchanged.
	 */
	public static String encrypt(String pValue, String pValPrefix, String pProjectName
			, String pJobName, String pMandant
			, String pMandantKey, String pProjectKey
			) throws UnsupportedEncodingException, InvalidKeyException
		    , NoSuchAlgorithmException, InvalidKeySpecException
		    , NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, KrbCryptoException {

		if (pValue==null || pValue.length()<=0) {
			// Nothing todo
			return pValue;
		}
		
		String mEncCharSet    = "UTF-8";
		String mEncCharSetKey = "UTF-8";
		int    mDESMaxKeyLen  = 8;

		byte[] mEncRawKeyData = "Talend-Key".getBytes(mEncCharSetKey);

		boolean mIsEncTal     = pValPrefix.equals("@1@");
		boolean mIsEncNew     = pValPrefix.equals("@2@");
	    boolean mIsEncNew2    = pValPrefix.equals("@3@");
	    boolean mIsEncNew3    = pValPrefix.equals("@4@");
		if ( !mIsEncTal && !mIsEncNew && !mIsEncNew2 && !mIsEncNew3) {
			// Nothing todo
			return pValue;
		}

		String mEncVal    = pValue;
		String mEncGloMapKey1 = "Sec" + pValPrefix + "1"; // Within objCache these are unique
		String mEncGloMapSR   = "Sec" + pValPrefix + "R";

		// Force using projectKey
		if (mIsEncNew) {
			if (pProjectKey==null || pProjectKey.length()==0) {
				throw new RuntimeException("Can not use " + pValPrefix + ", projectKey not yet defined!");
			}
			mEncCharSet = "UTF-16";
			mEncRawKeyData = (pProjectName + pProjectKey).getBytes(mEncCharSetKey);
		} else
		// use jobName in conjuction with projectKey
		if (mIsEncNew2) {
			if (pProjectKey==null || pProjectKey.length()==0) {
				throw new RuntimeException("Can not use " + pValPrefix + ", projectKey not yet defined!");
			}
			mEncCharSet = "UTF-16";
			mEncRawKeyData = (pJobName + pProjectKey).getBytes(mEncCharSetKey);
		} else
		// use projectName in conjuction with mandantKey
		if (mIsEncNew3) {
			if (pMandantKey==null || pMandantKey.length()==0) {
				throw new RuntimeException("Can not use " + pValPrefix + ", mandantKey not yet defined!");
			}
			mEncCharSet = "UTF-16";
			mEncRawKeyData = (pProjectName + pMandantKey).getBytes(mEncCharSetKey);
		}

		// For the new modes the key material is hashed with SHA-256; DESKeySpec uses its first 8 bytes.
		if (mIsEncNew || mIsEncNew2 || mIsEncNew3) {
   		MessageDigest md = MessageDigest.getInstance("SHA-256");
   		mEncRawKeyData  = md.digest(mEncRawKeyData);
		}
		// The random source is cached per mode prefix, the key per prefix and key material
		mEncGloMapKey1 += Hex.encodeHexString(mEncRawKeyData);
		SecureRandom mEncSecureRandom = (SecureRandom) objCache.get(mEncGloMapSR);
		if (mEncSecureRandom==null) {
			mEncSecureRandom = new SecureRandom();
			objCache.put(mEncGloMapSR, mEncSecureRandom);
		}
		SecretKey mEncKey1Inst  = (SecretKey) objCache.get(mEncGloMapKey1);
		if (mEncKey1Inst==null) {
		    DESKeySpec mDks = new DESKeySpec(mEncRawKeyData);
		    SecretKeyFactory mEncKeyFactory = SecretKeyFactory.getInstance("DES");
		    mEncKey1Inst = mEncKeyFactory.generateSecret(mDks);
			objCache.put(mEncGloMapKey1, mEncKey1Inst);
		}
		byte[] mEncDec = mEncVal.getBytes(mEncCharSet);
		Cipher mEncC = Cipher.getInstance("DES");
		mEncC.init( Cipher.ENCRYPT_MODE, mEncKey1Inst,mEncSecureRandom);
		byte[] mEncCipherByte  = mEncC.doFinal(mEncDec);
		return pValPrefix + Hex.encodeHexString(mEncCipherByte);
  }
   

}
