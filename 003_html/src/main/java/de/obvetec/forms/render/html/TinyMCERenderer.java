/*
 * Renders a rich-text field as a TinyMCE editor. In readonly mode it writes the stored value
 * without XML escaping. Otherwise it renders the text area through the superclass, then writes a
 * tinyMCE.init script that fixes the mode, target element, optional language and callback,
 * followed by either the configured init string with those keys removed or a simple theme. The
 * installed-language set is built lazily on the first call and cached in a field. Input that is
 * only empty editor markup is turned into null.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class TinyMCERenderer extends TextAreaRenderer implements ReadonlyRenderer {
	
	private final static Logger logger = Logger.getLogger(TinyMCERenderer.class);
	
	public final static String PARAM_INIT_CONFIG = "init-config";
	public final static String PARAM_INSTALLED_LANGUAGES = "installed-languages";
	
	private final static List ADDITIONAL_JS = Arrays.asList(new String[] {
				"/IMX_RESOURCE/fe/js/tiny_mce/tiny_mce.js",
				"fe/js/tiny_mce/fe_tiny_mce.js"
	});
	
	private Collection<String> installedLanguages = null;
	
	@Override
	protected void renderFields (String componentRenderId, String outputValue,
			boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out)
		throws XMLStreamException, RendererException
	{
		if (readonly) {
			// Escaping is switched off on this renderer's own parameter config, which is passed to
			// renderValue as this. The setting stays changed after the call.
			getParameterConfig().setParameter ("escape-xml", Boolean.FALSE);
			OutputRenderer.renderValue (outputValue, out, this);
		} else {
			super.renderFields(componentRenderId, outputValue, readonly, locale, context, out);
			// Null when the locale's language is not installed, in which case no language line is
			// written.
			String language = getLanguagePack (locale, context.getDataContext());
			
			StringBuilder initJS = new StringBuilder();
			initJS.append ("tinyMCE.init({\n");
			initJS.append ("\tmode : \"exact\",\n");
			initJS.append ("\telements : \"").append(componentRenderId).append ("\",\n");
			if (language != null) {
				initJS.append ("\tlanguage : \"").append (language).append ("\",\n");
			}
			initJS.append ("\tinit_instance_callback : \"fe_tinymceOnInitHandler\",\n");
			
			String initParameter =
				getStringParameter (PARAM_INIT_CONFIG, context.getDataContext(), null);
			// Every fixed line ends with a comma, so the configured string is appended as the
			// remaining properties. Default theme lines are only used without it.
			if (initParameter != null) {
				initJS.append (removeDefaultParameter (initParameter, language));
			} else {
				initJS.append ("\ttheme : \"simple\"\n");
			}
			initJS.append ("});");
			out.writeJavaScriptBlock (initJS.toString());
		}
	}
	
	/**
	 * no initial focus for tinyMCE
	 */
	protected String getFirstFieldId (String componentRenderId) {
		return null;
	}
	
	/**
	 * If the content of tinyMCE is empty, than a simple <p></p> is returned.
	 * Because empty components must return null, check all Strings smaller than 50 chars,
	 * and discard it if it is e. g. <p></p>, <p><br data-mce-bogus="1"></p> or <p><br></p>
	 * @param inputValue string in UI representation to convert
	 * @return the converted value, or null for empty content
	 */
	@Override
	public String convertInput (String inputValue)
		throws ValidatorException
	{
		// Only short input is checked, e.g. " <P><br></P> " becomes "<p><br></p>", and the inner
		// "<br>" yields null.
		if (inputValue != null && inputValue.length() < 50) {
			String tmpContent = inputValue.trim().toLowerCase();
			if (tmpContent.startsWith("<p>") & tmpContent.endsWith("</p>")) {
				// Removes the three characters of "<p>" and the four of "</p>".
				tmpContent = tmpContent.substring(3, tmpContent.length() - 4).trim();
				if (tmpContent.length() == 0 || "<br data-mce-bogus=\"1\">".equals(tmpContent) || "<br>".equals(tmpContent)) {
					return null;
				}
			}
		}
		return (String) super.convertInput(inputValue);
	}
	
	private String getLanguagePack (Locale locale, DataContext dataContext)
	{
		String lang = locale.getLanguage();
		if (isInstalledLanguage (lang, dataContext)) {
			return lang;
		}
		return null;
	}
	
	private boolean isInstalledLanguage (String lang, DataContext dataContext)
	{
		// The parameter is read only on the first call, and later calls use the cached set.
		if (installedLanguages == null) {
			String installed = getStringParameter (PARAM_INSTALLED_LANGUAGES, dataContext, null);
			// For example, "es, nl" gives es, nl, en, de, fr and it.
			installedLanguages = Strings.split (installed, ',', Strings.TRIM_PARSER);
			installedLanguages.add ("en");
			installedLanguages.add ("de");
			installedLanguages.add ("fr");
			installedLanguages.add ("it");
		}
		return installedLanguages.contains (lang);
	}
	
	private String removeDefaultParameter (String initParameter, String language)
	{
		StringBuilder result = new StringBuilder();
		List<String> parameterList = Strings.split (initParameter, ',');
		
		//remove some reserved parameter
		boolean isFirst = true;
		for (String parameterStr : parameterList) {
			String trimmedParam = parameterStr.trim();
			// Matching is by prefix. A configured language is kept only when no locale language
			// was written.
			if (trimmedParam.startsWith ("mode")
				|| trimmedParam.startsWith ("elements")
				|| (trimmedParam.startsWith ("language") && language != null)
				|| trimmedParam.startsWith ("init_instance_callback"))
			{
				logger.warn ("tinyMCE config parameter removed: " + parameterStr);
			} else {
				if (isFirst) {
					isFirst = false;
				} else {
					result.append (',');
				}
				// Kept entries are appended untrimmed and rejoined with commas in their original
				// order.
				result.append (parameterStr);
			}
		}
		return result.toString();
	}
	
	public Collection getAdditionalJS()
	{
		return ADDITIONAL_JS;
	}
}
