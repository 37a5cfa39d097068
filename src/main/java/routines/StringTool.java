package routines;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * String manipulation implementations and wrappers. The same Java API like in class 'String' plus additional functions 
 * are mapped.
 */
public class StringTool {
	
	// -------> static, non manipulating conversions <------------
	
    /***
     * Converts the given object using toString and respecting null values.
     * 
     * @param pObj			an object
     * @return the string representation of the object.
     */
	final public static String toString(Object pObj) {
		return pObj != null ? pObj.toString() : null;
	}
    /***
     * The same like 'toString()', but on each element of the array
     * 
     * @param pObj			an object array
     * @return an array of strings with the size of pObj, with same null values and the string representations of the not-null elements from the pObj array.
     */
	final public static String[] toStringArr(Object[] pObj) {
		String[] mRes;
		if (pObj == null)
			return null;
		
		// Same length as the input; null elements stay null.
		mRes = new String[pObj.length];
		for (int i=0; i < pObj.length; i++) {
			mRes[i] = toString(pObj[i]);
		}
		return mRes;
	}

	/**
	 * embeds the given String between prefix and postfix, if msg is not null.
	 * 
	 * <li> embed(null, ..., ...) = ""</li>
	 * <li> embed("", "aaa", "bbb") = ""</li>
	 * <li> embed("V", "aaa", "bbb") = "aaaVbbb"</li>
	 * <li> embed("V", null, "<") = "V<"</li>
	 * 
	 * @param msg			can be null or empty -> empty string is the result
	 * @param pre			can be null -> behaves like empty string at that point
	 * @param post			can be null -> behaves like empty string at that point
	 * @return
	 */
    final public static String embed(String msg, String pre, String post) {
    	// An empty msg drops pre and post as well, so no lone prefix or postfix is produced.
    	if (msg == null || msg.length() == 0) return "";
    	return nullToEmpty(pre) + msg + nullToEmpty(post);
    }
    
    final public static String nvl(String val1, String val2) {
    	return val1 != null ? val1 : val2;
    }

    final public static boolean isTrimmedEmptyOrNull(String val) {
    	// Uses this class's trim, so a string of only non-breaking spaces counts as empty.
    	return val == null ? true : trim(val).length() == 0;
    }

    final public static String trimmedEmptyToNull(String val) {
    	// Returns val untrimmed when it has content; only blank input becomes null.
    	return isTrimmedEmptyOrNull(val) ? null : val;
    }

    /**
     * Trimms the string 'val' and returns null, if it results in length 0, or returns the trimmed string.
     * If 'val' was null, null is returned.
     */
    final public static String trimEmptyToNull(String val) {
   		if (val != null) {
   			// Also strips U+00A0, which String.trim leaves in place.
   			val = trim(val);
   			return val.length() > 0 ? val : null;
   		}
   		else
   			return null;
   }

    
    final public static String emptyToNull(String val) {
   		// Only "" becomes null; null and non-empty values pass through.
   		return val == null || val.length() > 0 ? val : null;
   }

    final public static String nullToEmpty(Object val) {
    	// A plain java.util.Date is printed in Timestamp form ("yyyy-mm-dd hh:mm:ss.f...");
    	// Timestamp and java.sql.Date keep their own toString.
    	if (val instanceof java.util.Date && !(val instanceof Timestamp) && !(val instanceof java.sql.Date) && val != null) {
   			return new Timestamp(((java.util.Date)val).getTime()).toString();
   		}
   		return val == null ? "" : val.toString();
   }

    final public static String[] nullToEmpty(String[] pVal) {
    	// Never returns null; a non-null array is returned as the same reference.
    	return pVal == null ? new String[]{} : pVal;
   }

    /**
     * Trim left of string.
     * 
     * @param pToTrim	string to trim
     * @param pTrimChars	list of chars which should be removed from left
     * @return the trimmed string (reference to pToTrim if nothing has to be trimmed)
     */
    final public static String ltrim(String pToTrim, String pTrimChars) {
    	int mFirst = 0;
    	int mLast = 0;
    	if (pToTrim == null || pTrimChars == null)
    		return pToTrim;
    	mLast = pToTrim.length()-1;
    	// The bound stops at the end, so a string made only of trim chars gives "".
    	while (mFirst <= mLast && pTrimChars.indexOf(pToTrim.charAt(mFirst)) != -1)
    		mFirst++;
    	return pToTrim.substring(mFirst);
    }

