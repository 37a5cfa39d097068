/*
 * Evaluates arithmetic text into a BigDecimal by recursion over the string. calculate hands the
 * expression to localCalc, which splits off one operand with localCalcLocateEndOfOperand, turns it
 * into a number with localCalcGetOperand and applies the pending operator to the running result.
 * Bracketed text and function calls recurse back into localCalc, and their comma-separated
 * arguments travel as an ArrayList that localCalcExecFkt consumes. Operators apply strictly left
 * to right with no precedence, so "2+3*4" gives 20.
 */
package routines;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * commonly used operations on a number<br/>
 * Still extensible...<br/>
 * Currently only simple supported, but extension to general Talend VB like functions possible
 */

public class NumberTool {
    /**
     * locate the last char of the next operand
     *  
     * @param pExp  start the expression to search
     * @return      the calculated end of operand
     */
    private final static int localCalcLocateEndOfOperand(String pExp) {
        // openCnt starts at 1 because the search for the matching ')' begins just after the first
        // '(', which is already counted.
        int openCnt = 1;
        char curr = ' ';
        boolean neg = false;
        pExp = pExp.trim();
        if (pExp.length() == 0)
            throw new IllegalArgumentException("Calc. argument empty!!!");
        neg = pExp.charAt(0) == '-';
        int firstOpen = pExp.indexOf('(');
        String checkFktName = 
            (firstOpen == -1 ? null : pExp.substring(neg ? 1 : 0, firstOpen).toUpperCase());
        // The text before the first '(' anywhere in the rest of the expression, minus a leading
        // '-', counts as a function name only if it passes the letters-only check; in "1+MAX(2,3)"
        // the prefix "1+MAX" fails, so the operand is just "1".
        if (
            firstOpen > -1 && 
            checkFktName.length() == 
                StringTool.keepAllowed(checkFktName, "ABCDEFGHIJKLMNOPQRSTUVWXYZ").length()
        ) {
            // function call detected.. lookup matching ')'
            for (int i = firstOpen+1; i < pExp.length() && openCnt > 0; i++) {
                curr = pExp.charAt(i);
                if (curr == '(') openCnt++; 
                if (curr == ')') openCnt--; 
                if (openCnt == 0) 
                    return i;
            }
            // Reached when the text ends before the count returns to 0, e.g. "MAX(1,2".
            throw new IllegalArgumentException("Unbalanced brackets, missing ')': '" + pExp + "'...");
        }
        // search std. number based operand
        for (int i = 1; i < pExp.length(); i++) {
            // The scan starts at index 1 so a leading '-' or first digit is always kept; for
            // "12.5*3" it stops at '*' (index 4) and returns 3, and "1e5" ends after "1".
            if ("0123456789.".indexOf(pExp.charAt(i)) == -1)
                return i - 1;
        }
        return pExp.length() - 1;
    }
    
