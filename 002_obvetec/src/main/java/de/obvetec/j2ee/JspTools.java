package de.obvetec.j2ee;

/**
 * Helpers for writing text into HTML pages.
 */
public class JspTools
{
	/**
	 * Escapes text for HTML display: &amp; &lt; &gt; and quotes become entities, line breaks become
	 * &lt;br/&gt;. Null stays null.
	 */
	public static String htmlEncode(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\n': sb.append("<br/>"); break;
				case '\r': break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
