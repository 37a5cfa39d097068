package routines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * base class to encapsulate a key = value pair<br/>
 */

public class KeyVal {

    /** 
     * combination of classification attributes for <br/>
     * complete class, like {@link KeyVal#getKeys(KeyVal[])}
     */
    public static final int C_ALL = 0xFFFF;
    
    
    // attributes for object management
    
    /** the key, might be null */
    protected String cKey = null;
    /** the associated value, might be null */
    protected Object cVal = null;
    /** the associated value, escaped for generated access, e.g in SQL */
    protected Object cValEsc = null; 
    
    /** arbitrary assigned classification value */
    protected int cClassification = C_ALL; 
    
    
    /**
     * assigning constructor, <br/>
     * classification will be set to {@link KeyVal#C_ALL}
     * 
     * @param pKey
     * @param pVal
     */
    public KeyVal(String pKey, Object pVal) {
        this(pKey, pVal, C_ALL);
    }
    
    /**
     * assigning constructor
     * 
     * @param pKey
     * @param pVal
     * @param pClassification   the assigned classification
     */
    public KeyVal(String pKey, Object pVal, int pClassification) {
        super();
        set(pKey, pVal, pClassification);
    }
    
    /** a protected constructor so derived classes can set their own values */
    protected KeyVal() {
        super();
    }
    
    /**
     * generic assignment of new display-name and value <br/>
     * classification will be set to {@link KeyVal#C_ALL}
     * 
     * @param pKey  assignments
     * @param pVal  assignments
     */
    public void set(String pKey, Object pVal) {
        set(pKey, pVal, C_ALL);
    }
    
    /**
     * generic assignment of new display-name and value <br/>
     * 
     * @param pKey
     * @param pVal
     * @param pClassification   the assigned classification
     */
    public void set(String pKey, Object pVal, int pClassification) {
        // The key is set before the value because setValInternal rejects a null key.
        setKey(pKey);
        setClassification(pClassification);
        setVal(pVal);
    }
    
    /**
     * @return  the contained key
     */
    public String getKey() { return cKey; }
    
    /**
     * @param pKey  the new key
     */
    protected void setKey(String pKey) { cKey = StringTool.nullToEmpty(pKey); }
   
    /**
     * @return  the contained value
     */
    public Object getVal() { return cVal; }
    
    /**
     * @param pVal  the new value
     * @return      the old value
     */
    public Object setVal(Object pVal) {
        // The escaped copy is derived from the raw new value and stored before setValInternal
        // runs. It is updated even if setValInternal then throws.
        setValEscaped(pVal);
        return setValInternal(pVal);
    }
    
    /**
     *  internal value change method  <br/>
     *  free to be overwritten to realise constraints <br/>
     *  also siblings like escaped values or translations can be handled at this point
     *  
     * @param pVal
     * @return          the old value
     */
    public Object setValInternal(Object pVal) {
        // This guards instances whose key was never assigned, such as those built through the
        // protected no-arg constructor.
        if (cKey == null) throw new NullPointerException("Changing value for unknown key. Key is null!");
        Object mOld = cVal;
        cVal = pVal;
        return mOld;
    }
    
    /**
     * @return  the contained classification value
     */
    public int getClassification() { return cClassification; }
    
    /**
     * @param pClassification  the new classification
     * @return              the old value
     */
    public Object setClassification(int pClassification) {
        int mOld = cClassification;
        cClassification = pClassification;
        return mOld;
    }
    
    /**
     * @return  the escaped value, escaped for generated access, e.g in SQL
     */
    public Object getValEscaped() { return cValEsc; }
    
    /**
     * @param pVal  the new value
     */
    protected void setValEscaped(Object pVal) { cValEsc = escape(pVal); }
    
    /**
     * Override this method to do an escaping of value<br/>
     * 
     * @param pVal
     * @return  escaped value
     */
    protected Object escape(Object pVal) {
        // By default getValEscaped returns the same object as getVal.
        return pVal;
    }
    
