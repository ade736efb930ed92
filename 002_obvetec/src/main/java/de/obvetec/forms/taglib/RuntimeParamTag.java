/*
 * Nested tag that, at its end, hands its name and value to the nearest enclosing LoadFormTag,
 * which sets them as a runtime parameter on the form being loaded.
 */
package de.obvetec.forms.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class RuntimeParamTag extends TagSupport {

	private String name;
	private Object value;

	public RuntimeParamTag() {
		super();
		init();
	}

	public int doEndTag() throws JspException {

		// Must sit inside a LoadFormTag body; findAncestorWithClass returns null otherwise.
		LoadFormTag loadFormTag = (LoadFormTag)findAncestorWithClass( this, LoadFormTag.class );
		loadFormTag.setRuntimeParameter( name, value );
		return EVAL_PAGE;
	}

	public void init() {
		name = null;
		value = null;
	}

	@Override
	public void release() {
		super.release();
		init();
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setValue( Object value ) {
		this.value = value;
	}
}
