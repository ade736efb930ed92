package de.obvetec.forms.render.html;

import de.obvetec.forms.LayoutContext;
import de.obvetec.forms.LayoutDefinition;
import de.obvetec.forms.render.LayoutRenderer;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Collection;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * renderLayoutStart and renderLayoutEnd are called in pairs with the same layoutId (prefix plus
 * layout id), and ends come in reverse order of starts. allChildrenHidden is true only for an
 * innermost layout whose children are all hidden.
 */
public abstract class HtmlLayoutRenderer extends LayoutRenderer<HtmlLayoutRenderer>
{
	public static final String PARAM_LABEL_POSITION = "label-position";
	public static final String PARAM_VALUE_BEFORE = "before";
	public static final String PARAM_VALUE_EMBEDDED = "embedded";
	
	public abstract void renderLayoutStart(LayoutContext layoutContext, String layoutId, boolean allChildrenHidden, Locale locale, XHTMLWriter xhtmlWriter) throws XMLStreamException;

	public abstract void renderLayoutEnd(LayoutDefinition layoutDefinition, String layoutId, Locale locale, XHTMLWriter xhtmlWriter) throws XMLStreamException;
	
	/**
	 * Provides additional JavaScript URLs needed by this renderer.
	 * 
	 * @return
	 * 		a Collection of Strings, or null if there are no additional JavaScript files
	 * 		needed. The default implementation returns null.
	 */
	@SuppressWarnings("unchecked")
	public Collection getAdditionalJS()
	{
		return null;
	}
	
	/**
	 * Provides additional CSS URLs needed by this renderer.
	 * 
	 * @return
	 * 		a collection of URLs, or null if there are no additional CSS files needed.
	 * 		The default implementation returns null.
	 */
	@SuppressWarnings("unchecked")
	public Collection getAdditionalCSS()
	{
		return null;
	}
}