    /**
     * get key list of array<br/>
     * classification will be handled as {@link KeyVal#C_ALL}
     *  
     * @param pKeyVals
     */
    public static ArrayList<String> getKeys(KeyVal[] pKeyVals) { return getKeys(pKeyVals, C_ALL); }
    
    /**
     * get key list of array<br/>
     * classification still performed
     *  
     * @param pKeyVals
     * @param pClassification   only use values with the according classification flags
     */
    public static ArrayList<String> getKeys(KeyVal[] pKeyVals, int pClassification) {
        ArrayList<String> mRes = new ArrayList<String>(pKeyVals == null ? 0 : pKeyVals.length);
        for (KeyVal mKeyVal : pKeyVals) {
            // Any shared bit selects the entry. For example, classification 0x0004 with filter
            // 0x0006 gives 4 and matches, while 0x0008 gives 0 and is skipped. A classification of
            // 0 never matches.
            if ((mKeyVal.getClassification() & pClassification) > 0) {
                mRes.add(mKeyVal.getKey());
            }
        }
        return mRes;
    }
    
    
    /**
     * get value list of array<br/>
     * classification will be handled as {@link KeyVal#C_ALL}
     *  
     * @param pKeyVals
     */
    public static ArrayList<Object> getValues(KeyVal[] pKeyVals) { return getValues(pKeyVals, C_ALL); }
    
    /**
     * get value list of array<br/>
     * classification will be handled
     *  
     * @param pKeyVals
     * @param pClassification   only use values with the according classification flags
     */
    public static ArrayList<Object> getValues(KeyVal[] pKeyVals, int pClassification) {
        ArrayList<Object> mRes = new ArrayList<Object>(pKeyVals == null ? 0 : pKeyVals.length);
        for (KeyVal mKeyVal : pKeyVals) {
            // Same bit filter as getKeys, applied to the raw values.
            if ((mKeyVal.getClassification() & pClassification) > 0) {
                mRes.add(mKeyVal.getVal());
            }
        }
        return mRes;
    }
    
    /**
     * get escaped value list of array<br/>
     * classification will be handled as {@link KeyVal#C_ALL}
     *  
     * @param pKeyVals
     */
    public static ArrayList<Object> getEscapedValues(KeyVal[] pKeyVals) { return getEscapedValues(pKeyVals, C_ALL); }
    
    /**
     * get escaped value list of array<br/>
     * classification will be handled
     *  
     * @param pKeyVals
     * @param pClassification   only use values with the according classification flags
     */
    public static ArrayList<Object> getEscapedValues(KeyVal[] pKeyVals, int pClassification) {
        ArrayList<Object> mRes = new ArrayList<Object>(pKeyVals == null ? 0 : pKeyVals.length);
        for (KeyVal mKeyVal : pKeyVals) {
            // Same bit filter as getKeys, applied to the values produced by escape.
            if ((mKeyVal.getClassification() & pClassification) > 0) {
                mRes.add(mKeyVal.getValEscaped());
            }
        }
        return mRes;
    }
    
    /**
     * merge to KeyVal arrays <br/>
     * 
     * @param pT1   one array
     * @param pT2   another array
     * @return      merged array
     */
    public static <T extends KeyVal> T[] merge(T[] pT1, T[] pT2) {
        // The list is copied because Arrays.asList is fixed-size. pT1 must be non-null, but pT2
        // may be null.
        List<T> mRes  = new ArrayList<T>(Arrays.asList(pT1));
        if (pT2 != null)    mRes.addAll(Arrays.asList(pT2));
        // toArray fills pT1 itself only when the merged list fits, which happens when pT2 is null
        // or empty. Otherwise it returns a new array of the same runtime type, e.g. 2 plus 3
        // elements gives a new array of length 5.
        return mRes.toArray(pT1);
    }
    
    @Override
    public String toString() {
        return "KeyVal: " + cKey + "=" + cVal + "(cl:" + cClassification + ")";
    }
}