    final public static String trim(String pToTrim) {
    	return pToTrim == null ? null : pToTrim.replace('\u00A0', ' ').trim();
    }

    //-------------------- string manipulation wrappers ----------------------//

    /**
     * Appends 'count' times the string 'v'.
     * @param v
     * @param count
     * @return
     */
    public static final String repeat(String v, int count) {
    	StringBuffer sb = new StringBuffer(v.length() * count);
    	// A count of zero gives "".
    	for (;count>0;count--) sb.append(v);
    	return sb.toString();
    }

    /**
     * Replaces in string 'st' each occurrence of the characters from the 'src'
     * string with the Strings in array 'dest' of the same index as in
     * 'src'.
     * 
     * Example: replace(&quot;Spring Meeting&quot;,&quot;Sg&quot;,new String[] {&quot;h&quot;, &quot;l&quot;, &quot;o&quot;}) =&gt; &quot;hprinl Meetinl&quot;
     * 
     * @param st
     *            String that is scanned for occurrences of specified characters.
     * @param src
     *            String that contains the characters that will be replaced.
     * @param dest
     *            String[] which are analog to those characters indexed in
     *            'src' for replacing them.
     * @return a string derived from st by replacing in it specified characters with
     *         corresponding elemnts in array dest.
     */
    public static final String replace(String st, String src, String[] dest) {
        if ((st == null) || (src == null) || src.length() == 0 || dest == null) {
            return st;
        }
        // Chars in src beyond dest's length are ignored, which keeps idx inside dest. If a char
        // occurs twice in src, indexOf finds the first, so its mapping wins.
        if (src.length() > dest.length)
        	src = src.substring(0, dest.length);
        int n = st.length();
        // Capacity is only an estimate; the buffer grows as needed.
        StringBuffer sb = new StringBuffer(n * 2);
        for (int i = 0; i < n; i++) {
            int idx;
        	char ch;
        	if ((idx = src.indexOf(ch = st.charAt(i))) > -1) {
                sb.append(dest[idx]);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * Replaces in string 'st' each occurrence of the character src with the
     * text string 'dest'.
     * 
     * @param st
     *            String that is scanned for occurrences of specified character.
     * @param src
     *            the character that will be replaced.
     * @param dest
     *            String which replaces the given character
     * @return a string derived from st by replacing in it each occurrence of the
     *         character 'src' with a string dest.
     */
    public static final String replace(String st, char src, String dest) {
        if ((st == null) || dest == null ) {
            return st;
        }
        int n = st.length();
        StringBuffer sb = new StringBuffer(n * 2);
        int idx = 0;
        int lastIdx = 0;
        // lastIdx marks the start of the text not yet copied; once indexOf returns -1 the tail is
        // appended below. Example: replace("a.b.c", '.', "--") gives "a--b--c".
        while (idx >= 0) {
        	lastIdx = idx;
        	idx = st.indexOf(src, idx);
        	if (idx >= 0) {
        		sb.append(st.substring(lastIdx, idx));
            	sb.append(dest);
        		idx++;
        	}
        }
        sb.append(st.substring (lastIdx));
        return sb.toString();
    }
    
    /**
     * Replaces in string 'st' each occurrence of the string src with the
     * string 'dest'.
     * 
     * @param st
     *            String that is scanned for occurrences of specified string.
     * @param src
     *            String that contains the string that will be replaced.
     * @param dest
     *            String which replaces the given string
     * @return a string derived from st by replacing in it each occurrence of the
     *         string 'src' with a string dest.
     */
    public static final String replace(String st, String src, String dest) {
        // An empty src is returned unchanged, since indexOf("") matches at every position and idx
        // would never advance.
        if ((st == null) || (src == null) || dest == null || src.length() == 0) {
            return st;
        }
        int n = st.length();
        StringBuffer sb = new StringBuffer(n * 2);
        int idx = 0;
        int lastIdx = 0;
        while (idx >= 0) {
        	lastIdx = idx;
        	idx = st.indexOf(src, idx);
        	if (idx >= 0) {
        		sb.append(st.substring(lastIdx, idx));
            	sb.append(dest);
        		// Skipping past the whole match means matches never overlap and inserted text is
        		// never rescanned: replace("aaa", "aa", "b") gives "ba".
        		idx += src.length();
        	}
        }
        sb.append(st.substring (lastIdx));
        return sb.toString();
    }

    // ------------ /string manipulation wrappers ------------------------------
    
    
    //------------ special function handling at null values or -indexes -------------------
    
    final public static String subString(String pSrc, int pIdxFrom, int pIdxTo) {
    	// Never throws for out-of-range indexes. A negative pIdxTo counts from the end:
    	// subString("abcdef", 1, -2) gives "bcd".
    	if (pSrc == null) return null;
    	pIdxFrom = Math.max(pIdxFrom,0);
    	pIdxTo = Math.min(pIdxTo, pSrc.length());
    	if (pIdxTo < 0) pIdxTo = Math.max(pSrc.length()+pIdxTo, 0);
		// A start past the end gives "": subString("abc", 5, 10) gives "".
		pIdxFrom = Math.min(pIdxFrom, pIdxTo);
		return pSrc.substring(pIdxFrom, pIdxTo);
    }
    
    //------------ allowed and forbidden characters ---------------------
    
    final public static String keepAllowed(String src, String allowed) {
    	return keepAllowed(src, allowed, null);
    }

    /**
     * Extracts the allowed chars from src
     * @param src
     * @param allowed
     * @param pReplacement	string to be used to replace any not allowed chars - may be null; must not
     * 						be longer than 1 !!! although no exception will be thrown
     * @return
     */
    final public static String keepAllowed(String src, String allowed, String pReplacement) {
		// An empty replacement counts as no replacement, and an empty allowed set keeps nothing.
		pReplacement = emptyToNull(pReplacement);
		allowed = emptyToNull(allowed);
    	if (src == null) return null;
		// With a replacement, every char is replaced: keepAllowed("abc", "", "*") gives "***".
		if (allowed == null) return pReplacement == null ? "" : repeat(pReplacement, src.length());
		
		StringBuffer res = new StringBuffer(src.length());
    	for (int i=0; i < src.length(); i++) {
			if (allowed.indexOf(src.charAt(i)) >= 0)
				res.append(src.charAt(i));
			else
				if (pReplacement != null)
					res.append(pReplacement);
				// else do nothing
    	}
    	return res.toString();
    }

    final public static String filterForbidden(String src, String forbidden) {
    	return filterForbidden(src, forbidden, null);
    }

    /**
     * Extracts all but the forbidden chars from src
     * @param src
     * @param forbidden
     * @param pReplacement	string to be used to replace any forbidden chars - may be null; must not
     * 						be longer than 1 !!! although no exception will be thrown
     * @return
     */
    final public static String filterForbidden(String src, String forbidden, String pReplacement) {
		pReplacement = emptyToNull(pReplacement);
		forbidden = emptyToNull(forbidden);
    	if (src == null) return null;
		// No forbidden chars means src is returned as the same reference.
		if (forbidden == null) return src;
		
		StringBuffer res = new StringBuffer(src.length());
		for (int i=0; i < src.length(); i++) {
			if (forbidden.indexOf(src.charAt(i)) < 0)
				res.append(src.charAt(i));
			else
				if (pReplacement != null)
					res.append(pReplacement);
				// else do nothing
		}
		return res.toString();
	}
    
    //------------- enumerators and list buildups -------------------------------------------------------
    
	final public static String list(Map m, String assign, String sep) {
	    StringBuffer res = new StringBuffer();

	    // Entries follow the map's own iteration order; sep only goes between entries.
	    for (Iterator<Object> it = (Iterator<Object>)m.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			res.append((res.length() == 0 ? "" : sep) + key + assign + m.get(key));
		}
	    return res.toString();
	}

	/**
	 * Special list of maps, where the keys are Strings only. The returned String then contains all
	 * key-value pairs, but lexically ordered by the string representations of the keys!<br/>
	 * Each map-element is written as the string representation of the key, then the
	 * "assign" value, and finally the string representation of the map-element.<br/>
	 * CAUTION: listing _not_ only String-keys may cause <u>exceptions</u>!!!
	 *  
	 * @param m		the map to list
	 * @param assign	separator between key and value
	 * @param sep		separator between the key-value-tuples (the final output has no separator at the end!)
	 * @return the ordered key-value listing
	 */
	final public static String listStringKeyOrdered(Map m, String assign, String sep) {
	    StringBuffer res = new StringBuffer();
	    String[] keys;

	    // Keys are stringified and sorted, and values are looked up by that string form.
	    keys = toStringArr(new ArrayList(m.keySet()).toArray());
	    Arrays.sort(keys);
	    for (Iterator<String> it = Arrays.asList(keys).iterator(); it.hasNext();) {
			String key = it.next();
			res.append((res.length() == 0 ? "" : sep) + key + assign + m.get(key));
		}
	    return res.toString();
	}

	final public static String list(Object[] o, String sep, boolean unique) {
		// A null array gives "".
		return o == null ? "" : list(Arrays.asList(o), sep, unique);
	}

	final public static <T> String list(Collection<T> o, String sep, boolean unique) {
		return o == null ? "" : list(Collections.enumeration(o), sep, unique);
	}
	
	final public static <T> String list(Enumeration<T> o, String sep, boolean unique) {
		// The enumeration is fully consumed here.
		ArrayList<T> a = new ArrayList<T>();
		T obj;
		while (o.hasMoreElements()) {
			obj = o.nextElement();
			a.add(obj);
		}
		return list (a.iterator(), sep, unique);
	}
	
	final public static <T> String list(Iterator<T> o, String sep, boolean unique) {
		return list (o, sep, unique, null, null);
	}
	
	final public static String list(Object[] o, String sep, boolean unique, String start, String end) {
		// A null array gives "" here, without start and end, unlike the iterator variant.
		return o == null ? "" : list(Arrays.asList(o), sep, unique, start, end);
	}

	final public static <T> String list(Collection<T> o, String sep, boolean unique, String start, String end) {
		return o == null ? "" : list(Collections.enumeration(o), sep, unique, start, end);
	}
	
	final public static <T> String list(Enumeration<T> o, String sep, boolean unique, String start, String end) {
		ArrayList<T> a = new ArrayList<T>();
		T obj;
		while (o.hasMoreElements()) {
			obj = o.nextElement();
			a.add(obj);
		}
		return list (a.iterator(), sep, unique, start, end);
	}
	
	/**
	 * builds up a list of all elements from 'o', separated by 'sep', starting with 'start'
	 * and ending with 'end'.
	 * 
	 * If 'start' or 'end' is given, nested enumerations, arrays, collections and iterators are
	 * listed recursively with the same parameters.<br/>
	 * 'o' may be null: then the result consists of 'start' and 'end' only.<br/>
	 * Null-elements of 'o' are skipped.<br/>
	 * unique just concerns the string representation of o's elements.
	 * @param o		root element; up to leaf-elements, only Objects will go to the result (Stringified thus)
	 * @param sep	delimits the elements - may be null
	 * @param unique	removes duplicates from the output
	 * @param start	prefix of the list - may be null
	 * @param end	suffix of the list - may be null
	 */
	public static final <T> String list(Iterator<T> o, String sep, boolean unique, String start, String end) {
	    StringBuffer res = new StringBuffer();
	    HashSet<String> h = null;
	    
	    T obj = null;
		String s;
		boolean doAdd = true;
		// Nesting is decided before nulls become "", so passing "" as start turns on nesting
		// without adding a wrapper.
		boolean cascaded = start != null || end != null;
		start = nullToEmpty(start);
		end = nullToEmpty(end);
		sep = sep == null ? "" : sep;
	    
		if (o != null) {
			if (unique)
				h = new HashSet<String>(20, 1);
			
			for(; o.hasNext();) {
				obj = o.next();
				if (obj == null) continue;
				if (cascaded) {
					if (obj instanceof Enumeration) {
						// A nested element is written as its own wrapped list: start "[", end "]",
						// sep "," on {1, {2, 3}} gives "[1,[2,3]]".
						s = list((Enumeration)obj, sep, unique, start, end);
					}
					else {
						if (obj instanceof Object[]) {
							s = list((Object[])obj, sep, unique, start, end);
						}
						else {
							if (obj instanceof Iterator) {
								// Nested iterators are consumed by this call.
								s = list((Iterator)obj, sep, unique, start, end);
							}
							else {
								if (obj instanceof Collection) {
									s = list((Collection)obj, sep, unique, start, end);
								}
								else
									s = obj.toString();
							}
						}
					}
				}
				else
					s = obj.toString();
	
				if (unique) {
					// Duplicates are compared by rendered text, so 1 and "1" count as the same
					// element.
					doAdd = !h.contains(s);
					if (doAdd)
						h.add(s);
				}
				if (doAdd) res.append((res.length() == 0 ? "" : sep) + s);
			}
		}
		// A null o gives start + end only.
		return start + res.toString() + end;
	}

	
    //--------------- split functions (what's not in 'String')------------------------------
	
	/**
	 * Splits the string 'src' in strings of the given length 'pSegLen'. The last line may have a smaller length.
	 * @param src
	 * @param pSegLen
	 * @return
	 */
	final public static String[] splitString(String src, int pSegLen) {
		String[] mRes;
		// Null or empty src, or a non-positive length, gives null.
		if (emptyToNull(src) == null || pSegLen <= 0) return null;
		// Rounded-up division: length 10 with segments of 4 gives 3 parts, "4+4+2".
		mRes = new String[Math.max(1, (src.length()-1)/pSegLen+1)];
		for (int i=0; i < mRes.length; i++) {
			mRes[i] = src.substring(i * pSegLen, Math.min((i+1)*pSegLen, src.length()));
		}
		return mRes;
	}

	final public static String[] splitString(String src) {
		char del = ' ';
		
    	if (src == null) return null;
    	// Strings of length 0 or 1 give null.
    	if (src.length() < 2) return null;

    	// The first char is the delimiter and must also be the last char: "|a|b|" gives ["a",
    	// "b"].
    	del = src.charAt(0);
		if (!src.endsWith(del+"")) 
			throw new StringIndexOutOfBoundsException("Bad delimiter, auto-delimited String-Array does not end with same character, like it starts with: '"+src+"'");		
			
		// cutting off the first and last characters (delimiters)
		return splitString (src.substring(1, src.length()-1), del);
    }
	
    final public static String[] splitString(String src, char del) {
    	// 2-pass-algorithm, counting delimiters for pre-allocating result array
    	int c = 0;
    	
     	if (src == null) return null;
    	int l = src.length();

    	// The first pass counts delimiters, so the array holds exactly c+1 parts.
    	for (int i1 = l-1; i1 >= 0; i1--) {
			if (src.charAt(i1) == del) c++;
		}
    	String[] res = new String[c+1];
   		// now the fast string devisions, beginning with the array end
    	int i2 = l;
    	// Fills from the end backwards. Empty fields are kept, trailing ones too: "a,,b," gives
    	// ["a", "", "b", ""].
    	for (int i1 = l-1; i1 >= 0; i1--) {
			if (src.charAt(i1) == del) {
				res[c--] = src.substring(i1+1, i2);
				i2 = i1;
			}
		}
    	res[0] = src.substring(0, i2);
    	return res;
    }
    
    final public static String[] splitString(String src, String del) {
    	int i2;
    	int i1 = 0;
    	ArrayList<String> res = new ArrayList<String>(5);

    	if (src == null) return null;
    	del = emptyToNull(del);
    	// An empty delimiter gives the whole string as a single element.
    	if (del == null) return new String[]{src};
   		do {
    		// Empty fields are kept: "a::b::" split by "::" gives ["a", "b", ""].
    		i2 = src.indexOf(del, i1);
    		// fill the result array with an substring and check if delimiter was found
    		res.add(i2 == -1 ? src.substring(i1) : src.substring(i1, i2));
    		i1 = i2+del.length();
    	} while (i2 != -1);
    	return res.toArray(new String[res.size()]);
    }
        /**
     * splits a string into an array of strings, splitting at each
     * instance of the separator sep, excepting these sections,
     * that are contained between the quot characters.
     * @param src
     * @param sep
     * @param quot
     * @return
     */
    final public static String[] splitString(String src, char sep, char quot) {
    	ArrayList<String> mRes = null;
    	
    	StringBuffer cellRes = new StringBuffer(20);
    	
    	if (src == null) return null;
		// The capacity is the separator count; the list grows as needed.
		mRes = new ArrayList<String>(count(src, sep));

		int i = 0, i1, i2, l;
		l = src.length();
		do {
			// A field that starts with quot is read up to its closing quot, and a doubled quot
			// inside stands for one quot. With quot '"', "\"a\"\"b\",c" gives ["a\"b", "c"].
			if (l > i && src.charAt(i) == quot) { // starts with quot
				i1 = i+1;
				i2 = i+1;
				// mind the delimiter doubling for quotation
				do {
					i2 = src.indexOf(quot, i2);
					if (i2 == -1) i2 = l; // an unclosed quot runs to the end
					cellRes.append(src.substring(i1, i2));
					i1 = i2+1;	// after delimiter
					i2 = i1+1;	// expectation of delimiter as next char
				} while (l > i1 && src.charAt(i1) == quot);
				mRes.add(cellRes.toString());
				// clear result list
				cellRes.delete(0, cellRes.length());
				// Text between the closing quot and the next sep is dropped. With no further sep,
				// indexOf gives -1, so i becomes 0 and the loop ends.
				i = src.indexOf(sep, i1) + 1;
			}
			else {
				i1 = src.indexOf(sep,i);
				mRes.add(src.substring(i, i1 == -1 ? src.length() : i1));
				// A trailing sep yields a final empty field: "a," gives ["a", ""].
				i = i1+1;
			}
		} while (i > 0);
		return mRes.toArray (new String[mRes.size()]);
    }
	// ------------- /split functions (what's not in 'String')

    /**
     * counts number of specified characters in a string 
     * @param s
     * @param c
     * @return
     */
    final public static int count(String s, char c)   {
		int i, cc=0;
		// A null string counts 0.
		for (i = s == null ? -1 : s.length()-1; i >= 0; i--) {
			if (s.charAt(i) == c) cc++;
		}
		return(cc);
    }   

	//  -------------- restriction functions --------------------------------
	
	/**
	 * returns the length of a string value; works really null save
	 */
	public static final int length(String pString) {
		return pString == null ? 0 : pString.length();
	}
	
	/**
	 * limits the length of the input string to maxLen from the left (string start to end), cutting off
	 * at the end of the string.
	 */
	public static final String maxRString(String v, int maxLen) {
		return maxRString (v, maxLen, "");
	}

	public static final String maxRString(String v, int maxLen, String pMarker) {
		v = nullToEmpty(v);
		pMarker = nullToEmpty(pMarker);
		// The marker counts toward maxLen: maxRString("abcdef", 4, "..") gives "ab..".
		return v.length() > maxLen ? v.substring(0, Math.max(maxLen-pMarker.length(), 0))+pMarker : v;
	}

	/**
	 * limits the length of the input string to maxLen from the right (string end to start)
	 * @param v
	 * @param maxLen
	 * @return
	 */
	public static final String maxLString(String v, int maxLen) {
		v = nullToEmpty(v);
		// Keeps the last maxLen chars: ("abcdef", 3) gives "def".
		return v.length() > maxLen ? v.substring(v.length()-maxLen) : v;
	}
	/**
	 * limits the length of the input string to maxLen from the right (string end to start) and puts the
	 * marker to the left hand side of the shortened string, the new len is equals maxLen.
	 * @param v
	 * @param maxLen
	 * @return
	 */
	public static final String maxLString(String v, int maxLen, String pMarker) {
		v = nullToEmpty(v);
		pMarker = nullToEmpty(pMarker);
		// The marker counts toward maxLen: ("abcdef", 4, "..") gives "..ef".
		return v.length() > maxLen ? pMarker+v.substring(v.length()-maxLen+pMarker.length()) : v;
	}
	
	// ------------------------- addings -----------------------------
	
	public static final String minRString(String v, int minLen, char fillC) {
		v = v == null ? "" : v;
		// Pads on the right and never cuts: ("ab", 4, '0') gives "ab00".
		return v + (v.length() < minLen ? StringTool.repeat(fillC+"", minLen-v.length()) : "");
	}
	
	public static final String minLString(String v, int minLen, char fillC) {
		v = v == null ? "" : v;
		// Pads on the left and never cuts: ("7", 3, '0') gives "007".
		return (v.length() < minLen ? StringTool.repeat(fillC+"", minLen-v.length()) : "") + v;
	}

	
	// ------------------------ combis ------------------------------
	
	/**
	 * Limits the String to maxLen, filling and padding till reaching maxLen
	 * - fillChar will be chopped at string end!
	 */
	public static String normRString(String v, int len, char fillChar) {
		return normRString(v, len, fillChar, "");
	}

	/**
	 * Limits the String to maxLen, filling and padding till reaching maxLen
	 * - fillChar will be chopped at string end!
	 */
	public static String normRString(String v, int len, char fillChar, String markerStr) {
		// Pads first, then cuts, so the result is exactly len chars: ("abcdef", 4, ' ', "~") gives
		// "abc~".
		return maxRString (minRString(nullToEmpty(v), len, fillChar), len, markerStr);
	}

	/**
	 * filling the string with the fillchar on the left side (just like 0-padding numbers)
	 * @param v
	 * @param len
	 * @param fillChar
	 * @return
	 */
	public static String normLString(String v, int len, char fillChar) {
		// Pads left and cuts left, keeping the rightmost chars: ("42", 5, '0') gives "00042", and
		// ("123456", 4, '0') gives "3456".
		return maxLString(minLString(nullToEmpty(v), len, fillChar), len);
	}
	
	/**
	 * filling the string with the fillchar on the left side (just like 0-padding numbers)
	 * @param v
	 * @param len
	 * @param fillChar
	 * @return
	 */
	public static String normLString(String v, int len, char fillChar, String pMarker) {
		return maxLString(minLString(nullToEmpty(v), len, fillChar), len, pMarker);
	}
	
	/**
	 * Limits to length to maxLen from the right (end to start) and filling from the left side (start to end)
	 */
	public static String normLRString(String v, int len, char fillChar) {
		return normLRString(v, len, fillChar, "");
	}
	
	/**
	 * Limits to length to maxLen from the right (end to start) and filling from the left side (start to end)
	 */
	public static String normLRString(String v, int len, char fillChar, String markerStr) {
		// Pads on the left but cuts on the right: ("abcdef", 4, ' ') gives "abcd".
		return maxRString (minLString(nullToEmpty(v), len, fillChar), len, markerStr);
	}

	public static String normRLString(String v, int len, char fillChar) {
		return normRLString(v, len, fillChar, "");
	}

	public static String normRLString(String v, int len, char fillChar, String markerStr) {
		// Pads on the right, cuts from the left, and puts the marker on the left.
		return maxLString (minRString(nullToEmpty(v), len, fillChar), len, markerStr);
	}

	public static String decodeBase64(String pStr) {
		return pStr == null ? null : new Base64(pStr).decodeAsString();
	}

	public static String encodeBase64(String pStr) {
		return encodeBase64(pStr, 0); 
	}

	public static String encodeBase64(String pStr, int lineSize) {
		return pStr == null ? null : Base64.encode(pStr).toString(lineSize);
	}
}
