/*
 * Renders one named component of a FormContext with the renderer shared through
 * RenderFormTag.RENDERER. When var is set, the output is stored as a String attribute in the
 * chosen scope. Otherwise it is streamed to the given writer or to the page output. All work
 * happens in doEndTag, and the finally block resets the attributes for the next use.
 */
package de.obvetec.forms.taglib;

import de.obvetec.forms.FormContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.j2ee.taglib.Util;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class RenderComponentTag extends TagSupport {

	private static final Logger logger = Logger.getLogger( RenderComponentTag.class );
	private FormContext form;
	private String component;
	private Writer writer;
	private String var;
	private int scope;

	public RenderComponentTag() {
		super();
		init();
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {

		try {

			// var switches between capturing the markup as a String and streaming it, so writer is
			// ignored whenever var is set.
			if( var != null ) {
				String componentOutput = RenderFormTag.RENDERER.renderComponent( form, component );
				pageContext.setAttribute( var, componentOutput, scope );
			} else {
				// Falls back to the page's JspWriter when no writer attribute was given.
				if( writer == null )
					writer = pageContext.getOut();
				RenderFormTag.RENDERER.renderComponent( form, component, writer );
			}

		} catch( RendererException e ) {
			// Every failure is logged and rethrown with the component name in the message, so the
			// faulty component can be told apart.
			logger.error( "Error while rendering form component \"" + component + "\"", e );
			throw new JspException( "Error while rendering form component \"" + component + "\"", e );
		} catch( IOException e ) {
			logger.error( "Error while rendering form component \"" + component + "\"", e );
			throw new JspException( "Error while rendering form component \"" + component + "\"", e );
		} catch( XMLStreamException e ) {
			logger.error( "Error while rendering form component \"" + component + "\"", e );
			throw new JspException( "Error while rendering form component \"" + component + "\"", e );
		} finally {
			// Clears form, writer, var and scope even on failure, so the next use does not inherit
			// them.
			release();
		}
		return EVAL_PAGE;
	}

	private void init() {
		component = null;
		form = null;
		writer = null;
		var = null;
		scope = PageContext.PAGE_SCOPE;
	}

	@Override
	public void release() {
		super.release();
		init();
	}

	/**
	 * @param component the component to set
	 */
	public void setComponent( String component ) {
		this.component = component;
	}

	/**
	 * @param form The form to set.
	 */
	public void setForm( FormContext form ) {
		this.form = form;
	}

	/**
	 * @param writer The writer to set.
	 */
	public void setWriter( Writer writer ) {
		this.writer = writer;
	}

	/**
	 * @param var The var to set.
	 */
	public void setVar( String var ) {
		this.var = var;
	}

	/**
	 * @param scope The scope to set.
	 */
	public void setScope( String scope ) {
		this.scope = Util.getScope( scope );
	}
}