    /**
     * execute a calculation function
     * 
     * @param pFunction  the function name
     * @param pArgs      the function arguments
     * @return
     */
    private final static BigDecimal localCalcExecFkt(String pFunction, ArrayList<BigDecimal> pArgs) {
        if ("DIV".equals(pFunction)) {
            if (pArgs.size() != 3)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'DIV', must be 3!");
            // Arguments are dividend, divisor and result scale, rounded half up: DIV(10,3,2) gives
            // 3.33.
            return pArgs.get(0).divide(pArgs.get(1), pArgs.get(2).intValue(), BigDecimal.ROUND_HALF_UP); 
        }
        // The second argument is the scale, so ROUND(2.345,2) gives 2.35; ROUND and ROUNDHALFUP
        // behave the same.
        if ("ROUND".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUND', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_HALF_UP); 
        }
        if ("ROUNDHALFUP".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUNDHALFUP', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_HALF_UP); 
        }
        if ("ROUNDHALFEVEN".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUNDHALFEVEN', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_HALF_EVEN); 
        }
        if ("ROUNDHALFDOWN".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUNDHALFDOWN', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_HALF_DOWN); 
        }
        if ("ROUNDUP".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUNDUP', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_UP); 
        }
        if ("ROUNDDOWN".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUNDDOWN', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_DOWN); 
        }
        if ("ROUNDCEILING".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUNDCEILING', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_CEILING); 
        }
        if ("ROUNDFLOOR".equals(pFunction)) {
            if (pArgs.size() != 2)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'ROUNDFLOOR', must be 2!");
            return pArgs.get(0).setScale(pArgs.get(1).intValue(), BigDecimal.ROUND_FLOOR); 
        }
        if ("MAX".equals(pFunction)) {
            if (pArgs.size() == 0)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'MAX', must be > 0!");
            BigDecimal res = pArgs.get(0);
            BigDecimal other = null;
            for (int i = 1; i < pArgs.size(); i++) {
                other = pArgs.get(i);
                // compareTo ignores scale, so for equal values such as 2.0 and 2.00 the first one
                // is kept; MIN below does the same.
                if (other.compareTo(res) > 0) res = other;
            }
            return res; 
        }
        if ("MIN".equals(pFunction)) {
            if (pArgs.size() == 0)
                throw new IllegalArgumentException("Illegal number of " + pArgs.size() + " arguments for function 'MIN', must be > 0!");
            BigDecimal res = pArgs.get(0);
            BigDecimal other = null;
            for (int i = 1; i < pArgs.size(); i++) {
                other = pArgs.get(i);
                if (other.compareTo(res) < 0) res = other;
            }
            return res; 
        }
        throw new IllegalArgumentException("Unknown function, not yet implemented: '" + pFunction + "'...");
   }
    
    /**
     * interpret the given expression as NUMBER
     * 
     * @param pExp
     * @return
     */
    private final static BigDecimal localCalcGetOperand(String pExp) {
        // Without a bracket the text must be a plain literal, or new BigDecimal throws
        // NumberFormatException.
        int mOpenPos = pExp.indexOf('(');
        if (mOpenPos == -1) return new BigDecimal(pExp);
        // seems to be an inline calculation...
        String mSubExp = pExp.substring(mOpenPos + 1, pExp.length()-1).trim();
        Object mSubExpRes = null;
        // For a function operand the last character is its matching ')'. A bare "()" is rejected,
        // while "MAX()" reaches the function with no arguments and fails there.
        if (mSubExp.length() == 0 && mOpenPos == 0) 
            throw new IllegalArgumentException("Empty expression: '" + pExp + "'...");
        if (mSubExp.length() > 0)
            mSubExpRes = localCalc(null, ' ', mSubExp);
        // A comma list from the inner evaluation becomes the argument list directly, while a
        // single result is wrapped in a new one-element list.
        if (mOpenPos > 0) {
            // function
            ArrayList<BigDecimal> mArgs = (mSubExpRes instanceof ArrayList ? (ArrayList)mSubExpRes : new ArrayList<BigDecimal>(2));
            if (mSubExpRes instanceof BigDecimal)
                mArgs.add((BigDecimal) mSubExpRes); 
            mSubExpRes = localCalcExecFkt(pExp.substring(0, mOpenPos).trim().toUpperCase(), mArgs); 
        }
        // A bracket without a name must yield one number; "(1,2)" leaves a list here and is
        // rejected.
        if (! (mSubExpRes instanceof BigDecimal))
            throw new IllegalArgumentException("List expression only allowed for function arguments: '" + pExp + "'...");
        return (BigDecimal)mSubExpRes;
    }
    
