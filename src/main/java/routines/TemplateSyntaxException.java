package routines;

/**
 * the following exception is thrown from any parsing and modifying routines ot the String-Template,
 */
public class TemplateSyntaxException extends RuntimeException {
	private static final long serialVersionUID = 1482127790187690941L;

	public TemplateSyntaxException(String msg) {
		super(msg, null);
	}
	/**
	 * Appends the template text to the message, as in "msg (Template: templ)".
	 */
	public TemplateSyntaxException(String msg, String templ) {
		super(msg+" (Template: "+templ+")", null);
	}
	public TemplateSyntaxException(String msg, Throwable t) {
		super(msg, t);
	}
	public TemplateSyntaxException(String msg, String templ, Throwable t) {
		super(msg+" (Template: "+templ+")", t);
	}
}
