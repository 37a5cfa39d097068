/*
 * Template value callback base that can expand more template text through a bound Template;
 * setTemplate must be called first, or expansion throws TemplateSyntaxException.
 */
package routines;

public abstract class TemplateElementRequestWithExpandAccess implements TemplateElementRequest {
	Template cTempl;
	/**
	 * Returns this so binding can be chained onto construction.
	 */
	public TemplateElementRequestWithExpandAccess setTemplate(Template t) {
		cTempl = t;
		return this;
	}

	protected String[] expandTemplateN(String pDefinition) {
		return expandTemplateNCascaded(Template.toStringArray(pDefinition));
	}
	
	protected String[] expandTemplateNCascaded(String[] pInternalTemplateStringArr) {
		if (cTempl == null) throw new TemplateSyntaxException("Now template specified for callback!");
		return cTempl.expandAsArrayN(pInternalTemplateStringArr, true);
	}
}
