package de.obvetec.forms.render.html;

/**
 * Names of HTML elements used by the renderers.
 */
public final class HtmlTags {

	public static final String TABLE = "table";
	public static final String TR    = "tr";
	public static final String TD    = "td";
}
