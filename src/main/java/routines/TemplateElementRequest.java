package routines;

/**
 * Callback for a key that has no value set. Returning null tells the template the key could not be
 * answered.
 */
public interface TemplateElementRequest {
	
	/**
	 * get the actual value for the template substitution representend by the given key.<br/>
	 * This request happens, if the template object was setup with the respective interface, and a
	 * not set element is needed for the translation chain. 
	 * 
	 * @param pSrc				the requesting template
	 * @param pOrigValue		reference to "prepared" data to be "injected" into the template (mostly raw <code>String</code> data, maybe with placeholder from the template definition)
	 * @param pk				key of the not set data - templ key can be distincted with the special delimiters from the original value
	 * @param pCaller	the creating object - may be an  interactive identifier, like an EventName, a type of an action, a comment, a specifiyng data object ...
	 * @return the current value for the requested key, or <code>null</code> if not answerable.
	 */
	public Object getTemplateValue(Template pSrc, Object pOrigValue, String pk, String pCaller);
		
}