    /**
     * calculate the current expression<br/>
     * 
     * @param pCurr bring back the current accumulated calculation result
     * @param pOp   bring back the current operation to calculate on 
     * @param pExp  the current expression starting with the operand
     * @return
     * @throws IllegalArgumentException
     */
    private final static Object localCalc(Object pCurr, char pOp, String pExp) {
        // Splits the text into this operand, the operator character right after it and everything
        // after that operator; mNext is ' ' when nothing follows, which ends the recursion at the
        // return.
        int mNextOpEnd = localCalcLocateEndOfOperand(pExp);
        boolean neg = pExp.charAt(0) == '-'; 
        String mNextOp = pExp.substring(neg ? 1 : 0, mNextOpEnd+1).trim();
        String mRemain = pExp.substring(mNextOpEnd+1).trim();
        char mNext = mRemain.length() > 0 ? mRemain.charAt(0) : ' ';
        String mExpMore = mNext == ' ' ? null : mRemain.substring(1).trim();
        
        if (mNextOp.length() == 0) throw new IllegalArgumentException("Missing next opperand: '" + pExp + "'...");
        BigDecimal op2 = NumberTool.localCalcGetOperand(mNextOp); 
        // The leading '-' was kept out of the operand text so names like "-MAX(1,2)" still
        // resolve; applying it here makes "5--3" evaluate as 5 - (-3) = 8.
        if (neg) op2 = op2.negate();
        // After a comma the running value is a list whose last element is popped as the left
        // operand, so later arithmetic binds to the latest argument: "1,2+3" yields [1, 5]. op1 is
        // null on the first call, where case ' ' never reads it.
        BigDecimal op1 = pCurr instanceof ArrayList ? ((ArrayList<BigDecimal>)pCurr).remove(((ArrayList)pCurr).size()-1) : (BigDecimal)pCurr; 
        Object tRes = op2; // default if there is no operation...
        switch (pOp) {
        // Unary operations
        case ' ' : // init
            break;
            
            
        // Binary operations
        case '+' :
            tRes = op1.add(op2);           
            break;
        case '-' :
            tRes = op1.subtract(op2);           
            break;
        case '*' :
            tRes = op1.multiply(op2);           
            break;
        // Example: 7/2 gives 3 and -7/2 gives -4; a zero divisor throws ArithmeticException.
        case '/' :
            // integer division, rounded towards negative infinity
            tRes = op1.divide(op2, 0, BigDecimal.ROUND_FLOOR);
            break;
        // The left operand is pushed back, into a new list on the first comma, and the block below
        // appends the right operand, so "1,2" becomes [1, 2] and the list is carried forward.
        case ',' :
            if (pCurr instanceof BigDecimal) pCurr = new ArrayList<BigDecimal>(2);
            ((ArrayList<BigDecimal>)pCurr).add(op1);
            break;
        // Invalid operations
        default:
            throw new IllegalArgumentException("Invalid operator: '" + pOp + "'...");
        }
        if (pCurr instanceof ArrayList) {
            ((ArrayList<BigDecimal>)pCurr).add((BigDecimal)tRes);
            tRes = pCurr;
        }
        return (mNext == ' ' ? tRes : NumberTool.localCalc(tRes, mNext, mExpMore));
    }
        
    /**
     * calculate some expressions<br/>
     * Some key features: 
     * - only BigDecimals
     * - operations are evaluated strictly from left to right, brackets and functions are evaluated first
     *  
     * @param pExp  the expression to evaluate 
     * 
     * @result      evaluation result as BIGDECIMAL
     */
    public final static BigDecimal calculate(String pExp) {
        pExp = StringTool.trimEmptyToNull(pExp);
        if (pExp == null) return null;
        Object mRes = localCalc(null, ' ', pExp);
        // A top-level comma list such as "1,2" is only valid inside function arguments and is
        // rejected here.
        if (! (mRes instanceof BigDecimal))
            throw new IllegalArgumentException("Illegal expression, result not a single number, e.g. a value list: '" + pExp + "'...");
        return (BigDecimal)mRes;
    }
    
    /**
     * Accepts an optional leading '-' followed by characters Character.isDigit accepts, so "1.5"
     * returns false although calculate accepts decimals; null and "" return true, a lone "-"
     * false.
     */
    public static boolean isNumber(String pVal) {
        if (pVal == null) return true;
        if (pVal.startsWith("-")) {
            pVal = pVal.substring(1);
            if (pVal.length() == 0) return false;
        }
        for (int i = 0; i < pVal.length(); i++)
            if (! Character.isDigit(pVal.charAt(i))) return false;
        return true;
    }
}
