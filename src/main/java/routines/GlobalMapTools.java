/*
 * Reads per-component statistics from a globalMap whose keys are a component name followed by a
 * suffix such as "_NB_LINE". findComponentList selects components that have a value under a
 * suffix, and sumUpEntries totals the numeric values under one suffix. dumpComponentStats prints
 * one line per component from start, end and ok maps, and returns the components that did not
 * finish. The methods keep no state of their own, so they can be called in any order.
 */
package routines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * static Tool routines for component statistics on the globalMap.
 */
public class GlobalMapTools {

  public static final String C_NB_LINE          = "_NB_LINE";
  public static final String C_FILT_OK          = "_NB_LINE_OK";
  public static final String C_FILT_REJECT      = "_NB_LINE_REJECT";
  public static final String C_IMP_INSERTED     = "_NB_LINE_INSERTED";
  public static final String C_IMP_UPDATED      = "_NB_LINE_UPDATED";
  public static final String C_IMP_DELETED      = "_NB_LINE_DELETED";
  public static final String C_IMP_REJECT       = "_NB_LINE_REJECTED";
  public static final String C_ITER             = "_ITER";
  public static final String C_ITER_COMP_NO     = "_ITER_COMP_NO";

  /**
   * Returns the components whose key plus suffix holds a non-null value and that are not excluded;
   * for example, with tA_NB_LINE=0, tB_NB_LINE=5 and pFilterNumber0 set, the result is {"tB"}.
   */
  public static HashSet<String> findComponentList(Map<String, Object> pGlobalMap, Set<String> pComponents, String pSuffix, Set<String> pExcludeComponents, boolean pFilterNumber0) {
    HashSet<String> mResult = new HashSet<String>();
    // A null exclusion set is replaced by an empty one for this call only.
    if( pExcludeComponents == null ) {
      pExcludeComponents = new HashSet<String>();
    }
    for( String mKey : pComponents ) {
      Object value = pGlobalMap.get(mKey + pSuffix);
      // longValue truncates, so a Double of 0.5 also counts as zero.
      boolean isNumber0 = pFilterNumber0 && value != null && value instanceof Number && ((Number)value).longValue() == 0;
      if( value != null && !isNumber0 && !pExcludeComponents.contains(mKey) ) {
        mResult.add(mKey);
      }
    }
    return mResult;
  }

  /** 
   * Sums up an entry on all mentioned components
   * @param pGlobalMap
   * @param pComponents must be the component names
   * @param pSuffix
   * @return
   */
  public static long sumUpEntries(Map<String, Object> pGlobalMap, Set<String> pComponents, String pSuffix) {
    long mResult= 0;
    for( String mKey : pComponents ) {
      Object value = pGlobalMap.get(mKey + pSuffix);
      // Null or non-numeric values add nothing and are reported on stderr; for example, values 3,
      // "x" and 4 give 7 plus one warning.
      if( value instanceof Number ) {
        mResult+= ((Number)value).longValue();
      } else {
        System.err.println("Non numeric value on globalMap, key: '" + mKey + pSuffix + "' -> " + value);
      }
    }
    return mResult;
  }

  public static HashSet dumpComponentStats(Map<String, Object> pGlobalMap, Map<String, Long> pStart_Hash, Map<String, Long> pEnd_Hash, Map<String, Boolean> pOk_Hash, String pCurrentComponent) {
    Long start, end;
    Boolean mStatus;
    String mStatusStr;
    long time;
    String timeStr;
    String[] keys;
    HashSet<String> mResult= new HashSet<String>();
    // Only components with a start entry are listed, sorted by name so the output order does not
    // depend on the map.
    keys= StringTool.toStringArr(new ArrayList(pStart_Hash.keySet()).toArray());
    Arrays.sort(keys);
    for( String mKey : Arrays.asList(keys) ) {
      start = pStart_Hash.get(mKey);
      end =   pEnd_Hash.get(mKey);
      // A missing start or end gives -1, which is printed as "...".
      time = start != null && end != null ? end -start : -1;
      timeStr= time == -1 ? "..." : time +"";
      mStatus= pOk_Hash.get(mKey);
      // A null flag gives "???" and true gives "done". False gives "active" for the current
      // component, "ABORTEX" when timing is missing, and "ABORT" otherwise.
      mStatusStr= mStatus == null ? "???" : mStatus ? "done" : mKey.equals(pCurrentComponent) ? "active" : time == -1 ? "ABORTEX" : "ABORT";
      System.out.println(
        StringTool.normRString(mKey, 65, '.')
        + StringTool.normLString(timeStr, 6, ' ') + " ms - " 
        + StringTool.normRString(mStatusStr, 8, ' ')
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_NB_LINE)), " #", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_FILT_OK)), " >", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_FILT_REJECT)), " <", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_IMP_INSERTED)), " +", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_IMP_UPDATED)), " ++", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_IMP_DELETED)), " -", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_IMP_REJECT)), " /", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_ITER)), " ^", "")
        + StringTool.embed(StringTool.nullToEmpty(pGlobalMap.get(mKey+C_ITER_COMP_NO)), "(", ")")
      );
      // Collects every listed component whose ok flag is missing or false, except the current one;
      // pCurrentComponent must not be null here.
      if( mStatus == null || ! mStatus ) {
        if( ! pCurrentComponent.equals(mKey))
          mResult.add(mKey);
      }
    }
    System.out.println("------------------------------------------------------------------------------------------------------");
    System.out.println("Legend: #=_NB_LINE; >=_NB_LINE_OK(filter); <=NB_LINE_REJECT(filter)");
    System.out.println("+=_NB_LINE_INSERTED; ++=_NB_LINE_UPDATED; -=NB_LINE_DELETED; /=_NB_LINE_REJECTED (all import)"+"\n");
    return mResult;
  }

} // class
