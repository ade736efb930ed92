/*
 * Writes the complete HTML of a FormContext to the page output in doEndTag. It passes the optional
 * encoding and next page on to the renderer, then resets its attributes. The static renderer is
 * shared by all instances of this tag and of RenderComponentTag.
 */
package de.obvetec.forms.taglib;

import de.obvetec.forms.FormContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.render.html.HtmlFormRenderer;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class RenderFormTag extends TagSupport {

	private static final Logger logger = Logger.getLogger( RenderFormTag.class );
	/**
	 * One instance for every tag and request; package visibility lets RenderComponentTag use the
	 * same renderer.
	 */
	static final HtmlFormRenderer RENDERER = new HtmlFormRenderer();

	private FormContext form;
	private String nextPage;
	private String encoding;

	/*
	 * Initialisierung
	 */
	public RenderFormTag() {

		super();
		init();

	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {

		try {

			// encoding and nextPage stay null when their attributes are omitted and are passed on
			// as null.
			RENDERER.renderForm( form, pageContext.getOut(), encoding, nextPage );

		} catch( RendererException e ) {
			logger.error( "Error while rendering form", e );
			throw new JspException( "Error while rendering form", e );
		} catch( IOException e ) {
			logger.error( "Error while rendering form", e );
			throw new JspException( "Error while rendering form", e );
		} catch( XMLStreamException e ) {
			logger.error( "Error while rendering form", e );
			throw new JspException( "Error while rendering form", e );
		} finally {
			// Resets the attributes whether rendering succeeds or fails.
			release();
		}

		return EVAL_PAGE;

	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	@Override
	public void release() {
		super.release();
		init();

	}

	/*
	 * Initialisierung
	 */
	private void init() {
		form = null;
		encoding = null;
		nextPage = null;
	}

	/**
	 * @param form The form to set.
	 */
	public void setForm( FormContext form ) {
		this.form = form;
	}

	/**
	 * @param encoding The encoding to set.
	 */
	public void setEncoding( String encoding ) {
		this.encoding = encoding;
	}

	public void setNextPage( String nextPage ) {
		this.nextPage = nextPage;
	}
}
