/*
 * Expands a small template language in which bracketed specs such as [name.FUNC(args).FUNC2(args)]
 * are replaced by a named value run through a chain of functions. The static expand methods build
 * a Template over a fresh table of values keyed by upper-case name. expandAsArrayN then finds each
 * spec, and expandTemplateSpec looks the name up in this order: table, context properties, global
 * variables, @ macros, request server. execFunctions applies the functions, and the result is
 * expanded again in a nested Template, so values may themselves contain specs. All text is held as
 * String arrays with one character per element and a final "" sentinel; inserted data is
 * backslash-escaped so later scans read it literally, and replaceEscapes turns the final array
 * into output text. Nested Templates share the same table, so ASSIGN, INC and MULTIEXPAND change
 * what later specs see, and a stack of active names stops runaway self-reference.
 */
package routines;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance holds one definition array and a templates table that it shares with the nested
 * instances it creates; the static expand methods are the entry points.
 */
public class Template {

    /**
     * getTemplateValue throws a loop error once an upper-case name already sits on the
     * active-expansion stack more than this many times, so a template whose value refers to itself
     * fails instead of recursing without end.
     */
    public static int MAXLP = 10;
    /**
     * When set, nested expansions drop unknown specs and return their output folded into one
     * escaped element (see expandForTemplate); being static, it applies to all instances that are
     * not marked thisNotDirty.
     */
    public static boolean expandDirty = false;
    /**
     * Exempts this one instance from the expandDirty behaviour.
     */
    public boolean thisNotDirty = false;

    protected static final String D_IF = "IF";
    protected static final String D_TH = "THEN";
    protected static final String D_OW = "OTHERWISE";

    protected static final int L_IF = D_IF.length();
    protected static final int L_TH = D_TH.length();
    protected static final int L_OW = D_OW.length();

    protected static final String KNOWNCOMP = "$<$<=$==$>=$>$!=$";

    /**
     * Properties looked up by the spec name as written, and read by ^CTX: bodies and @ macros;
     * only the four-argument constructor sets it, so it stays null in Templates built by the other
     * constructors.
     */
    protected java.util.Properties cContext = null;
    /**
     * Global variables read by $name specs and ^GLO: bodies; set under the same constructor rule
     * as cContext.
     */
    protected Map<String, Object> cGloVars = null;

    /**
     * The template text in toStringArray form; expansions work on a copy or on a newly merged
     * array, so this array is not modified by them.
     */
    protected String[] definition;

    /**
     * Values by upper-case name: escaped Strings, String[] or Object[] lists, Template objects,
     * Longs written by INC/DEC, or whatever the request server returns. The reference is handed to
     * every nested Template, so a write made anywhere in one expansion is seen by all of it.
     */
    protected Hashtable templates;

    /**
     * Decimal symbols, filled once by the String constructor from locale or, when that is null,
     * the default locale.
     */
    protected static java.text.DecimalFormatSymbols decFormSymb = null;
    protected static char dSep;
    protected static char tSep;
    protected static java.util.Locale locale = null;

    /**
     * Characters that prepareForFilenameValue keeps; every other character becomes
     * filenameReplaceChar.
     */
    public static String legalFilenameChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_";
    public static char filenameReplaceChar = '_';

    /**
     * Opening and closing brackets of a template spec.
     */
    public static final char tso = '[';
    public static final char tsc = ']';

    /**
     * Leading marker of a sync spec name; expandAsArrayN strips it, and bracketed CHECK/AND/OR
     * arguments reject it.
     */
    public static final char smt = '*';

    /**
     * Separates the name from the first function call and each call from the next.
     */
    public static final char tsf = '.';

    public static final char fpo = '(';

    public static final char fpc = ')';

    public static final char fps = ',';

    public static final char sec = '"';

    /**
     * A backslash makes the next character literal for spec scanning, argument parsing and output.
     */
    public static final char esc = '\\';

    /**
     * Keyword for numeric arguments written LEN+n or LEN-n, counted from the number of content
     * elements of the current value.
     */
    public static final String len = "LEN";


    /**
     * Callback asked for names that nothing else supplies; requestData is handed back to it
     * unchanged with every request.
     */
    protected TemplateElementRequest requestServer = null;
    protected Object requestData = null;

    public Locale formatterLocale = null;

	/**
	 * Uses only the given replacements; top-level expansion removes unknown specs, so any name
	 * that cannot be resolved prints as nothing.
	 */
	public static String expand(String definition, KeyVal[] replacements) {
		return expand(definition, replacements, null, null, null, null);
	}

	public static String expand(String definition, java.util.Properties pContext) {
		return expand(definition, null, pContext, null, null, null);
	}
    
    public static String expand(String definition, KeyVal[] replacements, java.util.Properties pContext) {
        return expand(definition, replacements, pContext, null, null, null);
    }

    /**
     * Full entry point: pReplacements seed the table, pContext and pGloVars serve name lookups,
     * and pReq/pReqData answer whatever is still missing. Each call builds a new table, so values
     * assigned during one expansion do not carry over to the next call.
     */
    public static String expand(String pDefinition
                                , KeyVal[] pReplacements
                                , java.util.Properties pContext
                                , Map<String, Object> pGloVars
                                , TemplateElementRequest pReq
                                , Object pReqData) {
        return expandInt(pDefinition, pReplacements, pContext, pGloVars, pReq, pReqData);
    }
    
    /**
     * Top-level constructor: pTempls becomes the shared table, and only this constructor keeps the
     * context and the global variables.
     */
    protected Template(String pDef, Hashtable pTempls, java.util.Properties pContext, Map<String, Object> pGloVars) {
        this(pDef);
        cContext = pContext;
        cGloVars = pGloVars;
        setTemplates(pTempls);
	}

    /**
     * A null definition is treated as empty; the static decimal symbols are filled by the first
     * instance built through this constructor.
     */
    protected Template(String pDef) {
		if (pDef == null) pDef = "";
		definition = toStringArray(pDef);
		setTemplates(null);
		if (decFormSymb == null) {
            decFormSymb = (locale == null ? new java.text.DecimalFormatSymbols() : new java.text.DecimalFormatSymbols(locale));
			dSep = decFormSymb.getDecimalSeparator();
            tSep = decFormSymb.getGroupingSeparator();
		}
	}

    /**
     * Nested constructor: the array is stored without a copy, and templs is shared with the
     * creating Template.
     */
    protected Template(String[] wrkCopy, Hashtable templs) {
        definition = wrkCopy;
		setTemplates(templs);
	}

    /**
     * Turns the caller's pairs into the initial templates table, keyed in upper case as names are
     * looked up. Null values are left out because Hashtable rejects them. String and StringBuffer
     * values are escaped so they are inserted literally.
     */
    private static Hashtable<String, Object> getReplacementHashtable(KeyVal[] replacements) {
        Hashtable<String, Object> ht = new Hashtable<String, Object>(replacements == null ? 1 : replacements.length + 1);
        Object o;
        if (replacements != null) {
            for (int i = 0; i < replacements.length; i++) {
                o = replacements[i].getValEscaped();
                if (o != null) {
                    // Copying a String[] into an Object[] changes how the value renders:
                    // expandTemplateSpec uses a String[] as a ready character array, but toString
                    // joins an Object[] with '|', so {"a","bc"} prints as a|bc.
                    if (o instanceof String[]) {
                        Object[] copy = new Object[((String[])o).length];
                        System.arraycopy((String[])o, 0, copy, 0, copy.length);
                        o = copy;
                    }
                    else if (o instanceof java.lang.StringBuffer || o instanceof String) {
                        o = prepareForAtomicValue(o.toString());
                    }
                    ht.put(replacements[i].getKey().toUpperCase(), o);
                }
            }
        }
        return ht;
    }

    /**
     * The request server is set before expand runs, because lookups made during expansion may
     * consult it.
     */
    static String expandInt(String pDefinition, KeyVal[] pReplacements, java.util.Properties pContext, Map<String, Object> pGloVars, TemplateElementRequest pReq, Object pReqData) {
        return (new Template(pDefinition, getReplacementHashtable(pReplacements)
                                , pContext, pGloVars)).setRequestServer(pReq, pReqData).expand();
	}

    /**
     * Expands a copy of the definition with unknown specs removed, then turns the escaped array
     * into output text.
     */
    private String expand() {

        String[] expDef = new String[definition.length];
        System.arraycopy(definition, 0, expDef, 0, definition.length);

		expDef = expandAsArrayN(expDef, true);
		String res = replaceEscapes(expDef);
		expDef = null;
		return res;
	}

	/**
	 * Compares strings with equals or with String.compareTo, which orders them by character, so
	 * "10" < "9" is true; '=' and '<>' are accepted as aliases of '==' and '!='.
	 */
	protected boolean internalCheck(String v, String op, String v2, String func) {
		if ("==".equals(op)) {return v.equals(v2);
		} else if ("!=".equals(op)) {return !v.equals(v2);
		} else if ("<".equals(op)) {if (v.compareTo(v2) < 0) return true;
			return false;
		} else if (">".equals(op)) {if (v.compareTo(v2) > 0) return true;
			return false;
		} else if ("<=".equals(op)) {if (v.compareTo(v2) <= 0) return true;
			return false;
		} else if (">=".equals(op)) {if (v.compareTo(v2) >= 0) return true;
			return false;
		} else if ("=".equals(op)) {return v.equals(v2);
		} else if ("<>".equals(op)) {return (!v.equals(v2));}
        // Any other operator, including an empty one, is a syntax error.
        throw new TemplateSyntaxException("Operator unknown/undefined in '" + func + "': '" + op + "'");
	}

    /**
     * Evaluates a bracketed argument of CHECK/AND/OR such as "[b.UPPER()]": it strips the
     * brackets, separates the name from its function chain and expands the spec with unknown names
     * as empty.
     */
    protected String[] internalExecTemplFunctions(String templExprV, Vector<String> activeTs, String func) {
		templExprV = templExprV.substring(1, templExprV.length() - 1);
		String[] templExpr = toStringArray(templExprV);
		int nextPoint = locateNextFunction(templExpr, 0, -1);
		String templName = getString(templExpr, 0, nextPoint);
		if (isSyncMT(templName)) throw new TemplateSyntaxException("Illegal argument in '" + func
				+ "', Sync-Template-Spec not allowed as argument!");
		return expandTemplateSpec(templExpr, nextPoint, -1, templName, activeTs, true, false, null, null);
	}

