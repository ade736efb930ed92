/*
 * JSP body tag that loads a form definition from resourcePath and builds a FormContext for the
 * current request, using the locale if one is set. It then attaches either a connector or
 * connector data, and keeps the form while the body runs. Nested RuntimeParamTag instances push
 * values into it through setRuntimeParameter. doEndTag publishes it under var in the chosen scope,
 * then resets every attribute through release.
 */
package de.obvetec.forms.taglib;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DefinitionFactory;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.FormDefinition;
import de.obvetec.forms.connector.DataConnector;
import de.obvetec.forms.render.html.DialogWindowRenderer;
import de.obvetec.j2ee.taglib.Util;

import java.io.FileNotFoundException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class LoadFormTag extends BodyTagSupport {

	private static final Logger logger = Logger.getLogger( LoadFormTag.class );

	private FormContext form;
	private String resourcePath;
	private Locale locale;
	private DataConnector connector;
	private Object connectorData;
	private String var;
	private int scope;

	/*
	 * Initialisierung
	 */
	public LoadFormTag() {

		super();
		init();

	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {

		try {

			// Each of the three checked failures (missing file, bad definition, XML stream error)
			// is logged and rethrown as JspException.
			FormDefinition def = DefinitionFactory.getInstance().loadDefinition( resourcePath );
			FormContext form;
			if( locale != null ) {
				form = FormContext.createFormContext( (HttpServletRequest)pageContext.getRequest(), def, locale );
			} else {
				form = FormContext.createFormContext( (HttpServletRequest)pageContext.getRequest(), def );
			}
			DialogWindowRenderer.assignParentForm( form );
			// A connector wins over connectorData; connectorData is only applied when no connector
			// is set, and with neither the form keeps its own.
			if( connector != null ) {
				form.setConnector( connector );
			} else if( connectorData != null ) {
				form.setConnectorData( connectorData );
			}
			// Kept in the field so nested tags reach it during the body and doEndTag can publish
			// it.
			this.form = form;
			// The body is written straight to the page without buffering.
			return EVAL_BODY_INCLUDE;

		} catch( FileNotFoundException e ) {
			logger.error( "Form definition not found", e );
			throw new JspException( "Form definition not found", e );

		} catch( DefinitionException e ) {
			logger.error( "Error while initializing form", e );
			throw new JspException( "Error while initializing form", e );
		} catch( XMLStreamException e ) {
			logger.error( "Error while initializing form", e );
			throw new JspException( "Error while initializing form", e );
		}

	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {

		try {
			// Without var the form is built but never stored as an attribute.
			if( var != null ) {
				pageContext.setAttribute( var, form, scope );
			}
		} finally {
			// Runs even when setAttribute throws, so a reused tag instance never carries this form
			// or its attributes into the next use.
			release();
		}

		return EVAL_PAGE;

	}

	/*
	 * Initialisierung
	 */
	private void init() {

		form = null;
		resourcePath = null;
		locale = null;
		connector = null;
		connectorData = null;

		var = null;
		// Page scope applies unless setScope is called.
		scope = PageContext.PAGE_SCOPE;

	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	@Override
	public void release() {

		init();

	}

	/**
	 * @param resourcePath The resourcePath to set.
	 */
	public void setResourcePath( String resourcePath ) {

		this.resourcePath = resourcePath;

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

	/**
	 * @param locale The locale to set.
	 */
	public void setLocale( Locale locale ) {

		this.locale = locale;

	}

	/**
	 * @param connector The connector to set.
	 */
	public void setConnector( DataConnector connector ) {

		this.connector = connector;

	}

	public void setConnectorData( Object connectorData ) {
		this.connectorData = connectorData;
	}

	public void setRuntimeParameter( final String paramName, final Object value ) {
		// Only valid between doStartTag and doEndTag, the only span in which form is non-null.
		form.setRuntimeParameter( paramName, value );
	}
}
