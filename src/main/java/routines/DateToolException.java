/*
 * Unchecked exception that DateTool throws for illegal modifiers, unknown timezones or unparsable
 * specifications, optionally wrapping a cause.
 */
package routines;

public class DateToolException extends RuntimeException {

  private static final long serialVersionUID = 3671322473864108854L;
  
  public DateToolException(String pTitle) {
    super(pTitle);
  }

  public DateToolException(String pTitle, Throwable pInternalException) {
    super(pTitle, pInternalException);
  }
} // class