	/**
	 * Sets a template and outputs nothing. The target is the spec's unescaped name or, with two
	 * arguments, the second argument, in upper case either way. The new value is the first
	 * argument, escaped so it is literal, or the current value when there is none. If both are
	 * empty, the template is removed.
	 */
	private final String[] execAssign(String templName, String[] value, Vector params) {
		int parmCount = params.size();
		String v = null;
		String e = null;
		if (parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'ASSIGN'");
		try {
			if (parmCount > 0) v = (String) params.elementAt(0);
			templName = (parmCount > 1 ? (String) params.elementAt(1) : removeEscapes(templName)).toUpperCase();
		} catch (ClassCastException c) {throw new TemplateSyntaxException("Illegal argument in 'ASSIGN'", c);}
		e = getString(value, 0, -1);
		if (templName != null) {
			if (StringTool.emptyToNull(v) == null && e.length() == 0) {templates.remove(templName);
			} else {templates.put(templName, (v != null ? prepareForAtomicValue(v) : e));}
		}
		return new String[] {""};

	}

	/**
	 * Conditional ASSIGN that acts only when the current value is non-empty. A quoted "" first
	 * argument removes the target. With no first argument the current value is stored as it
	 * stands, and any other text is stored escaped. The target is chosen as in ASSIGN, and the
	 * spec always outputs nothing.
	 */
	private final String[] execCAssign(String templName, String[] value, Vector params) {
		int parmCount = params.size();
		String v = null;
		String e = null;
		if (parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'CASSIGN'");
		try {
			if (parmCount > 0) v = (String) params.elementAt(0);
			templName = (parmCount > 1 ? (String) params.elementAt(1) : removeEscapes(templName)).toUpperCase();
		} catch (ClassCastException c) {throw new TemplateSyntaxException("Illegal argument in 'CASSIGN'", c);}
		e = getString(value, 0, -1);
		if (templName != null && e.length() > 0)
		{
			if (v != null && v.length() == 0) {
				templates.remove(templName);
			} else {
				templates.put(templName, (v != null ? prepareForAtomicValue(v) : e));
			}
		}
		return new String[] {""};
	}

	/**
	 * Arguments are (result, match) pairs, tried in order against the unescaped value; the first
	 * match's result text is expanded as a template and becomes the value. A trailing unpaired
	 * argument is the fallback and is used only when the value is non-empty. A matching pair with
	 * an empty result argument keeps the value, while a quoted "" result clears it. Example: value
	 * b with SWITCH("one","a","two","b","other") gives two, and value c gives other.
	 */
	private final String[] execSwitch(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String templExprV = null;
		boolean doAssign = false;
		boolean assigned = false;
		boolean conditioned = false;
		if (parmCount == 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'SWITCH'");

		try {
			v = removeEscapes(getString(value, 0, -1));
			doAssign = false;
			for (int i = 0; i < parmCount && !assigned; i = i + 2) {
				templExprV = (String) params.elementAt(i);
				conditioned = (i + 1 < parmCount);

				if (!conditioned) {
					doAssign = v.length() > 0;
				} else {
					// An empty match argument arrives as null and compares as "", so it matches an
					// empty value.
					doAssign = StringTool.nullToEmpty(params.elementAt(i + 1)).equals(v);
				}
				if (doAssign) {
					if (!conditioned || templExprV != null) {
						if (conditioned && templExprV.length() == 0)
						{
							value = new String[] {""};
						} else {
							value = expandAsArrayN(toStringArray(templExprV), true);
						}
					}
					assigned = true;
				}
			}
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'SWITCH'", c);
		}
	}

	/**
	 * Same as SWITCH, except that each match argument is first expanded as a template, so a pair
	 * like ("yes","[flag]") matches when the value equals flag's current text.
	 */
	private final String[] execSwitchT(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String templExprV = null;
		boolean doAssign = false;
		boolean assigned = false;
		boolean conditioned = false;
		if (parmCount == 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'SWITCHT'");

		try {
			v = removeEscapes(getString(value, 0, -1));
			doAssign = false;
			for (int i = 0; i < parmCount && !assigned; i = i + 2) {
				templExprV = (String) params.elementAt(i);
				conditioned = (i + 1 < parmCount);

				if (!conditioned) {
					doAssign = v.length() > 0;
				} else {
					doAssign = removeEscapes(getString(expandAsArrayN(toStringArray((String) params
							.elementAt(i + 1)), true), 0, -1)).equals(v);
				}
				if (doAssign) {
					if (!conditioned || templExprV != null) {
						if (conditioned && templExprV.length() == 0)
						{
							value = new String[] {""};
						} else {
							value = expandAsArrayN(toStringArray(templExprV), true);
						}
					}
					assigned = true;
				}
			}
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'SWITCHT'", c);
		}
	}

	/**
	 * Applies (from, to) pairs in sequence to the unescaped value; a missing final 'to' replaces
	 * with nothing. Later pairs see the earlier results: abc with ("a","x","x","y") gives ybc.
	 */
	private final String[] execReplaceStr(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String str1 = null;
		String str2 = null;
		if (parmCount == 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'REPLACESTR'");

		try {
			v = removeEscapes(getString(value, 0, -1));
			for (int i = 0; i < parmCount; i = i + 2) {
				str1 = StringTool.nullToEmpty(params.elementAt(i));
				str2 = (i + 1 < parmCount ? StringTool.nullToEmpty(params.elementAt(i + 1)) : "");
				v = StringTool.replace(v, str1, str2);
			}
			// The result is escaped again because the caller's nested Template expands every
			// function result once more.
			v = prepareForAtomicValue(v);
			value = toStringArray(v);
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'REPLACESTR'", c);
		}
	}

	/**
	 * As REPLACESTR, but both strings of every pair are expanded as templates and unescaped before
	 * they are used.
	 */
	private final String[] execReplaceStrT(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String str1 = null;
		String str2 = null;
		if (parmCount == 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'REPLACESTRT'");

		try {
			v = removeEscapes(getString(value, 0, -1));
			for (int i = 0; i < parmCount; i = i + 2) {
				str1 = StringTool.nullToEmpty(params.elementAt(i));
				str2 = (i + 1 < parmCount ? StringTool.nullToEmpty(params.elementAt(i + 1)) : "");
				v = StringTool.replace(v, removeEscapes(getString(expandAsArrayN(toStringArray(str1), true),
						0, -1)),
						removeEscapes(getString(expandAsArrayN(toStringArray(str2), true), 0, -1))
						);
			}
			v = prepareForAtomicValue(v);
			value = toStringArray(v);
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'REPLACESTRT'", c);
		}
	}

	/**
	 * Cuts the unescaped value with StringTool.subString between two positions. A plain or '+'
	 * number is taken as it is, and a '-' number counts back from the end, so Hello with
	 * SUBSTR(-3) passes 2 and 5. An empty first argument means 0, a missing second means the
	 * length, and negative results are raised to 0.
	 */
	private final String[] execCopyStr(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		int po1 = -1;
		int po2 = -1;
		RNumber p1 = null;
		RNumber p2 = null;
		if (parmCount == 0 || parmCount > 2) throw new TemplateSyntaxException(
				"Illegal number of parameters(" + parmCount + ") in 'COPYSTR/SUBSTR'");

		try {
			p1 = (RNumber) params.elementAt(0);
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal first argument in 'COPYSTR/SUBSTR'", c);
		}
		if (parmCount == 2) {
			try {
				p2 = (RNumber) params.elementAt(1);
			} catch (ClassCastException c) {
				throw new TemplateSyntaxException("Illegal second argument in 'COPYSTR/SUBSTR'", c);
			}
		}
		try {
			v = removeEscapes(getString(value, 0, -1));
			po1 = 0;
			po2 = v.length();
			if (p1 != null) {
				po1 = (p1.minmax != null && !p1.minmax.booleanValue() ? v.length() - p1.value : p1.value);
			}
			if (p2 != null) {
				po2 = (p2.minmax != null && !p2.minmax.booleanValue() ? v.length() - p2.value : p2.value);
			}
			if (po1 < 0) {po1 = 0;
			}
			if (po2 < 0) {po2 = 0;
			}
			v = StringTool.subString(v, po1, po2);
			v = prepareForAtomicValue(v);
			value = toStringArray(v);
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'COPYSTR/SUBSTR'", c);
		}
	}

	/**
	 * Passes the unescaped value and the one or two string arguments to StringTool.keepAllowed,
	 * then escapes the result.
	 */
	private final String[] execKeep(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		if (parmCount < 1 || parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters("
				+ parmCount + ") in 'KEEP'");

		try {
			value = toStringArray(prepareForAtomicValue(StringTool.keepAllowed(removeEscapes(getString(value,
					0, -1)), (String) params.elementAt(0), (parmCount < 2 ? null : (String) params
					.elementAt(1)))));
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'KEEP'", c);
		}
	}

	/**
	 * As KEEP, with both arguments expanded as templates first.
	 */
	private final String[] execKeepT(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		if (parmCount < 1 || parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters("
				+ parmCount + ") in 'KEEPT'");

		try {
			value = toStringArray(prepareForAtomicValue(StringTool.keepAllowed(removeEscapes(getString(value,
					0, -1)), removeEscapes(getString(expandAsArrayN(toStringArray(StringTool
					.nullToEmpty(params.elementAt(0))), true), 0, -1)), (parmCount < 2 ? null : removeEscapes(getString(
							expandAsArrayN(toStringArray(StringTool.nullToEmpty(params.elementAt(1))),
									true), 0, -1))))));
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'KEEPT'", c);
		}
	}

	/**
	 * As KEEP, but the work is done by StringTool.filterForbidden.
	 */
	private final String[] execFilter(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		if (parmCount < 1 || parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters("
				+ parmCount + ") in 'FILTER'");

		try {
			value = toStringArray(prepareForAtomicValue(StringTool.filterForbidden(removeEscapes(getString(
					value, 0, -1)), (String) params.elementAt(0), (parmCount < 2 ? null : (String) params
					.elementAt(1)))));
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'FILTER'", c);
		}
	}

	/**
	 * As FILTER, with both arguments expanded as templates first.
	 */
	private final String[] execFilterT(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		if (parmCount < 1 || parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters("
				+ parmCount + ") in 'FILTERT'");

		try {
			value = toStringArray(prepareForAtomicValue(StringTool.filterForbidden(removeEscapes(getString(
					value, 0, -1)), removeEscapes(getString(expandAsArrayN(toStringArray(StringTool
					.nullToEmpty(params.elementAt(0))), true), 0, -1)), (parmCount < 2 ? null
					: removeEscapes(getString(expandAsArrayN(toStringArray(StringTool
							.nullToEmpty(params.elementAt(1))), true), 0, -1))))));
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'FILTERT'", c);
		}
	}

	/**
	 * Takes no arguments and hands the unescaped value to NumberTool.calculate; a null result
	 * becomes empty.
	 */
	private final String[] execCalc(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		if (parmCount > 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'CALC'");
		try {
			value = toStringArray(prepareForAtomicValue(StringTool.nullToEmpty(NumberTool
					.calculate(removeEscapes(getString(value, 0, -1))))));

			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'CALC'", c);
		}
	}

	/**
	 * Indirect reference: the value is read as a template name and replaced by that template's
	 * value, which comes through getTemplate without touching the loop stack. An empty value or an
	 * unknown name gives empty. The caller expands the result again, so specs inside it still run.
	 */
	private final String[] execLookUp(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		Object vo = null;
		if (parmCount != 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'lookup'");
		try {
			v = StringTool.emptyToNull(removeEscapes(getString(value, 0, -1)));
			vo = (v == null ? null : getTemplateValue(v, null));
			value = (vo == null ? new String[] { "" } : (vo instanceof String[] ? (String[]) vo
					: toStringArray(toString(vo))));
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'lookup'", c);
		}
	}

	/**
	 * Repeats a body once per element of a list. Arguments are (body, split delimiter with '|' as
	 * default, separator between repetitions, further names to step in parallel). For each index,
	 * every stepped name is set in the shared table to its element and the body is expanded;
	 * afterwards the original values are put back. Example: with items = a,b, the spec
	 * [items.MULTIEXPAND("<[items]>",",",";")] gives <a>;<b>.
	 */
	private final String[] execMultiExpand(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String templExprV = null;
		String[] templExprVA = null;

		int mLoopSize = 0;

		// Values by upper-case name: the originals, restored after the loop, and the arrays that
		// are stepped through.
		Hashtable mOrigMappings = new Hashtable(parmCount + 1, 1);
		Hashtable mPrepMappings = new Hashtable(parmCount + 1, 1);
		String mSplitDelim = null;
		String mSeperator = "";
		String[] mSeperatorA = null;

		Object mCurrTemplObj = null;
		Object key = null;
		Object[] valueA = null;
		Object valueO = null;
		ArrayList resCol = new ArrayList();
		boolean mMultiCharDelim = false;

		if (parmCount == 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'multiExpand'");

		try {

			v = StringTool.emptyToNull(removeEscapes((getString(value, 0, -1))));
			String templNameN = removeEscapes(templName).toUpperCase();

			// The driving list is the spec's own template; if that is missing or empty the current
			// value is used instead, and with neither there is nothing to repeat.
			if (StringTool.emptyToNull(templName) != null) {
				mCurrTemplObj = getTemplateValue(templName, null);
				MapTool.addToHT(mOrigMappings, templNameN, mCurrTemplObj);
			}

			if (mCurrTemplObj == null || "".equals(mCurrTemplObj)) {
				if (v == null) return new String[] { "" };
				mCurrTemplObj = v;
			}

			templExprV = StringTool.nullToEmpty(params.elementAt(0));
			// ^CTX:key or ^GLO:key loads the body text from the context or the global variables,
			// with the part after ^ expanded first; a leading ^^ stands for a literal ^, of which
			// one is kept.
			if (templExprV.startsWith("^")) {
				templExprV = templExprV.substring(1);
				if (!templExprV.startsWith("^"))
				{
					templExprV = removeEscapes(getString(expandAsArrayN(toStringArray(templExprV), true), 0, -1));
					// Without a colon mSrc is empty, so the spec is rejected as an illegal
					// resource spec.
					int mSDelIdx = templExprV.indexOf(":");
					String mSrc = templExprV.substring(0, mSDelIdx + 1);
					templExprV = templExprV.substring(mSDelIdx + 1);

					if ("CTX:".equalsIgnoreCase(mSrc)) {

						if (cContext == null) {
							throw new TemplateSyntaxException("Requested reference to context: '"
									+ templExprV + "' in 'multiExpand', but context not passed to template.");
						}
						templExprV = StringTool.nullToEmpty(cContext.getProperty(templExprV));
					} else if ("GLO:".equalsIgnoreCase(mSrc)) {

						if (cGloVars == null) {
							throw new TemplateSyntaxException("Requested reference to global variables: '"
									+ templExprV + "' in 'multiExpand', but context not passed to template.");
						}
						templExprV = StringTool.nullToEmpty(StringTool.toString(cGloVars.get(templExprV)));
					}
					else {
						throw new TemplateSyntaxException(
								"Illegal or missing resource spec for template: '" + mSrc
								+ "' in 'multiExpand'");
					}

				}
			}

			templExprVA = toStringArray(templExprV);
			// An empty or missing delimiter falls back to '|', the same separator toString uses
			// when it turns a list into text, so such a list splits back into its elements.
			mSplitDelim = (parmCount < 2 ? "|" : StringTool.nvl(StringTool
					.emptyToNull((String) params.elementAt(1)), "|"));
			mMultiCharDelim = (mSplitDelim.length() != 1);
			mSeperator = (parmCount < 3 ? "" : StringTool.nullToEmpty(params.elementAt(2)));
			// The separator is expanded once, before the loop, so it does not see the per-index
			// values.
			mSeperatorA = expandAsArrayN(toStringArray(mSeperator), true);

			if (mCurrTemplObj instanceof String) {
				// "<*d...*>": every character between d and "*>" is replaced by the delimiter d
				if (mSplitDelim.startsWith("<*") && mSplitDelim.endsWith("*>")
						&& mSplitDelim.length() > 4) {
					// mRep holds one delimiter per character of the set; <*,; *> has the set "; "
					// and so two entries. Runs of the delimiter are then collapsed and leading and
					// trailing ones dropped, so "a; b;" becomes a,b.
					String[] mRep = new String[mSplitDelim.length() - 5];
					String mDelim = mSplitDelim.substring(2, 3);
					Arrays.fill(mRep, mDelim);
					mCurrTemplObj = StringTool.replace((String) mCurrTemplObj, mSplitDelim
							.substring(3, mSplitDelim.length() - 2), mRep);
					while (((String) mCurrTemplObj).indexOf(mDelim + mDelim) > -1) {
						mCurrTemplObj = StringTool.replace((String) mCurrTemplObj, mDelim + mDelim,
								mDelim);
					}
					if (((String) mCurrTemplObj).startsWith(mDelim)) {
						mCurrTemplObj = ((String) mCurrTemplObj).substring(1);
					}
					if (((String) mCurrTemplObj).endsWith(mDelim)) {
						mCurrTemplObj = ((String) mCurrTemplObj).substring(0,
								((String) mCurrTemplObj).length() - 1);
					}
					mSplitDelim = mDelim;
					mMultiCharDelim = false;
				}

				if (mMultiCharDelim) {
					mCurrTemplObj = StringTool.splitString((String) mCurrTemplObj, mSplitDelim);
				} else {
					mCurrTemplObj = StringTool.splitString((String) mCurrTemplObj, mSplitDelim
							.charAt(0));
				}
			} else if (mCurrTemplObj instanceof java.util.ArrayList) {
				mCurrTemplObj = ((java.util.ArrayList) mCurrTemplObj).toArray();
			}
			// Any other driver type, for example a Long written by INC, is rejected.
			if (!(mCurrTemplObj instanceof Object[])) {
				throw new TemplateSyntaxException("Illegal type of driving templatevalue '"
						+ (mCurrTemplObj.getClass().getName())
						+ "', allowed only ArrayList, String[], Object[], String - in 'multiExpand'");
			}
			mLoopSize = ((Object[]) mCurrTemplObj).length;
			MapTool.addToHT(mPrepMappings, templNameN, mCurrTemplObj);

			// Arguments from the fourth onward name further templates stepped in parallel. A
			// String value is split with the same delimiter, an ArrayList becomes an array, and
			// anything else is not stepped.
			for (int i = 3; i < parmCount; i++) {
				key = StringTool.emptyToNull((String) params.get(i));
				if (key != null) {
					String keyN = removeEscapes((String) key).toUpperCase();
					mCurrTemplObj = getTemplateValue((String) key, null);
					MapTool.addToHT(mOrigMappings, keyN, mCurrTemplObj);

					if (mCurrTemplObj instanceof String && mSplitDelim != null) {
						if (mMultiCharDelim) {
							mCurrTemplObj = StringTool.splitString((String) mCurrTemplObj, mSplitDelim);
						} else {
							mCurrTemplObj = StringTool.splitString((String) mCurrTemplObj, mSplitDelim
									.charAt(0));
						}
					} else if (mCurrTemplObj instanceof java.util.ArrayList) {
						mCurrTemplObj = ((java.util.ArrayList) mCurrTemplObj).toArray();
					}

					if (mCurrTemplObj instanceof Object[]) {
						MapTool.addToHT(mPrepMappings, keyN, mCurrTemplObj);
					} else {
						MapTool.addToHT(mOrigMappings, keyN, null);
					}
				}
			}

			// A shorter parallel list passes null to MapTool.addToHT for indexes past its end.
			// String elements are escaped because the body reads them back as template values.
			for (int i = 0; i < mLoopSize; i++) {
				Enumeration mKeys = mPrepMappings.keys();
				while (mKeys.hasMoreElements()) {
					key = (mKeys.nextElement());
					valueA = (Object[]) mPrepMappings.get(key);
					valueO = (i < valueA.length ? valueA[i] : null);
					MapTool.addToHT(templates, key, (valueO instanceof String ? prepareForAtomicValue(valueO)
							: valueO));
				}

				// The separator goes only between repetitions, never before the first one.
				if (i > 0) {
					resCol.add(mSeperatorA);
				}
				resCol.add(expandAsArrayN(templExprVA, true));
			}

			// Restores the values the names had before the loop, so the per-index values do not
			// leak into later specs.
			Enumeration mKeys = mPrepMappings.keys();
			while (mKeys.hasMoreElements()) {
				key = (mKeys.nextElement());
				MapTool.addToHT(templates, key, mOrigMappings.get(key));
			}


			// Joins the parts: each part's trailing "" is dropped and a single one is added at the
			// end, so parts of 4, 2 and 4 elements give 7 content elements plus the sentinel.
			int resc = 0;
			for (int i = 0; i < resCol.size(); i++) {
				resc += ((String[]) resCol.get(i)).length - 1;
			}
			value = new String[resc + 1];
			value[resc] = "";
			resc = 0;
			for (int i = 0; i < resCol.size(); i++) {
				valueA = (String[]) resCol.get(i);
				System.arraycopy(valueA, 0, value, resc, valueA.length - 1);
				resc += (valueA.length - 1);
			}


			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'multiExpand'", c);
		}
	}

	/**
	 * Expands text as a template: the single argument or, when there is none, the current value
	 * itself, so a value such as "[a]-[b]" is expanded. A named spec whose value is empty outputs
	 * nothing without expanding anything. ^CTX: and ^GLO: bodies work as in MULTIEXPAND.
	 */
	private final String[] execExpand(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String templExprV = null;
		if (parmCount > 1) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'expand'");
		try {
			if (StringTool.emptyToNull(templName) != null
					&& StringTool.emptyToNull(removeEscapes(getString(value, 0, -1))) == null) {
				return new String[] { "" };
			}

			templExprV = StringTool.nullToEmpty((parmCount == 0 ? removeEscapes(getString(value, 0, -1))
					: params.elementAt(0)));

			if (templExprV.startsWith("^")) {
				templExprV = templExprV.substring(1);
				if (!templExprV.startsWith("^")) {
					templExprV = removeEscapes(getString(expandAsArrayN(toStringArray(templExprV), true),
							0, -1));
					int mSDelIdx = templExprV.indexOf(":");
					String mSrc = templExprV.substring(0, mSDelIdx + 1);
					templExprV = templExprV.substring(mSDelIdx + 1);

					if ("CTX:".equalsIgnoreCase(mSrc)) {

						if (cContext == null) {
							throw new TemplateSyntaxException("Requested reference to context: '"
									+ templExprV + "' in 'expand', but context not passed to template.");
						}
						templExprV = StringTool.nullToEmpty(cContext.getProperty(templExprV));
					} else if ("GLO:".equalsIgnoreCase(mSrc)) {

						if (cGloVars == null) {
							throw new TemplateSyntaxException("Requested reference to global variables: '"
									+ templExprV + "' in 'expand', but context not passed to template.");
						}
						templExprV = StringTool.nullToEmpty(StringTool
								.toString(cGloVars.get(templExprV)));
					}
					else {
						throw new TemplateSyntaxException(
								"Illegal or missing resource spec for template: '" + mSrc
								+ "' in 'expand'");
					}

				}
			}

			return expandAsArrayN(toStringArray(templExprV), true);
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'expand'", c);
		}
	}

	/**
	 * Splits the unescaped value on the first argument and keeps the part at the index given by
	 * the second. A '-' index counts from the end, and an index out of range gives empty. Example:
	 * a/b/c with ("/",-1) gives c, and with ("/",0) gives a.
	 */
	private final String[] execSplit(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String[] va = null;
		RNumber mIdxR = null;
		int mIdx = 0;
		if (parmCount != 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'SPLIT'");
		try {
			v = removeEscapes(getString(value, 0, -1));
			va = StringTool.splitString(v, (String) params.elementAt(0));
			mIdxR = (RNumber) params.elementAt(1);
			if (mIdxR != null) {
				mIdx = mIdxR.value;
				if (mIdxR.minmax != null) {
					if (!mIdxR.minmax.booleanValue()) {
						mIdx = va.length - mIdx;
					}
				}
			}
			value = (mIdx < 0 || mIdx >= va.length ? new String[] { "" } : toStringArray(prepareForAtomicValue(va[mIdx])));
			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'SPLIT'", c);
		}
	}

	/**
	 * As SPLIT, with the delimiter expanded as a template first.
	 */
	private final String[] execSplitT(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String[] va = null;
		RNumber mIdxR = null;
		int mIdx = 0;
		if (parmCount != 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'SPLITT'");
		try {
			v = removeEscapes(getString(value, 0, -1));
			va = StringTool.splitString(v, removeEscapes(getString(expandAsArrayN(toStringArray((String) params
					.elementAt(0)), true), 0, -1)));
			mIdxR = (RNumber) params.elementAt(1);
			if (mIdxR != null) {
				mIdx = mIdxR.value;
				if (mIdxR.minmax != null) {
					if (!mIdxR.minmax.booleanValue()) {
						mIdx = va.length - mIdx;
					}
				}
			}
			value = (mIdx < 0 || mIdx >= va.length ? new String[] { "" } : toStringArray(prepareForAtomicValue(va[mIdx])));

			return value;
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument/failure in 'SPLITT'", c);
		}
	}

	/**
	 * Compares the unescaped value with the second argument using the operator in the first. The
	 * operator must be quoted, because unquoted text is parsed as a number or a Character. A
	 * bracketed second argument is evaluated as a spec, so [a.CHECK("==","[b]")] compares a with
	 * b. The output is x when the test holds and empty otherwise.
	 */
	private final String[] execCheck(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		String op = null;
		String v2 = null;
		if (parmCount != 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'CHECK'");
		v = removeEscapes(getString(value, 0, -1));
		try {
			op = StringTool.nullToEmpty((String) params.elementAt(0));
			v2 = StringTool.nullToEmpty((String) params.elementAt(1));
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'CHECK'", c);
		}
		if (v2.startsWith("[") && v2.endsWith("]")) {
			v2 = removeEscapes(getString(internalExecTemplFunctions(v2, activeTs, "CHECK"), 0, -1));
		}
		return (internalCheck(v, op, v2, "CHECK") ?
                new String[] {"x", ""}
				: new String[] {""});
	}

	/**
	 * With one argument, the output is x when both the value and the argument are non-empty. With
	 * three (v1, op, v2), it is x when the value is non-empty and v1 op v2 holds. Bracketed
	 * operands are evaluated as specs, so tests can be chained, as in
	 * [a.CHECK("==","1").AND("[b]","==","2")].
	 */
	private final String[] execAnd(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;

		String v1 = null;
		String op = null;
		String v2 = null;
		if (parmCount != 1 && parmCount != 3) throw new TemplateSyntaxException("Illegal number of parameters("
				+ parmCount + ") in 'AND'");
		v = removeEscapes(getString(value, 0, -1));
		try {
			v1 = StringTool.nullToEmpty((String) params.elementAt(0));
			op = (parmCount == 3 ? StringTool.nullToEmpty((String) params.elementAt(1)) : "");
			v2 = (parmCount == 3 ? StringTool.nullToEmpty((String) params.elementAt(2)) : "");
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'AND'", c);
		}
		if (v1.startsWith("[") && v1.endsWith("]")) {
			v1 = removeEscapes(getString(internalExecTemplFunctions(v1, activeTs, "AND"), 0, -1));
		}
		if (v2.startsWith("[") && v2.endsWith("]")) {
			v2 = removeEscapes(getString(internalExecTemplFunctions(v2, activeTs, "AND"), 0, -1));
		}
		if (parmCount == 1) {
			return (v.length() > 0 && v1.length() > 0 ? new String[] { "x", ""} : new String[] {""});
		}
		return (v.length() > 0 && internalCheck(v1, op, v2, "AND") ?
                new String[] {"x", ""} : new String[] {""});
	}

	/**
	 * Or-counterpart of AND: x when the value is non-empty or the argument test holds. Bracketed
	 * operands are evaluated even when the value already decides the result.
	 */
	private final String[] execOr(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;

		String v1 = null;
		String op = null;
		String v2 = null;
		if (parmCount != 1 && parmCount != 3) throw new TemplateSyntaxException("Illegal number of parameters("
				+ parmCount + ") in 'OR'");
		v = removeEscapes(getString(value, 0, -1));
		try {
			v1 = StringTool.nullToEmpty((String) params.elementAt(0));
			op = (parmCount == 3 ? StringTool.nullToEmpty((String) params.elementAt(1)) : "");
			v2 = (parmCount == 3 ? StringTool.nullToEmpty((String) params.elementAt(2)) : "");
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'OR'", c);
		}
		if (v1.startsWith("[") && v1.endsWith("]")) {
			v1 = removeEscapes(getString(internalExecTemplFunctions(v1, activeTs, "OR"), 0, -1));
		}
		if (v2.startsWith("[") && v2.endsWith("]")) {
			v2 = removeEscapes(getString(internalExecTemplFunctions(v2, activeTs, "OR"), 0, -1));
		}
		if (parmCount == 1) {
			return (v.length() > 0 || v1.length() > 0 ? new String[] {"x", ""} : new String[] {""});
		}
		return (v.length() > 0 || internalCheck(v1, op, v2, "OR") ?
                new String[] {"x", ""} : new String[] {""});
	}

	/**
	 * Turns an empty value into x and any other value into empty, which negates the results of
	 * CHECK, AND and OR.
	 */
	private final String[] execNot(String templName, String[] value, Vector params, Vector activeTs) {
		int parmCount = params.size();
		String v = null;
		if (parmCount > 0) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'NOT'");
		v = removeEscapes(getString(value, 0, -1));
		return (v.length() == 0 ?
                new String[] {"x", ""}
				: new String[] {""});
	}

	/**
	 * Empties the value when its unescaped text equals any argument, and otherwise returns it
	 * untouched with its escapes. Arguments must be quoted, since an unquoted digit arrives as a
	 * number; CLEAR("0","-") hides 0 and -.
	 */
	private final String[] execClear(String[] value, Vector params) {
		int parmCount = params.size();
		String v = removeEscapes(getString(value, 0, -1));
		try {
			for (parmCount--; parmCount >= 0 && v != null; parmCount--) {
				if (v.equals((String) params.elementAt(parmCount))) {
					v = null;
				}
			}
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'CLEAR'", c);
		}
		return (v == null ?
                new String[] {""} : value);
	}

	/**
	 * Keeps the elements from index p1 up to, but not including, p2. A p2 past the end is clamped,
	 * a reversed or empty range gives empty, and signs are ignored. Hello with COPY(1,3) gives el.
	 */
	private final String[] execCopy(String[] value, Vector params) {
		int parm_count = params.size();
		RNumber p1 = null;
		RNumber p2 = null;
		if (parm_count > 2) throw new TemplateSyntaxException("Illegal number of parameters in 'COPY': "
				+ parm_count);
		if (parm_count > 0) {
			try {
				p1 = (RNumber) params.elementAt(0);
			} catch (ClassCastException c) {
				throw new TemplateSyntaxException("Illegal first argument in 'COPY'", c);
			}
		}
		if (parm_count == 2) {
			try {
				p2 = (RNumber) params.elementAt(1);
			} catch (ClassCastException c) {
				throw new TemplateSyntaxException("Illegal second argument in 'COPY'", c);
			}
		}
		int from = 0;
		int to = value.length - 1;

		if (p1 != null && p1.value > from) from = p1.value;
		if (p2 != null && p2.value < to) to = p2.value;
		String[] result;
		if (from >= to) {result = new String[] { ""};} else {
			result = new String[to - from + 1];
			System.arraycopy(value, from, result, 0, to - from);
			result[result.length - 1] = "";
		}
		return result;
	}

	/**
	 * Wrapper that subtracts the step, passing the name DEC for error messages.
	 */
	private final String[] execDec(String templName, String[] value, Vector params) {
		return execIncDec("DEC", false, templName, value, params);
	}

	/**
	 * Prefix and postfix are stored as single multi-character elements with their brackets and
	 * backslashes escaped. Later scans look only at one-character elements, so they pass over
	 * them, and replaceEscapes restores the text. An empty value is returned unchanged.
	 */
	private final String[] execEmbed(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count < 1 || parm_count > 2)
			throw new TemplateSyntaxException("Illegal number of parameters(" + parm_count + ") in 'EMBED'");
		String prefix = null;
		String postfix = null;
		String[] retval = null;
		try {
            prefix = extendEscSequence((String) params.elementAt(0));
            postfix = (parm_count == 2 ? extendEscSequence((String) params.elementAt(1)) : "");
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'EMBED'", c);
		}
		int prefixLength = (prefix.length() > 0 ? 1 : 0);
		int postfixLength = (postfix.length() > 0 ? 1 : 0);

		String v = removeEscapes(getString(value, 0, -1));
		if (v.length() == 0) return value;

		// With one argument, the output is the prefix alone.
		if (parm_count < 2) {
			retval = new String[prefixLength + 1];
			if (prefixLength > 0) retval[0] = prefix;
		} else {
			// With two arguments the layout is prefix, the value's content, postfix, sentinel:
			// "<",">" around Wor gives the six elements <,W,o,r,>,"".
			retval = new String[prefixLength + value.length + postfixLength];
			if (prefixLength > 0) retval[0] = prefix;
			if (postfixLength > 0) retval[retval.length - 2] = postfix;
			System.arraycopy(value, 0, retval, prefixLength, value.length - 1);
		}
		retval[retval.length - 1] = "";
		return retval;
	}

	/**
	 * As EMBED, but prefix and postfix are expanded as templates and spliced in element by
	 * element.
	 */
	private final String[] execEmbedT(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count < 1 || parm_count > 2)
			throw new TemplateSyntaxException("Illegal number of parameters(" + parm_count + ") in 'EMBEDT'");
		String prefix = null;
		String postfix = null;
		String[] prefixT = null;
		String[] postfixT = null;
		String[] retval = null;
		try {
			prefix = (String) params.elementAt(0);
			postfix = (parm_count == 2 ? (String) params.elementAt(1) : "");
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'EMBEDT'", c);
		}

		if (removeEscapes(getString(value, 0, -1)).length() == 0) return value;

		prefixT = expandAsArrayN(toStringArray(prefix), true);
		postfixT = expandAsArrayN(toStringArray(postfix), true);

		int prefixLength = prefixT.length - 1;
		int postfixLength = postfixT.length - 1;

		if (parm_count < 2) {
			retval = new String[prefixLength + 1];
			System.arraycopy(prefixT, 0, retval, 0, prefixLength);
		} else {
			retval = new String[prefixLength + value.length + postfixLength];
			System.arraycopy(prefixT, 0, retval, 0, prefixLength);
			System.arraycopy(value, 0, retval, prefixLength, value.length - 1);
			// The postfix starts right after the value's content, at prefixLength + value.length -
			// 1.
			System.arraycopy(postfixT, 0, retval, prefixLength + value.length - 1, postfixLength);
		}
		retval[retval.length - 1] = "";

		return retval;
	}

	/**
	 * An empty value is replaced by the argument, escaped into one element; a non-empty value
	 * passes through unchanged.
	 */
	private final String[] execDefault(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count != 1) throw new TemplateSyntaxException("Illegal number of parameters(" + parm_count
				+ ") in 'DEFAULT'");
		String defaultS = null;
		String[] retval = null;
		try {
            defaultS = extendEscSequence((String) params.elementAt(0));
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'DEFAULT'", c);
		}

		if (removeEscapes(getString(value, 0, -1)).length() > 0) {
			return value;
		} else {
			retval = new String[2];
			retval[0] = defaultS;
			retval[1] = "";
			return retval;
		}
	}

	/**
	 * As DEFAULT, but the argument is expanded as a template, as in DEFAULTT("[other]").
	 */
	private final String[] execDefaultT(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count != 1) throw new TemplateSyntaxException("Illegal number of parameters(" + parm_count
				+ ") in 'DEFAULTT'");
		try {
            return (removeEscapes(getString(value, 0, -1)).length() > 0 ? value
                    : expandAsArrayN(toStringArray((String) params.elementAt(0)), true));
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'DEFAULTT'", c);
		}
	}

	/**
	 * Pads on the left with copies of the pad string until the unescaped length reaches the first
	 * argument; a value that is empty or already longer is returned unchanged. Each copy is one
	 * element, so a multi-character pad adds that many characters per missing position.
	 */
	private final String[] execLPad(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count != 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parm_count
				+ ") in 'LPAD'");
		RNumber mLen = null;
		String pad = null;
		String[] retval = null;
		int startpos = 0;
		try {
			mLen = (RNumber) params.elementAt(0);
			pad = extendEscSequence((String) params.elementAt(1));
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'LPAD'", c);
		}
		String v = removeEscapes(getString(value, 0, -1));
		if (v.length() == 0 || v.length() > mLen.value) return value;
		retval = new String[(mLen.value - v.length()) + value.length];
		// Equals the pad count: for "ab" and length 5 it is 5 - 2 = 3.
		startpos = mLen.value - v.length();
		// The value's sentinel is copied as well and ends up last.
		System.arraycopy(value, 0, retval, startpos, value.length);
		for (int i = 0; i < (startpos); i++) {
			retval[i] = pad;
		}
		return retval;
	}

	/**
	 * Right-hand counterpart of LPAD: the content comes first, then one pad element per missing
	 * position, then the sentinel, so ab padded to 5 gives a,b,p,p,p,"".
	 */
	private final String[] execRPad(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count != 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parm_count
				+ ") in 'RPAD'");
		RNumber mLen = null;
		String pad = null;
		String[] retval = null;
		try {
			mLen = (RNumber) params.elementAt(0);
			pad = extendEscSequence((String) params.elementAt(1));
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'RPAD'", c);
		}
		String v = removeEscapes(getString(value, 0, -1));
		if (v.length() == 0 || v.length() > mLen.value) return value;
		retval = new String[(mLen.value - v.length()) + value.length];
		System.arraycopy(value, 0, retval, 0, value.length - 1);
		for (int i = value.length - 1; i < (retval.length - 1); i++) {
			retval[i] = pad;
		}
		retval[retval.length - 1] = "";
		return retval;
	}

	/**
	 * Encodes the unescaped value with StringTool.encodeBase64, passing the optional number or 0,
	 * and returns the result as one escaped element.
	 */
	private final String[] execEncodeBase64(String[] value, Vector params) {
		int parm_count = params.size();
		RNumber p1 = null;
		if (params.size() > 1) {
			throw new TemplateSyntaxException("Max 1 argument allowed for function 'ENCODEBASE64' !");
		}

		if (parm_count > 0) {
			try {
				p1 = (RNumber) params.elementAt(0);
			} catch (ClassCastException c) {
				throw new TemplateSyntaxException("Illegal first argument in 'ENCODEBASE64'", c);
			}
		}

		return new String[] {extendEscSequence(StringTool.encodeBase64(removeEscapes(getString(value,
				0, -1)), (p1 == null ? 0 : p1.value)))
				, ""};
	}

    /**
     * Decodes the trimmed, unescaped value and returns it as one escaped element; no arguments are
     * accepted.
     */
    private final String[] execDecodeBase64(String[] value, Vector params) {
        if (params.size() > 0) {
            throw new TemplateSyntaxException("No arguments allowed for function 'DECODEBASE64' !");
        }

        return new String[] {extendEscSequence(StringTool.decodeBase64(removeEscapes(getString(value,
                0, -1)).trim()))
                , ""};
    }

	/**
	 * Forces the value to a width counted in elements. A plain width is exact, '+n' is a minimum
	 * that only pads, and '-n' is a maximum that only cuts. A quoted argument sets the pad string,
	 * a space by default. An unquoted L or R picks the side kept: R keeps the start and pads at
	 * the end, L keeps the end and pads at the start. World with FORMAT(3) gives Wor; ab with
	 * FORMAT(5,L) gives three spaces then ab.
	 */
	private final String[] execFormat(String[] value, Vector params) {
		int parm_count = params.size();
		String replacement = null;
		Character dir = null;
		int pos = 0;

		if (parm_count > 3 || parm_count == 0) throw new TemplateSyntaxException(
				"Illegal number of parameters in 'FORMAT': " + parm_count);
		RNumber p1;
		try {
			p1 = (RNumber) params.elementAt(0);
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal first argument in 'FORMAT'", c);
		}

		if (parm_count > 1) {
			for (int i = 1; i < parm_count; i++) {
				// Each extra argument is tried first as the pad String and then as the direction
				// Character; an argument of any other kind, or a second one of either kind, is
				// rejected.
				if (replacement == null) {
					try {
						replacement = extendEscSequence((String) params.elementAt(i));
						continue;
					} catch (ClassCastException e) {}
				}

				if (dir == null) {
					try {
						dir = (Character) params.elementAt(i);
						if (dir.charValue() != 'L' && dir.charValue() != 'R') throw new TemplateSyntaxException(
								"Illegal direction argument in 'FORMAT'" + dir);
						continue;
					} catch (ClassCastException e) { }
				}

				throw new TemplateSyntaxException("Illegal additional argument in 'FORMAT'");
			}
		}

		if (replacement == null) replacement = " ";
		if (dir == null) dir = new Character('R');

		int result_length;
		String[] result;

		// result_length includes the sentinel: '+5' gives 6 for a 3-character value and 9 for an
		// 8-character one, while '-5' gives 4 and 6.
		if (p1.minmax != null) {
			if (p1.minmax.booleanValue()) {
				result_length = (value.length - 1) < p1.value ? p1.value + 1 : value.length;
			} else {
				result_length = (value.length - 1) < p1.value ? value.length : p1.value + 1;
			}
		} else {
			result_length = p1.value + 1;
		}


		result = new String[result_length];
		if (dir.charValue() == 'L') {
			// offset is where the kept window starts inside value; negative source positions get
			// the pad, and the last slot receives value's sentinel.
			int offset = value.length - result.length;
			pos = 0;
			for (int to = pos, from = pos + offset; to < result.length; to++, from++) {
				if (from < 0) {
					result[to] = replacement;
				} else {
					result[to] = value[from];
				}
			}
		} else {
			for (pos = 0; pos < result.length - 1; pos++) {
				if (pos > value.length - 2) {
					result[pos] = replacement;
				} else {
					result[pos] = value[pos];
				}
			}
			result[result.length - 1] = "";
		}

		return result;
	}

	/**
	 * Parses the trimmed value to a date, can shift it, and formats it; the arguments are (parse
	 * pattern, format pattern, modifier). A ~ as value or as parse pattern means now, a parse
	 * pattern of . means epoch milliseconds, and any other pattern is a SimpleDateFormat pattern.
	 * Without a pattern, a number is read as milliseconds, text without a space through
	 * java.sql.Date.valueOf (yyyy-mm-dd), and text with a space through
	 * java.sql.Timestamp.valueOf.
	 */
	private final String[] execFormatDate(String[] value, Vector params) {
		String mValue = removeEscapes(getString(value, 0, -1)).trim();

		String parsePattern = null;
		String formatPattern = null;
		String modifier = null;
		java.util.Date date = null;
		boolean doExec = false;
		boolean currentTS = false;

		int parmCount = params.size();
		if (parmCount > 3) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'FORMATDATE'");

		try {
			if (parmCount > 0) parsePattern = (String) params.elementAt(0);
			if (parmCount > 1) formatPattern = (String) params.elementAt(1);
			if (parmCount > 2) modifier = (String) params.elementAt(2);
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'FORMATDATE'", c);
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat();

		currentTS = ("~".equals(parsePattern) || "~".equals(mValue));
		doExec = (currentTS || mValue.length() > 0);
		if (doExec) {
            if (currentTS) {
                date = new java.sql.Timestamp(System.currentTimeMillis());
            } else {
                if (".".equals(parsePattern)) {
                    date = new java.sql.Timestamp(Long.parseLong(mValue));
                } else if (parsePattern != null && parsePattern.length() > 0) {
                    dateFormat.applyPattern(parsePattern);
                    try {
                        date = dateFormat.parse(mValue);
                    } catch (ParseException pe) {
                        throw new TemplateSyntaxException("Illegal format for 'FORMATDATE'", pe);
                    }
                } else
                try {
                    if (NumberTool.isNumber(mValue)) {
                        date = new java.sql.Timestamp(Long.parseLong(mValue));
                    } else if (mValue.indexOf(' ') == -1)
                    {
                        date = java.sql.Date.valueOf(mValue);
                    } else {
                        date = java.sql.Timestamp.valueOf(mValue);
                    }
                } catch (java.lang.IllegalArgumentException iae) {
                    throw new TemplateSyntaxException("Illegal argument value for 'FORMATDATE'. value="
                            + mValue, iae);
                }
            }

            // The modifier is expanded as a template before DateTool gets it; if it expands to
            // empty, the date is left as it is.
            if (modifier != null && modifier.length() > 0) {
                modifier = removeEscapes(getString(expandAsArrayN(toStringArray(modifier),
                        true), 0, -1));

                if (modifier != null && modifier.length() > 0) {
                    date = modifyDate(date, modifier);
                }
            }

            // A format of ~ or . outputs epoch milliseconds, and no format outputs the Timestamp
            // form yyyy-mm-dd hh:mm:ss.fffffffff.
            if (formatPattern != null && formatPattern.length() > 0) {
                if ("~".equals(formatPattern) || ".".equals(formatPattern)) {
                    mValue = "" + date.getTime();
                } else {
                    dateFormat.applyPattern(formatPattern);
                    mValue = dateFormat.format(date);
                }
            } else {
                mValue = new java.sql.Timestamp(date.getTime()).toString();
            }
        }

        // An empty value without ~ stays empty; otherwise the text is returned as one escaped
        // element.
        return (mValue.length() == 0 ? new String[] { ""}
                : new String[] { extendEscSequence(mValue), ""});
    }

	/**
	 * Parses the trimmed value with the first pattern, or as a BigDecimal literal when there is
	 * none, and writes it with the second pattern, or with BigDecimal.toString, rounding half up.
	 * Either pattern may start with language_country:, such as de_CH:#,##0.00, to choose the
	 * symbols used for it; otherwise the default locale applies.
	 */
	private final String[] execFormatNumber(String[] value, Vector params) {
		String mValue = removeEscapes(getString(value, 0, -1)).trim();
		String parsePattern = null;
		Locale parseLocale = Locale.getDefault();
		String formatPattern = null;
		Locale formatLocale = Locale.getDefault();
		int idx = -1;
		String[] locArr = null;
		int parmCount = params.size();
		if (parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in 'FORMATNUMBER'");

		try {
			if (parmCount > 0) parsePattern = (String) params.elementAt(0);
			if (parmCount > 1) formatPattern = (String) params.elementAt(1);
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in 'FORMATNUMBER'", c);
		}

		// a pattern may be prefixed with "language_country:"
		if (parsePattern != null) {
			idx = parsePattern.indexOf(':');
			if (idx >= 0) {

				locArr = StringTool.splitString(parsePattern.substring(0, idx) + "_", '_');
				parseLocale = new Locale(locArr[0].trim(), locArr[1].trim());
				parsePattern = parsePattern.substring(idx + 1).trim();
			}
		}
		if (formatPattern != null) {

			idx = formatPattern.indexOf(':');
			if (idx >= 0) {

				locArr = StringTool.splitString(formatPattern.substring(0, idx) + "_", '_');
				formatLocale = new Locale(locArr[0].trim(), locArr[1].trim());
				formatPattern = formatPattern.substring(idx + 1).trim();
			}
		}

		if (mValue.length() > 0) {
			java.math.BigDecimal num = null;
			java.text.DecimalFormat df;
			if (parsePattern != null && parsePattern.length() > 0) {
				try {
					df = new DecimalFormat(parsePattern);
					df.setParseBigDecimal(true);
					df.setRoundingMode(java.math.RoundingMode.HALF_UP);
					df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(parseLocale));
					num = (java.math.BigDecimal) df.parse(mValue);
				} catch (ParseException pe) {
					throw new TemplateSyntaxException("Illegal format for 'FORMATNUMBER'", pe);
				}
			} else
			{
				// Without a parse pattern the text must be a plain decimal literal such as -12.50,
				// or BigDecimal throws NumberFormatException.
				num = new java.math.BigDecimal(mValue.trim());
			}
			if (formatPattern != null && formatPattern.length() > 0) {
				df = new DecimalFormat(formatPattern);
				df.setParseBigDecimal(true);
				df.setRoundingMode(java.math.RoundingMode.HALF_UP);
				df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(formatLocale));
				mValue = df.format(num);
			}
			else {
				mValue = num.toString();
			}
		}
		return (mValue.length() == 0 ? new String[] { ""}
                : new String[] { extendEscSequence(mValue), ""});
    }

    /**
     * Dispatches on the trimmed, upper-cased function name, so names are not case-sensitive.
     * COPYSTR and SUBSTR run the same code, and an unknown name is a syntax error. Each branch
     * returns the value array, ending in "", that the next call in the chain receives.
     */
    protected String[] execFunction(String templName, String[] value, String fktname, Vector params, Vector activeTs) {
        fktname = fktname.trim().toUpperCase();
        if (fktname.compareTo("TRIM") == 0)
            return execTrim(value, params);

        else if (fktname.compareTo("UPPER") == 0)
            return execUpper(value, params);

        else if (fktname.compareTo("LOWER") == 0)
            return execLower(value, params);

        else if (fktname.compareTo("EMBED") == 0)
            return execEmbed(value, params);

        else if (fktname.compareTo("EMBEDT") == 0)
            return execEmbedT(value, params);

        else if (fktname.compareTo("DEFAULT") == 0)
            return execDefault(value, params);

        else if (fktname.compareTo("DEFAULTT") == 0)
            return execDefaultT(value, params);

        else if (fktname.compareTo("LPAD") == 0)
            return execLPad(value, params);

        else if (fktname.compareTo("FORMAT") == 0)
            return execFormat(value, params);

        else if (fktname.compareTo("COPY") == 0)
            return execCopy(value, params);

        else if (fktname.compareTo("RPAD") == 0)
            return execRPad(value, params);

        else if (fktname.compareTo("FORMATNUMBER") == 0)
            return execFormatNumber(value, params);

        else if (fktname.compareTo("CLEAR") == 0)
            return execClear(value, params);

        else if (fktname.compareTo("ASSIGN") == 0) return execAssign(templName, value, params);

        else if (fktname.compareTo("CASSIGN") == 0)
            return execCAssign(templName, value, params);

        else if (fktname.compareTo("SWITCH") == 0)
            return execSwitch(templName, value, params, activeTs);

        else if (fktname.compareTo("SWITCHT") == 0)
            return execSwitchT(templName, value, params, activeTs);

        else if (fktname.compareTo("REPLACESTR") == 0)
            return execReplaceStr(templName, value, params, activeTs);

        else if (fktname.compareTo("REPLACESTRT") == 0)
            return execReplaceStrT(templName, value, params, activeTs);

        else if (fktname.compareTo("COPYSTR") == 0)
            return execCopyStr(templName, value, params, activeTs);

        else if (fktname.compareTo("SUBSTR") == 0)
            return execCopyStr(templName, value, params, activeTs);

        else if (fktname.compareTo("KEEP") == 0)
            return execKeep(templName, value, params, activeTs);

        else if (fktname.compareTo("KEEPT") == 0)
            return execKeepT(templName, value, params, activeTs);

        else if (fktname.compareTo("FILTER") == 0)
            return execFilter(templName, value, params, activeTs);

        else if (fktname.compareTo("FILTERT") == 0)
            return execFilterT(templName, value, params, activeTs);

        else if (fktname.compareTo("CALC") == 0)
            return execCalc(templName, value, params, activeTs);

        else if (fktname.compareTo("MULTIEXPAND") == 0)
            return execMultiExpand(templName, value, params, activeTs);

        else if (fktname.compareTo("EXPAND") == 0)
            return execExpand(templName, value, params, activeTs);

        else if (fktname.compareTo("LOOKUP") == 0)
            return execLookUp(templName, value, params, activeTs);

        else if (fktname.compareTo("SPLIT") == 0)
            return execSplit(templName, value, params, activeTs);

        else if (fktname.compareTo("SPLITT") == 0)
            return execSplitT(templName, value, params, activeTs);

        else if (fktname.compareTo("ENCODEBASE64") == 0)
            return execEncodeBase64(value, params);

        else if (fktname.compareTo("DECODEBASE64") == 0)
            return execDecodeBase64(value, params);

        else if (fktname.compareTo("INC") == 0)
            return execInc(templName, value, params);
        else if (fktname.compareTo("DEC") == 0)
            return execDec(templName, value, params);

        else if (fktname.compareTo("FORMATDATE") == 0)
            return execFormatDate(value, params);

        else if (fktname.compareTo("CHECK") == 0)
            return execCheck(templName, value, params, activeTs);

        else if (fktname.compareTo("AND") == 0)
            return execAnd(templName, value, params, activeTs);

        else if (fktname.compareTo("OR") == 0)
            return execOr(templName, value, params, activeTs);

        else if (fktname.compareTo("NOT") == 0)
            return execNot(templName, value, params, activeTs);

        else
            throw new TemplateSyntaxException("Illegal function name: " + fktname);
    }

        /**
         * Runs the .NAME(args) calls that follow a spec name, from the '.' at point up to the ']'
         * at nextClose, with each call receiving the previous call's output. Arguments are parsed
         * against the value's length at that step, so LEN always refers to the current value.
         * [name.UPPER().LPAD(8,"*")] gives WORLD and then ***WORLD.
         */
        protected String[] execFunctions(String[] expDef, int point, int nextClose, String[] value, String templName, Vector activeTs) {
            int nextPoint;
            while (point != -1) {
                nextPoint = locateNextFunction(expDef, point + 1, nextClose);
                String functionCall = getString(expDef, point + 1, (nextPoint == -1 ? nextClose : nextPoint)).trim();
                int parmStart = functionCall.indexOf('(');
                // The call text must contain '(' and end with ')'; line breaks in the error
                // message become ^ so that it stays on one line.
                if (parmStart == -1 || functionCall.charAt(functionCall.length() - 1) != ')') {
                    throw new TemplateSyntaxException("Incomplete parameterlist: " + functionCall.replace('\n', '^').replace('\r', '^'));
                }
                String functionName = removeEscapes(functionCall.substring(0, parmStart).trim());
                Vector functionArgs = getFunctionArguments(functionCall.substring(parmStart + 1, functionCall.length() - 1), value.length - 1);
                value = execFunction(templName, value, functionName, functionArgs, activeTs);
                point = nextPoint;
        }
        return value;
    }

	/**
	 * Wrapper that adds the step, passing the name INC for error messages.
	 */
	private final String[] execInc(String templName, String[] value, Vector params) {
		return execIncDec("INC", true, templName, value, params);
	}

	/**
	 * Adds or subtracts the step (default 1) on the template named by the spec (unescaped) or, with
	 * two arguments, by the second argument, in upper case, and outputs nothing. A missing or blank
	 * value counts as 0, and text that is not a long throws. The result is stored as a Long. The
	 * step's sign comes from minmax, so INC(-2) subtracts 2.
	 */
	private final String[] execIncDec(String fkt, boolean doAdd, String templName, String[] value, Vector params) {
		int parmCount = params.size();
		RNumber v = new RNumber(null, 1);
		String tl = removeEscapes(templName);
		if (parmCount > 2) throw new TemplateSyntaxException("Illegal number of parameters(" + parmCount
				+ ") in '" + fkt + "'");
		long lv;
		String sv;
		Object tv;
		try {
			if (parmCount > 0) v = (RNumber) params.elementAt(0);
			if (parmCount > 1) tl = (String) params.elementAt(1);
		} catch (ClassCastException c) {
			throw new TemplateSyntaxException("Illegal argument in '" + fkt + "'", c);
		}
		templName = tl.toUpperCase();
		// The upper-case name keys the table, while tl keeps its written case for the context and
		// global-variable lookups inside getTemplate.
		tv = getTemplate(templName, tl);

		if (tv != null) {
			if (tv instanceof Number) {
				lv = ((Number) tv).longValue();
			} else {
				try {
					sv = tv.toString().trim();
					lv = (sv.length() == 0 ? 0 : Long.parseLong(sv));
				} catch (NumberFormatException n) {
					throw new TemplateSyntaxException("Illegal value in '" + templName + "' for '" + fkt
							+ "'!", n);
				}
			}
		} else {
			lv = 0;
		}

		long step = (v.minmax != null && !v.minmax.booleanValue() ? -v.value : v.value);
		templates.put(templName, new Long((doAdd ? lv + step : lv - step)));

		return new String[] {""};
	}

	/**
	 * Lower-cases element by element; the sentinel stays "".
	 */
	private final String[] execLower(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count > 0) throw new TemplateSyntaxException("No arguments allowed for function 'LOWER' !");
		String[] result = new String[value.length];
		for (int pos = 0; pos < value.length; pos++) {
			result[pos] = value[pos].toLowerCase();
		}
		return result;
	}

	/**
	 * Drops whitespace-only elements from both ends, or only from the left (L) or the right (R).
	 * For " ab " the start becomes 1 and the end 2, giving a,b,"". An all-blank value returns just
	 * the sentinel.
	 */
	private final String[] execTrim(String[] value, Vector params) {
		int parm_count = params.size();
		Character p1 = null;
		boolean trim_left, trim_right;
		int start, end, result_length;

		if (parm_count > 1) throw new TemplateSyntaxException("Illegal number of parameters in 'TRIM': "
				+ parm_count);

		if (parm_count == 1) {
			try {
				p1 = (Character) params.elementAt(0);
			} catch (ClassCastException c) {
				throw new TemplateSyntaxException("Illegal parameter in 'TRIM': ", c);
			}
			if (p1.charValue() != 'L' && p1.charValue() != 'R') throw new TemplateSyntaxException(
					"Unkown option in 'TRIM': " + p1);
		}

		trim_left = (p1 == null ? true : (p1.charValue() == 'L'));
		trim_right = (p1 == null ? true : (p1.charValue() == 'R'));

		start = 0;
		end = value.length - 2;
		String[] result;

		if (trim_left) {
			for (; (start < (value.length - 1) && (value[start].trim().length() == 0)); start++) {}
			// When every element is blank, end - start comes out as -1, which gives the
			// one-element empty result.
			if (start == value.length - 1) trim_right = false;
		}
		if (trim_right) {
			for (; (end >= start && (value[end].trim().length() == 0)); end--) {}
		}

		result_length = (end - start < 0 ? 1 : end - start + 2);
		result = new String[result_length];
		System.arraycopy(value, start, result, 0, result_length - 1);
		result[result.length - 1] = "";

		return result;
	}

	/**
	 * Upper-cases element by element, like LOWER.
	 */
	private final String[] execUpper(String[] value, Vector params) {
		int parm_count = params.size();
		if (parm_count > 0) throw new TemplateSyntaxException("No arguments allowed for function 'UPPER' !");
		String[] result = new String[value.length];
		for (int pos = 0; pos < value.length; pos++) {
			result[pos] = value[pos].toUpperCase();
		}
        return result;
    }

	/**
	 * Starts with no active-name stack and wraps any failure, syntax errors included, in a
	 * TemplateSyntaxException that carries the definition text.
	 */
	protected String[] expandAsArrayN(String[] expDef, boolean expEmptyTemplates) {
		try {
			return expandAsArrayN(expDef, expEmptyTemplates, null, null);
		} catch (Exception t) {
			throw new TemplateSyntaxException("Failed to expand!", getString(expDef, 0, -1), t);
		}
	}

	/**
	 * Finds each '[' that is not after a backslash and the next ']' outside quotes, expands the
	 * spec between them and records the replacement. Merging happens only after the scan, so the
	 * positions found stay valid. A '[' between a spec's brackets does not open a nested spec,
	 * because the first unquoted ']' closes it. newActive is pushed on activeTs for the duration,
	 * and the last entry is removed at the end.
	 */
	protected String[] expandAsArrayN(String[] expDef, boolean expEmptyTemplates, Vector activeTs,
			String newActive) {
			int nextOpen = 0;
			int itMaxSize = 0;
			int syncSize = 0;
			int nextClose;
			int nextPoint;
			String templName;
			Vector syncMTs = new Vector(20, 100);
			Vector syncMTNames = new Vector(20, 100);

		RememberExpand remForExpand = new RememberExpand(expDef);
		if (newActive != null) {
			if (activeTs == null) activeTs = new Vector(10, 10);
			activeTs.addElement((removeEscapes(newActive)).toUpperCase());
		}

		do {
			nextOpen = locateNextStartOfTemplateSpec(expDef, nextOpen);
			if (nextOpen != -1) {
				int startTS = nextOpen + 1;
				nextClose = locateNextEndOfTemplateSpec(expDef, startTS);
				// An opening bracket without a closing one is an error; the message shows the text
				// from just before it, with line breaks turned into ^.
				if (nextClose == -1) {
					throw new TemplateSyntaxException("missing Bracket behind index "
							+ (nextOpen) + ": "
							+ ("..."
								+ StringTool.subString(StringTool.list(expDef, "", false), nextOpen-1, -1).replace('\r', '^')
										.replace('\n', '^') + "..."));
				}
				nextPoint = locateNextFunction(expDef, startTS, nextClose);
				templName = getString(expDef, startTS, (nextPoint == -1 ? nextClose : nextPoint));
				// A sync name loses its leading '*' before it is looked up.
				boolean synchMT = isSyncMT(templName);
				if (synchMT) {
					templName = templName.substring(1);
				}
				String[] templResArr = expandTemplateSpec(expDef, nextPoint, nextClose, templName, activeTs,
						expEmptyTemplates, synchMT, syncMTs, syncMTNames);
				// A null result means the name is unknown and unknown specs are being kept, so
				// nothing is recorded and the spec stays in the output as written.
				if (templResArr != null) {
					remForExpand.remember(templResArr, nextOpen, nextClose);
				}
				// Scanning resumes after the ']', so the spec's own content is never scanned again
				// in this pass.
				nextOpen = nextClose + 1;

			}
		} while (nextOpen != -1);

		expDef = remForExpand.merge();


		remForExpand.clear();
		remForExpand = null;
		if (activeTs != null) {
			activeTs.removeElementAt(activeTs.size() - 1);
		}
		return expDef;
	}


	/**
	 * Resolves one spec. It looks the name up with loop checking and turns the value into an
	 * array: a Template is expanded, a String[] is used as it is, and anything else goes through
	 * toString. It then runs the function chain and expands the result once more in a nested
	 * Template, with this name pushed on the active stack. The nested Template shares the table
	 * and the request server, but its context and global variables stay null.
	 */
	protected String[] expandTemplateSpec(String[] expDef, int nextPoint, int nextClose, String templName
			, Vector activeTs, boolean expEmptyTemplates, boolean synchMT, Vector syncMTs, Vector syncMTNames) {

		Object templValue = getTemplateValue(templName, activeTs);
		String[] templValueArr;
		if (templValue == null) {
			// An unknown name gives an empty value when unknown specs are to be removed, and also
			// when the name is empty; otherwise null keeps the spec as written.
			templValueArr = (expEmptyTemplates || templName.length() == 0
                    ? new String[] {""}
					: null);
		} else {
			Template templTValue = null;
			String st = null;
			try {
				templTValue = (Template) templValue;
			} catch (ClassCastException c) {}
			if (templTValue == null) {
				try {
					templValueArr = (String[]) templValue;
				} catch (ClassCastException c) {
					st = toString(templValue);
					templValueArr = toStringArray(st);
				}
			} else {
				templValueArr = templTValue.expandForTemplate();
			}
		}
		// Function results are always expanded again, which is why the functions escape any text
		// they insert.
		return (templValueArr == null ? null :
			 new Template(execFunctions(expDef, nextPoint, nextClose, templValueArr, templName
				, activeTs), templates).setRequestServer(requestServer, requestData).expandForTemplate(
						expEmptyTemplates, activeTs, templName));
	}

	/**
	 * Unknown specs stay in place unless expandDirty applies to this instance.
	 */
	public String[] expandForTemplate() {
		return expandForTemplate(false);
	}

	protected String[] expandForTemplate(boolean deleteUnknown) {
		return expandForTemplate(deleteUnknown, null, null);
	}

	/**
	 * In expandDirty mode, unless thisNotDirty is set, unknown specs are removed and the output is
	 * folded into one element: replaceEscapes makes it text and extendEscSequence escapes it
	 * again. The enclosing scan reads only one-character elements, so it treats the whole result
	 * as plain text.
	 */
	protected String[] expandForTemplate(boolean deleteUnknown, Vector activeTs, String newActive) {
        String[] expDef = new String[definition.length];
        System.arraycopy(definition, 0, expDef, 0, definition.length);
        expDef = expandAsArrayN(expDef, deleteUnknown || (expandDirty && !thisNotDirty),
            activeTs, newActive);
        String[] def = (expandDirty && !thisNotDirty
            ? new String[] {extendEscSequence(replaceEscapes(expDef)), ""}
            : expDef);
        expDef = null;
        return def;
    }

	/**
	 * Puts a backslash before each backslash, ']' and '[', so a]b becomes a\]b; reduceEscSequence
	 * undoes this when the output is produced.
	 */
	public static String extendEscSequence(String s) {
		return StringTool.replace(s, "\\][", new String[] {"\\\\", "\\]", "\\["});
	}

	@Override
	public void finalize() throws Throwable {
        definition = null;
        templates = null;
        super.finalize();
    }


	/**
	 * Returns the index of the first sym that does not directly follow a backslash, or -1. A
	 * backslash consumes the next character, so in the five characters a \ " b " the result is 4.
	 */
	private final int getFirstUnescaped(String to_search, int start_at, char sym) {
		boolean escaped = false;
		int mLen = to_search.length();
		while (start_at < mLen) {
			if (escaped) {
				escaped = false;
			} else if (to_search.charAt(start_at) == sym) {
				return start_at;
			} else if (to_search.charAt(start_at) == '\\') {
				escaped = true;
			}
			start_at++;
		}
		return -1;
	}

	/**
	 * Parses the comma-separated argument text into a Vector. A double-quoted argument becomes a
	 * String with escapes removed, an empty argument becomes null, a number becomes an RNumber,
	 * and any other single character, or a backslash plus a character, becomes a Character.
	 * Numbers may carry a + or - sign, kept in RNumber.minmax, and LEN+n or LEN-n counts from
	 * vlength. Any other unquoted text fails as a number, so text arguments must be quoted.
	 */
	protected Vector getFunctionArguments(String parmList, int vlength) {

		// An empty list starts past its end, so it yields no arguments rather than a single null.
		int start_pos = parmList.length() > 0 ? 0 : 1;
		int end_pos, seperator, string_enc, string_enc_2;
		String s;

		int v = 0;
		Vector result = new Vector(5);
		Boolean signPrefix = null;

		while (start_pos < parmList.length()) {
			seperator = parmList.indexOf(',', start_pos);
			string_enc = getFirstUnescaped(parmList, start_pos, '\"');
			if (string_enc >= 0) {
				// A comma before the closing quote belongs to the string, so the search for the
				// separator restarts after that quote.
				if (seperator > string_enc) {
					string_enc_2 = getFirstUnescaped(parmList, string_enc + 1, '\"');
					if (string_enc_2 > seperator) {
						seperator = parmList.indexOf(',', string_enc_2 + 1);
					}
					s = removeEscapes(parmList.substring(string_enc + 1, string_enc_2));
					result.addElement(s);
					// With no comma left, the rest of the list is consumed.
					start_pos = (seperator > 0 ? seperator + 1 : parmList.length());
					continue;
				} else if (seperator == -1) {
					string_enc_2 = getFirstUnescaped(parmList, string_enc + 1, '\"');
					s = removeEscapes(parmList.substring(string_enc + 1, string_enc_2));
					result.addElement(s);
					start_pos = (seperator > 0 ? seperator + 1 : parmList.length());
					continue;
				}
			}
			end_pos = (seperator == -1 ? parmList.length() : seperator);
			s = parmList.substring(start_pos, end_pos);
			start_pos = end_pos + 1;
			s = s.trim();
			try {
				if (s.length() == 0) {
					result.addElement(null);
					continue;
				} else if (s.length() == 1) {
					// A single digit is a number and any other single character, such as L, R or a
					// lone -, is a Character.
					if (Character.isDigit(s.charAt(0))) {
						result.addElement(new RNumber(null, Integer
								.parseInt(s)));
						continue;
					} else {
						result.addElement(new Character(s.charAt(0)));
						continue;
					}
				} else if (s.length() == 2 && s.charAt(0) == '\\') {
					result.addElement(new Character(s.charAt(1)));
					continue;
				}

				signPrefix = null;
				// The sign is kept apart from the magnitude, so -3 becomes minmax FALSE with value
				// 3, and each function decides what the sign means.
				if (s.charAt(0) == '+' || s.charAt(0) == '-') {
					signPrefix = new Boolean(s.charAt(0) == '+');
					s = s.substring(1).trim();
				}
				// LEN+n / LEN-n are relative to the length of the current value
				if (s.toUpperCase().startsWith(len)) {
					s = s.substring(len.length()).trim();
					// For a 5-element value, LEN-1 gives 4 and LEN+2 gives 7.
					if (s.charAt(0) == '+') {
						v = vlength + Integer.parseInt(s.substring(1).trim());
					} else if (s.charAt(0) == '-') {
						v = vlength - Integer.parseInt(s.substring(1).trim());
					} else {
						throw new TemplateSyntaxException("Expecting '+' or '-' after LEN Keyword !");
					}

				} else {
					v = Integer.parseInt(s.trim());
				}
				result.addElement(new RNumber(signPrefix, v));
			} catch (NumberFormatException e) {
				throw new TemplateSyntaxException("Unable to parse String to Integer !", e);
			}
		}
        return result;
    }

    /**
     * Concatenates the elements from start up to, but not including, end; an end of -1 stops
     * before the sentinel, and an empty or reversed range gives "".
     */
    protected static final String getString(String[] buf, int start, int end) {
        if (end == -1)
            end = buf.length - 1;
        if (start >= end) return "";
        StringBuffer sb = new StringBuffer(end - start);
        for (int i = start; i < end; i++) {
            sb.append(buf[i]);
        }
        return sb.toString();
    }

	/**
	 * Looks a name up in this order: the table by upper-case name; context properties by the
	 * written name, except for @ and $ names; global variables for $name; @ macros; the * listing;
	 * then the request server. Context, global and server answers that are found are stored in the
	 * table, so later lookups of the name are served from there.
	 */
	public Object getTemplate(String name, String orgName) {
		Object o = templates.get(name);
		if (o == null && cContext != null && !(orgName.startsWith("@") || orgName.startsWith("$"))) {
			o = cContext.getProperty(orgName);
			if (o != null) {
				// Context text is stored escaped, so brackets in a property value print literally
				// instead of expanding.
				templates.put(name, prepareForAtomicValue(o));
			}
		}
		if (o == null && cGloVars != null && orgName.startsWith("$"))
        {
            o = cGloVars.get(orgName.substring(1));
            if (o != null) {
                templates.put(name, prepareForAtomicValue(StringTool.toString(o)));
            }
        }
        // @name or @name(args) expands a context property as template text, so, unlike a plain
        // context value, its brackets are live. The raw text is cached under @[] plus the
        // upper-case name, and a name that itself starts with @[] reads that cache and is expanded
        // each time.
        if ((o == null && orgName.startsWith("@")) || orgName.startsWith("@[]")) {
            int idxO = orgName.indexOf("(");
            boolean endsC = orgName.endsWith(")");
            // '(' and a final ')' must appear together or not at all.
            if ((idxO == -1 && endsC) || (idxO > -1 && !endsC)){
                throw new TemplateSyntaxException(
                        "Template-Expand - Macro Config Include with incomplete parameter list: ...[" + orgName + "...");
            }
            boolean hasP = (endsC && idxO > -1);
            String lookup = (hasP ? orgName.substring(1, idxO) : orgName.substring(1));
            String cfgVal = (o != null ? o.toString() : StringTool.toString(templates.get("@[]" + lookup.toUpperCase())));
            if (cfgVal == null) {
                if (cContext == null) {
                    throw new TemplateSyntaxException("Requested macro lookup to context: '" + orgName
                            + "', but context not passed to template.");
                }

                cfgVal = StringTool.nullToEmpty(cContext.getProperty(lookup));
                templates.put("@[]" + lookup.toUpperCase(), cfgVal);
            }
            if (hasP) {
                String[] mParams = StringTool.splitString(orgName.substring(idxO + 1, orgName.length()-1).trim(), ',', '\"');
                // With fewer than ten arguments the rest are padded with empty strings, so unused
                // placeholders {0} to {9} print as nothing; Dear {0} {1} with arguments A and B
                // gives Dear A B.
                if (mParams == null || mParams.length < 10) {
                    String[] mTemp = {"","","","","","","","","",""};
                    System.arraycopy(mParams, 0, mTemp, 0, mParams.length);
                    mParams = mTemp;
                }
                cfgVal = new MessageFormat(cfgVal).format(mParams);
            }
            o = expandAsArrayN(toStringArray(cfgVal), true);
        } else if (o == null && "*".equals(name)) {
            // The name * lists all current names, sorted, each in brackets on its own line and
            // escaped so that the brackets print literally.
            String[] keys = (String[]) (new ArrayList(templates.keySet())).toArray(new String[0]);
            java.util.Arrays.sort(keys);
            String mList = StringTool.embed(StringTool.list(keys, "]\n[", false), "[", "]");
            mList = prepareForAtomicValue(mList);
            o = mList;
        }
        // The callback variant is given this Template for the duration of the request and null
        // afterwards.
        if (o == null && requestServer != null) {
            boolean isCallbackVersion = requestServer instanceof TemplateElementRequestWithExpandAccess;
            if (isCallbackVersion) ((TemplateElementRequestWithExpandAccess)requestServer).setTemplate(this);
            o = requestServer.getTemplateValue(this, requestData, name, orgName);
            if (isCallbackVersion) ((TemplateElementRequestWithExpandAccess)requestServer).setTemplate(null);

            // A TransientTERResult answer is unwrapped and not stored, so the server is asked
            // again next time; any other non-null answer for a non-empty name stays in the table.
            if (o instanceof TransientTERResult) {
                o = ((TransientTERResult)o).getValue();
            } else if (o != null && name.length() > 0) {
                templates.put(name, o);
            }
        }
        return o;
    }

	public Hashtable getTemplates() {return templates;
	}

    /**
     * Looks up the unescaped name and, when a stack is given, counts how often its upper-case form
     * is already being expanded. More than MAXLP means the value expands into itself, and the
     * error message lists the whole chain of active names, such as A->B->A.
     */
    protected final Object getTemplateValue(String name, Vector activeTs) {
        String no = removeEscapes(name);
        String n = no.toUpperCase();
        Object v = getTemplate(n, no);
        String lp = null;
        if (v != null && activeTs != null) {
            int idx = -1, cnt = 0;
            idx = activeTs.indexOf( n );
            if (idx >= 0) {
                for (idx = 0; idx < activeTs.size(); idx++) {
                    if (n.equals((String)activeTs.elementAt(idx))) {
                        cnt++;
                    }
                }
            }
            if (cnt > MAXLP) {
                for (idx = 0; idx < activeTs.size(); idx++) {
                    lp = (lp == null ? "" : lp + "->") + (String)activeTs.elementAt(idx);
                }
                throw new TemplateSyntaxException("Loop at Template-Expansion detected: " + lp + "->" + n);
            }
        }
        return v;
    }

    /**
     * True when an odd number of e characters directly precede position p, looking no further back
     * than f; \] is escaped and \\] is not.
     */
    public static boolean isEscaped(String s, int p, int f, char e) {
        boolean odd = false;
        p--;
        while( p>=f && s.charAt(p)== e){
            odd = !odd;
            p--;
        }
        return odd;
    }

    /**
     * A sync name is '*' followed by at least one character; a lone * is the name-listing
     * template.
     */
    protected final boolean isSyncMT(String name) {
        if (name != null && name.length() > 1 && name.charAt(0) == smt) {
            return true;
        } else {
            return false;
        }
    }

    protected final int locateNextEndOfTemplateSpec(String[] expDef, int nextPos) {
        return locateNextSymbol(expDef, nextPos, -1, tsc, true);
    }

    protected final int locateNextFunction(String[] expDef, int start, int end) {
        return locateNextSymbol(expDef, start, end, tsf, true);
    }

    protected final int locateNextStartOfTemplateSpec(String[] expDef, int nextPos) {
        return locateNextSymbol(expDef, nextPos, -1, tso, false);
    }

    /**
     * Scans from nextPos up to lastPos, or up to the sentinel when lastPos is -1, for a
     * one-character element equal to sym. Multi-character elements never match, so text stored in
     * them stays hidden from the scan. A backslash element skips the next one-character element,
     * and with ignoreBetweenQuotes each double quote toggles a region in which sym is ignored.
     */
    protected final int locateNextSymbol(String[] expDef, int nextPos, int lastPos, char sym,
            boolean ignoreBetweenQuotes) {

        String s = "";
        boolean foundEscape = false;
        boolean betweenQuotes = false;
        lastPos = (lastPos == -1 ? expDef.length - 1 : lastPos);
        // Quote skipping is turned off when the quote itself is the symbol searched for.
        ignoreBetweenQuotes &= (sym != '\"');
        while (nextPos < lastPos) {
            s = expDef[nextPos];
            if (s.length() == 1) {
                if (!foundEscape) {
                    if (ignoreBetweenQuotes && s.charAt(0) == '\"') {
                        betweenQuotes = !betweenQuotes;
                    } else if (s.charAt(0) == sym && !betweenQuotes) {
                        return nextPos;
                    } else {
                        foundEscape = ( s.charAt(0) == '\\' );
                    }
                } else {
                    foundEscape = false;
                }
            }
            nextPos++;
        }
        return -1;
    }


    /**
     * Finds the first c at or after p that isEscaped does not mark, counting escapes only back to
     * the start position.
     */
    protected static int locateNextUnescaped(String s, int p, char c, char e) {
        int l = s.length();
        int f = p;
        while (p<l){
            if (s.charAt(p) == c && (!isEscaped(s, p, f, e) )) return p;
            p++;
        }
        return -1;
    }


	/**
	 * Delegates to DateTool and rethrows its failure with the modifier in the message.
	 */
	public final Date modifyDate(Date pDate, String pModifier) throws DateToolException {
		try {
			return DateTool.modifyDate(pDate, pModifier);
		} catch (DateToolException e) {
			throw new DateToolException("Failed to modify date: '" + pModifier + "'!", e);
		}
	}

	/**
	 * Null stays null; other text is escaped.
	 */
	protected String checkObjectToString(String mStr) {
		if (mStr == null) {
			return null;
		}
		return prepareForAtomicValue(mStr);
	}

	/**
	 * Text form of a template value: a String as it is, a Date through DateTool.convertSQL, lists
	 * and arrays joined with '|' and escaped, and anything else through toString. The '|' is
	 * MULTIEXPAND's default split delimiter.
	 */
	private static String toString(Object o) {
        return (o instanceof String ? (String)o
                : o instanceof java.util.Date ? DateTool.convertSQL((java.util.Date)o).toString()
                : o instanceof ArrayList ? prepareForAtomicValue(StringTool.list((ArrayList)o, "|", false))
                : o instanceof Object[] ? prepareForAtomicValue(StringTool.list((Object[])o, "|", false))
                : o.toString());
    }

	/**
	 * Escapes '[', ']' and backslash with a backslash so later scans read the text literally, e.g.
	 * a[b becomes a\[b. The walk runs from the end, so each insertion leaves the part not yet
	 * visited at its old indexes.
	 */
	public static String prepareForAtomicValue(Object valueObj) {
        char c = ' ';
        String value = (valueObj == null ? null : toString(valueObj));
        if( value != null) {
            for(int i = value.length() - 1; i >= 0; i--) {
                c = value.charAt(i);
                if (c == tso) {
                    value = value.substring(0, i) + esc + tso + value.substring(i + 1);
                } else if( c == tsc) {
                    value = value.substring(0, i) + esc + tsc + value.substring(i + 1);
                } else if( c == esc) {
                    value = value.substring(0, i) + esc + esc + value.substring(i + 1);
                }
            }
            return (value);
        } else {
            return (value);
        }
    }

	/**
	 * Trims, replaces every character outside legalFilenameChars with filenameReplaceChar, and
	 * escapes the result; "my file.txt" becomes my_file_txt.
	 */
	public static String prepareForFilenameValue(String valueObj) {
		String value = (valueObj == null ? null : toString(valueObj));
		if (value == null) {
			return null;
		}
		value = value.trim();
		for (int i = value.length() - 1; i >= 0; i--) {
			if (legalFilenameChars.indexOf(value.charAt(i)) == -1) {
				value = value.substring(0, i) + filenameReplaceChar + value.substring(i + 1);
			}
		}
		return prepareForAtomicValue(value);
	}

	/**
	 * A null value removes the key, because Hashtable cannot hold null; a null key does nothing.
	 */
	public static void putHT( Hashtable ht, Object key, Object obj ) {
		if ( key != null ) {
			if ( obj == null )
				ht.remove( key );
			else
				ht.put( key, obj );
		}
	}

	/**
	 * Removes the backslash in front of a backslash, ']' or '[' and keeps any other backslash,
	 * which reverses extendEscSequence; a\[b\c becomes a[b\c.
	 */
	public static String reduceEscSequence( String s ) {
		if ((s.length() == 1) || (s.indexOf('\\') == -1)) {
			return s;
		}
		StringBuffer res = new StringBuffer( s.length() );
		int lastPos = -1;
		int curPos = s.indexOf('\\');
		while ( curPos != -1)
		{
			res.append( s.substring( lastPos + 1, curPos ) );
			lastPos = curPos;
			if ((lastPos == s.length() - 1)
					|| ("\\][".indexOf(s.charAt(lastPos + 1)) == -1)) {
				// A backslash before any other character, or at the very end, is kept by moving
				// lastPos back one, so the next append includes it.
				lastPos--;
			}
			// The search resumes two past the backslash, so an escaped backslash is not read as
			// the start of a new escape.
			curPos = s.indexOf('\\', lastPos + 2);
		}
		res.append( s.substring( lastPos + 1 ) );
		return res.toString();
	}

	/**
	 * Removes each backslash and keeps the character after it, even if that is another backslash:
	 * a\\b becomes a\b, because the character after a removed backslash is not examined again.
	 */
	protected static final String removeEscapes(String s) {
		int l = s.length();
		char c;
		for (int i = 0; i < l; i++) {
			c = s.charAt(i);
			if (c == '\\' ) {
				s = s.substring(0, i)+ s.substring(i + 1);
				l--;
			}
		}
		return s;
	}

    /**
     * Turns an expanded array into output text. A one-character backslash element is dropped and
     * the element after it is used literally, and a lone backslash at the end is dropped. Every
     * element also goes through reduceEscSequence, which undoes the escaping of multi-character
     * elements. The sentinel is not read.
     */
    public String replaceEscapes(String[] def)
    {
        int l = def.length - 1;
        StringBuffer sb = new StringBuffer(l);
        String s;
        int i = 0;
        char c;
        for (i=0; i<l; i++) {
            s = def[i];
            if (s.length()==1 && s.charAt(0) == '\\') {
                if (++i < l) {
                    s = def[i];
                    if (s.length() == 1) {
                        c = s.charAt(0);
                        if (c == tso) {
                            s = "[";
                        } else if (c == tsc) {
                            s = "]";
                        } else if (c == esc) {
                            s = "\\";
                        }
                    }
                } else {
                    s = "";
                }
            }
            sb.append(reduceEscSequence(s));
        }
        return sb.toString();
    }

	public Template setFormatterLocale(Locale l) {
		return this;
	}

	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public Template setRequestServer(TemplateElementRequest reqServ, Object data) {
		requestServer = reqServ;
		requestData = data;
		return this;
	}

	/**
	 * A null table is replaced by a new, empty one.
	 */
	public void setTemplates(Hashtable newTemplates) {
		templates = (newTemplates == null ? new Hashtable(10) : newTemplates);
	}

	public Template thisNotDirty(boolean nd) {
		thisNotDirty = nd;
		return this;
	}

	/**
	 * One element per character plus a final "", the form all the expansion code works on: ab
	 * gives a,b,"" and null gives just "".
	 */
	public static String[] toStringArray(String def) {
		String[] r = new String[(def==null?1:def.length() + 1)];
		for (int i = r.length - 2; i >= 0; i--) {
			r[i] = String.valueOf(def.charAt(i));
		}
		r[r.length - 1] = "";
        return r;
    }

	/**
	 * Lets a request server return a value that getTemplate passes on without storing it in the
	 * table.
	 */
	public static TransientTERResult createTransientTERResult(Object pVal) {
		return new TransientTERResult(pVal);
	}

	/**
	 * Self-test: prints a table of sample expansions, each row ok when the engine gives the expected
	 * text. Run as java -cp target/classes routines.Template
	 */
	public static void main( String[] args ) {
		// Column widths and the cell and row separators of the printed table.
		int tNoW = 5, tNaW = 16, tTpW = 36, tRsW = 16, tStW = 6;
		char cDelim = '|', rDelim = '-';
		// Values used by the sample rows: name and sum as plain context lookups, greet as an @
		// macro with two placeholders, and rows as the $rows global.
		Properties context = new Properties();
		context.setProperty("name", "World");
		context.setProperty("greet", "Dear {0} {1}");
		context.setProperty("sum", "2+3*4");
		Map<String, Object> gloVars = new Hashtable<String, Object>();
		gloVars.put("rows", Integer.valueOf(42));

		testHeader(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim);
		testDelimit(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim);
		testRow(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim, context, gloVars, "1", "context name", "Hello [name]!", "Hello World!");
		testRow(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim, context, gloVars, "2", "global variable", "[$rows] rows", "42 rows");
		testRow(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim, context, gloVars, "3", "macro", "[@greet(\"Ms\",\"Smith\")]", "Dear Ms Smith");
		testRow(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim, context, gloVars, "4", "UPPER, LPAD", "[name.UPPER().LPAD(8,\"*\")]", "***WORLD");
		testRow(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim, context, gloVars, "5", "FORMAT, EMBED", "[name.FORMAT(3).EMBED(\"<\",\">\")]", "<Wor>");
		testRow(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim, context, gloVars, "6", "CALC", "[sum.CALC()]", "20");
		testDelimit(tNoW, tNaW, tTpW, tRsW, tStW, cDelim, rDelim);
	}

	/**
	 * A numeric function argument: value is the magnitude and never negative (LEN-9 on a 5-element
	 * value gives 0), and minmax is the written sign: null when unsigned, TRUE for '+', FALSE for
	 * '-'.
	 */
	class RNumber {
		public int value;
		public Boolean minmax;
		public RNumber(Boolean mm, int val) {
			minmax = mm;
			value = val;
			if (value < 0) value = 0;
		}

        @Override
        public String toString() {
            // Rebuilds the written form, e.g. -3, +3 or 3.
            return (minmax == null ? "" : (minmax.booleanValue() ? "+" : "-")) + value;
        }
    }

	/**
	 * One recorded spec replacement: the inclusive element range start..stop it covers, brackets
	 * included, and the new elements, or null when they are empty.
	 */
	class Replacement {
		int start;
		int stop;
		protected String[] value;

		public Replacement(String[] newValue, int newStart, int newStop) {
			start = newStart;
			stop = newStop;
			value = newValue;
		}
	}

	/**
	 * Collects the replacements of one scan in increasing position order, adds up the size change
	 * as they arrive, and lets merge build the new array in a single pass.
	 */
	class RememberExpand {
		Vector<Replacement>  replacements;
		int resultSizeDifference;
		String[] expDef;
		int length;

		public RememberExpand(String[] eD) {
            resultSizeDifference = 0;
            replacements = new Vector<Replacement>(20, 100);
            expDef = eD;
            length = eD.length;
        }

		public void remember(String[] replacement, int start, int stop) {
			int oldLength = stop - start +1;
			// The new content, without its sentinel, replaces stop - start + 1 elements: in a[x]b,
			// replacing [x] at 1..3 with Y,Z changes the size by 2 - 3 = -1, so 6 elements become
			// 5.
			resultSizeDifference = resultSizeDifference + replacement.length - 1 - oldLength;
			// An empty replacement is stored as null, so merge only skips the spec.
			if (replacement.length < 2) {
				replacement = null;
			}
			replacements.addElement(new Replacement(replacement, start, stop));
		}

		/**
		 * Copies the text between replacements, inserts each replacement without its sentinel and
		 * skips each spec, then copies the tail up to the old sentinel and adds a new one: a[x]b
		 * with Y,Z becomes a,Y,Z,b,"".
		 */
		public String[] merge() {
			int resultSize = length + resultSizeDifference;
			String[] result = new String[resultSize];
			String[] value;
			int expDefIndex = 0;
			int resultIndex = 0;
			int copyLength;
			for( Replacement repl : replacements ) {
				if( expDefIndex < repl.start ) {
					copyLength = repl.start - expDefIndex;
					System.arraycopy( expDef, expDefIndex, result, resultIndex, copyLength);
					resultIndex = resultIndex + copyLength;
					expDefIndex = repl.start;
				}
				if( repl.value != null ) {
					value = repl.value;
					copyLength = value.length - 1;
					System.arraycopy(value, 0 , result, resultIndex, copyLength);
					resultIndex += copyLength;
					expDefIndex = repl.stop + 1;
                } else {
                    expDefIndex = repl.stop + 1;
                }
            }
            if( expDefIndex < expDef.length - 1) {
				copyLength = expDef.length - 1 - expDefIndex;
				System.arraycopy( expDef, expDefIndex, result, resultIndex, copyLength);
			}
			result[ result.length - 1 ] = "";
			return result;
		}
        public void clear() {
            replacements.removeAllElements();
            replacements = null;
            expDef = null;
        }
    }

	/**
	 * Prints the column titles padded to the widths used by testRow.
	 */
	public static void testHeader( int tNoW, int tNaW, int tTpW, int tRsW, int tStW, char cDelim, char rDelim ) {
		System.out.println( "\n "
			+ StringTool.minRString("TstNo", tNoW, ' ')+ " " + cDelim + " "
			+ StringTool.minRString("Description", tNaW, ' ')+ " " + cDelim + " "
			+ StringTool.minRString("Template", tTpW, ' ') + " "
			+ cDelim + " " + StringTool.minRString("Expected Result", tRsW, ' ')
			+ " " + cDelim + " " + StringTool.minRString("Status", tStW, ' ')+ " " );
	}

    public static void testDelimit( int tNoW, int tNaW, int tTpW, int tRsW, int tStW, char cDelim, char rDelim ) {
        // The extra 14 characters are a row's leading space, its four " | " separators and its
        // trailing space.
        System.out.println( StringTool.repeat(""+rDelim, tNoW + tNaW + tTpW + tRsW + tStW + 15 - 1));
    }

	/**
	 * Expands one sample with the given context and globals and prints ok, FAIL with the actual
	 * text, or EX with the exception class and its message on one line.
	 */
	public static void testRow(  int tNoW, int tNaW, int tTpW, int tRsW, int tStW, char cDelim, char rDelim
		                         , Properties context, Map<String, Object> gloVars
			                     , String testNo, String testName, String testTempl, String testRes ) {
		String testExp = null;
		String status = null;
		try {
			testExp = expand(testTempl, null, context, gloVars, null, null);
			status = (testExp.equals(testRes) ? "ok" : "FAIL: " + testExp );
		} catch (Exception e) {
			status = "EX: " + e.getClass().getName() + " - " + e.getMessage().replace('\n','|').replace('\r',' ');
		}
		System.out.println(" "
			+ StringTool.minRString(testNo, tNoW, ' ')+ " " + cDelim + " "
			+ StringTool.minRString(testName, tNaW, ' ')+ " " + cDelim + " "
			+ StringTool.minRString(testTempl, tTpW, ' ') + " "
			+ cDelim + " " + StringTool.minRString(testRes, tRsW, ' ')
			+ " " + cDelim + " " + StringTool.minRString(status, tStW, ' ')+ " " );
	}


    /**
     * Wrapper that a request server can return so that its value is used once and not stored in
     * the table.
     */
    private static class TransientTERResult {

        private Object cVal;


        TransientTERResult(Object pVal) {
            cVal = pVal;
        }


        Object getValue() {
            return cVal;
        }

        @Override
        public String toString() {
            return "" + cVal;
        }

    }
}
