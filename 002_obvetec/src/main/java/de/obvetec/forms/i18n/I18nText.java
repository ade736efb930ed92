/*
 * Holds a text in several languages, each stored as an array of lines, with an optional bundle
 * message as a fallback. Text set for a language is split both on line feeds and on the
 * two-character sequence backslash-n. getText tries, in order: the locale's language, the message
 * for that locale, the text stored under the null key, and finally the message for a null locale.
 * getTextAsString joins the chosen lines with a given delimiter.
 */
package de.obvetec.forms.i18n;

import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.Strings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class I18nText implements Serializable
{

    private static final Pattern PATTERN_BREAK = Pattern.compile("\\n",
	    Pattern.LITERAL);

    /**
     * Maps a language code to its lines; the null key holds the default text.
     */
    private final HashMap<String, String[]> lang2text = new HashMap<String, String[]>(
	    4);

    private Message i18nMsg;

    public I18nText()
    {

    }

    public I18nText(String defaultText)
    {
	if (defaultText != null)
	{
	    // Stored under the null key, which getText falls back to when no language matches.
	    setText(null, defaultText);
	}
    }

    public void setI18nMessage(String key, I18n bundle)
    {
	if (key == null)
	{
	    this.i18nMsg = null;
	}
	else
	{
	    this.i18nMsg = bundle.message(key);
	}
    }

    public void setMessage(Message i18nMsg)
    {
	this.i18nMsg = i18nMsg;
    }

    public void setText(String lang, String text)
    {
	if (text == null)
	{
	    // A null text removes the entry for that language, including the default when lang is
	    // null.
	    lang2text.remove(lang);
	}
	else
	{
	    // Both a line feed and the literal backslash-n are passed as separators, so a definition
	    // may write a line break either way.
	    lang2text.put(lang, Strings.splitToArray(text,
		    new String[] { "\n", "\\n" }));
	}
    }

    public boolean isEmpty()
    {
	return i18nMsg == null && lang2text.isEmpty();
    }
    
    public String[] getText(Locale locale)
    {
	if (locale != null)
	{
	    // Only the language part of the locale is used, so de_AT and de_CH both read the text
	    // stored under "de".
	    String[] text = lang2text.get(locale.getLanguage());
	    if (text != null)
	    {
		return text;
	    }
	    // The message is consulted before the default text, so a message for the requested locale
	    // wins over the null-key text.
	    if (i18nMsg != null)
	    {
		return Strings.splitToArray(i18nMsg.toString(locale), '\n');
	    }
	}
	String[] defaultText = lang2text.get(null);
	// The message for a null locale is used only when there is no default text.
	if (defaultText == null && i18nMsg != null)
	{
	   return Strings.splitToArray(i18nMsg.toString(null), '\n');
	}
	return defaultText;
    }

    public String getTextAsString(Locale locale, char newLineChar)
    {
	return getTextAsString(locale, String.valueOf(newLineChar));
    }

    public String getTextAsString(Locale locale, String newLineDelim)
    {
	String[] text = getText(locale);
	// A null from getText stays null, so callers can tell missing text apart from an empty one.
	if (text == null)
	    return null;
	if (text.length == 0)
	    return "";

	StringBuilder sb = new StringBuilder(text[0]);
	// Puts the delimiter only between lines, e.g. {"a","b","c"} joined with "<br>" gives
	// "a<br>b<br>c".
	for (int i = 1; i < text.length; i++)
	{
	    sb.append(newLineDelim).append(text[i]);
	}
	return sb.toString();
    }
}
