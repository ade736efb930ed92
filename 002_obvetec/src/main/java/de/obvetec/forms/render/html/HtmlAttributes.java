/*
 * Holds attribute names as string constants, so every renderer writes one spelling for table
 * layout, checkbox state, click handlers and element ids.
 */
package de.obvetec.forms.render.html;

/**
 * Names of HTML attributes used by the renderers.
 */
public final class HtmlAttributes {

	public static final String CELLPADDING = "cellpadding";
	public static final String CELLSPACING = "cellspacing";
	public static final String WIDTH       = "width";
	public static final String CHECKED     = "checked";
	public static final String ON_CLICK    = "onclick";
	public static final String ID          = "id";
}
