package routines;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Date modifying routines
 */
public class DateTool {

  // allowed modifier characters:
  // y/Y = year, M = month, w/W = week, D/d = day, H/h = hour, m = minute, s = second, S = millisecond
  final static String cDateModifiers = "yYMwWDdHhmsS";
  
  // Calendar fields, each at the same position as its modifier character in cDateModifiers
  final static int cDateCalMods[] = { Calendar.YEAR, Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH, 
                                      Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

  /**
   * Converts a java.util.Date or any subclass (as java.sql.Date or java.sql.Timestamp) into a plain java.util.Date
   * holding the same millis since 01.01.1970.
   * @param pDate a java.util.Date or any subclass as java.sql.Date or java.sql.Timestamp
   * @return a plain java.util.Date, null if pDate is null
   */
  public static final java.util.Date convertDate(java.util.Date pDate) {
    if (pDate == null) {
      return null;
    } else {
      // Keeps only the millis, so a Timestamp's sub-millisecond nanos are dropped.
      return new java.util.Date(pDate.getTime());
    }
  }

  /**
   * helper for java.sql.* functionality here, converts java.util.Date to java.sql.Timestamp
   * @param pDate
   * @return a java.sql.Timestamp with the same millis, null if pDate is null
   */
  public static final java.sql.Timestamp convertSQLTimestamp(java.util.Date pDate) {
    return pDate == null ? null : new java.sql.Timestamp(pDate.getTime());
  }

  /**
   * helper for java.sql.* functionality here, converts java.util.Date to java.sql.Date
   * @param pDate
   * @return a java.sql.Date with the same millis, null if pDate is null
   */
  public static final java.sql.Date convertSQLDate(java.util.Date pDate) {
    return pDate == null ? null : new java.sql.Date(pDate.getTime());
  }

  /**
   * helper for java.sql.* functionality here, converts java.util.Date to java.sql.Timestamp if given date is not already java.sql.*
   * @param pDate
   * @return the given date if null or already java.sql.*, else a java.sql.Timestamp
   */
  public static final java.util.Date convertSQL(java.util.Date pDate) {
    // Subclasses other than java.sql.Date and Timestamp, such as java.sql.Time, are converted to a
    // Timestamp too.
    return pDate != null && !(pDate instanceof java.sql.Date) && !(pDate instanceof java.sql.Timestamp) ? convertSQLTimestamp(pDate) : pDate;
  }

  /**
   * Date Modification Function; returns a new Date derived from the given one according to the given specification.
   * If the given Date is null or the specification is empty, null is returned.
   * @param pDate A valid java.util.Date that should be modified according to the given spec.
   * @param pSpec a sequence of &lt;operation&gt;&lt;modification&gt;, where operation is one of + - &lt; &gt;:<br/>
   *              "+" / "-" followed by an optional number and a character of cDateModifiers adds/subtracts that many
   *              units (1 if no number is given), eg "-3d".<br/>
   *              "&lt;" / "&gt;" followed by a character of cDateModifiers rounds to the start of that field, "&gt;" after
   *              moving one unit ahead; weeks cannot be rounded.<br/>
   *              "&lt;{tz}" / "&gt;{tz}" subtracts/adds the offset of timezone tz (eg "{EST}" or "{+02:00}");
   *              an '@' at the start or end of tz includes the DST offset.
   * @return the modified Date
   * @throws DateToolException on an illegal modifier, an unknown timezone or an unparsable specification
   */
  public static java.util.Date modifyDate(java.util.Date pDate, String pSpec) throws DateToolException {
    pSpec = StringTool.nullToEmpty(pSpec).trim();
    // Uses the default time zone, so rounding in modifyCalendar works on local fields.
    GregorianCalendar mDate = new GregorianCalendar();

    if (pDate == null || pSpec.length() == 0) {
      return null; // if there are no instructions then there is no result
    } else {
      mDate.setTime(pDate);
      mDate = modifyCalendar(mDate, pSpec);
      return mDate != null ? mDate.getTime() : null;
    }
  }

  /**
   * Instead of returning Date, modifies and returns the given GregorianCalendar.
   * @see #modifyDate(java.util.Date, java.lang.String)
   * @param pCal
   * @param pSpec
   * @return the modified calendar, null if pCal is null or pSpec is empty
   */
  public static GregorianCalendar modifyCalendar(GregorianCalendar pCal, String pSpec) throws DateToolException {
    pSpec = StringTool.nullToEmpty(pSpec).trim();
    String mOp; // storage for ope {< > - +}
    String mModTo; // storage for spec behind ope

    char mModCh; // modifier character at the end of mModTo
    int mNum;
    int mMult;
    java.util.TimeZone mTZ;
    boolean mWithDST; // should the DST offset be applied as well
    int mModIs; // Calendar field of the current modification

    int mYear = 0;
    int mMonth = 0;
    int mDay = 0;
    int mHour = 0;
    int mMinute = 0;
    int mSecond = 0;
    boolean mHasNum; // check if we have numeric value for modification
    if (pCal == null || pSpec.length() == 0) {
      return null; // if there are no instructions then there is no result
    } else {
      try {
        // Operators come back as separate tokens, e.g. "-3d>M" gives "-", "3d", ">", "M".
        StringTokenizer mExprSplitter = new StringTokenizer(pSpec, "+-<>", true);
        while (mExprSplitter.hasMoreTokens()) {
          mOp = mExprSplitter.nextToken();
          // A spec ending with an operator or not starting with one throws NoSuchElementException,
          // reported below.
          mModTo = mExprSplitter.nextToken();
          // "+{...}" and "-{...}" take this branch and fail on the modifier '}'.
          if (!(mOp.equals("<") || mOp.equals(">")) || !mModTo.startsWith("{")) { // handle modifications only
            mNum = 0;
            mHasNum = false;
            // Reads the leading digits, e.g. "12h" gives 12; very long numbers overflow int
            // silently.
            for (int i = 0; i < mModTo.length(); i++) {
              char c = mModTo.charAt(i);
              if (!Character.isDigit(c)) {
                break;
              } else {
                mHasNum = true;
                mNum = mNum * 10 + Character.digit(c, 10);
              }
            }
            // "+0d" keeps 0 and changes nothing, "+d" means one day.
            if (mNum == 0 && !mHasNum) {
              // no number given means one unit
              mNum = 1;
            }
            mMult = 1;
            // Only the last character is the modifier; anything between digits and it is ignored,
            // e.g. "3xd" is 3 days.
            mModCh = mModTo.charAt(mModTo.length() - 1); // the mod character behind numbers
            mModIs = cDateModifiers.indexOf(mModCh);
            if (mModIs == -1) {
              throw new DateToolException("Illegal date modifier: '" + mModCh + "', allowed only: '" + cDateModifiers + "'!", null);
            }
            mModIs = cDateCalMods[mModIs];
            if ("-".equals(mOp) || "+".equals(mOp)) { // perform interval modification
              if ("-".equals(mOp)) {
                mMult = -1;
              }
              if (mNum != 0) {
                pCal.add(mModIs, mMult * mNum);
              }
            } else if (">".equals(mOp) || "<".equals(mOp)) { // perform rounding
              // For rounding, any number before the modifier is ignored.
              if (mModIs == Calendar.WEEK_OF_YEAR) {
                throw new DateToolException("Illegal date modifier: '" + mModCh + "', rounding of weeks not (yet) supported!", null);
              } else {
                if (">".equals(mOp)) {
                  // move one unit ahead before truncating
                  pCal.add(mModIs, 1);
                  // Net effect is one unit minus 1 ms, so truncation gives a ceiling: day 5 10:00
                  // becomes day 6 00:00, while day 5 00:00 stays day 5 00:00. ">S" leaves the time
                  // unchanged.
                  pCal.add(Calendar.MILLISECOND, 999);
                  pCal.add(Calendar.SECOND, -1);
                }
                mYear = pCal.get(Calendar.YEAR);
                mMonth = pCal.get(Calendar.MONTH);
                mDay = pCal.get(Calendar.DAY_OF_MONTH);
                mHour = pCal.get(Calendar.HOUR_OF_DAY);
                mMinute = pCal.get(Calendar.MINUTE);
                mSecond = pCal.get(Calendar.SECOND);
                switch (mModIs) {
                  case Calendar.YEAR: {
                    // Calendar months are 0-based, so 0 is January. set() does not touch
                    // milliseconds, which are cleared below.
                    pCal.set(mYear, 0,1,0,0,0);
                    break;
                  }
                  case Calendar.MONTH: {
                    pCal.set(mYear, mMonth,1,0,0,0);
                    break;
                  }
                  case Calendar.DAY_OF_MONTH: {
                    pCal.set(mYear, mMonth,mDay,0,0,0);
                    break;
                  }
                  case Calendar.HOUR_OF_DAY: {
                    pCal.set(mYear, mMonth,mDay,mHour,0,0);
                    break;
                  }
                  case Calendar.MINUTE: {
                    pCal.set(mYear, mMonth,mDay,mHour,mMinute,0);
                    break;
                  }
                  case Calendar.SECOND: {
                    pCal.set(mYear, mMonth,mDay,mHour,mMinute,mSecond);
                    break;
                  }
                  default:
                    break;
                } // switch
                if (mModIs != Calendar.MILLISECOND) {
                  // Milliseconds are only kept when rounding to milliseconds itself.
                  pCal.add(Calendar.MILLISECOND, -pCal.get(Calendar.MILLISECOND)); // just keep seconds here
                }
              }
            }
          } else { // timezone shift: "<{tz}" or ">{tz}"
            // The tokenizer splits signs out of the zone, e.g. "<{+02:00}" arrives as "{", "+",
            // "02:00}". Without a closing brace, all remaining tokens are taken.
            while (!mModTo.endsWith("}") && mExprSplitter.hasMoreTokens()) { // collect rest up to the closing brace
              mModTo += mExprSplitter.nextToken();
            }
            mModTo = mModTo.substring(1, mModTo.length() - (mModTo.endsWith("}") ? 1 : 0)); // remove {}
            boolean mWithDSTe = mModTo.endsWith("@");
            boolean mWithDSTs = mModTo.startsWith("@");
            mWithDST = mWithDSTe || mWithDSTs; // '@' at start or end includes the DST offset
            if (mWithDST) {
              mModTo = mModTo.substring(mWithDSTs ? 1 : 0, mModTo.length() - (mWithDSTe ? 1 : 0));
            }
            if (mModTo.startsWith("+") || mModTo.startsWith("-")) {
              // "+02:00" becomes "GMT+02:00", a custom zone id.
              mModTo = "GMT" + mModTo; // convert +hh:mm to GMT+hh:mm
            }
            mTZ = pCal.getTimeZone();
            java.util.TimeZone otz = java.util.TimeZone.getTimeZone(mModTo);
            if ("GMT".equals(otz.getID()) && !"GMT".equalsIgnoreCase(mModTo)) { // TimeZone returns GMT for unknown ids
              throw new DateToolException("GMT-Timezone returned, requesting Timezone '" + mModTo
                      + "', possibly specified illegal Timezone (causing Timezone to return GMT instead)!!!");
            }
            pCal.setTimeZone(otz);
            // Offsets are those of the target zone at the calendar's current instant; DST counts
            // only if in effect then.
            mNum = pCal.get(Calendar.ZONE_OFFSET) + (mWithDST ? pCal.get(Calendar.DST_OFFSET) : 0);
            if ("<".equals(mOp)) {
              // "<{+02:00}" moves the instant 2 hours back, ">{+02:00}" 2 hours ahead.
              pCal.add(Calendar.MILLISECOND, -mNum);
            } else {
              pCal.add(Calendar.MILLISECOND, mNum);
            }
            // Restores the caller's zone; the shifted instant is kept.
            pCal.setTimeZone(mTZ);
          }
        }
      } catch (NoSuchElementException mSpl) {
        throw new DateToolException("cannot parse specification: not valid '" + pSpec + "'.", mSpl);
      }
    }
    // The same calendar object is modified in place and returned.
    return pCal;
  } // function
  
} // class
