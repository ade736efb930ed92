/*
 * Renders a field value as a hyperlink whose URL subclasses compute, and falls back to plain label
 * text when no URL is available.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentContext;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public abstract class LinkFieldPresenter extends OptionFieldHtmlPresenter {

  /**
   * Defaults to the field value's string form, or null for a null value.
   */
  protected String getLabel(String optionValue, Object fieldValue) {
    return fieldValue == null ? null : fieldValue.toString();
  }

  protected abstract String getUrl(String optionValue, Object fieldValue, ComponentContext context);

  protected String getTarget(String optionValue, Object fieldValue) {
    return null;
  }

  @Override
  protected final void writeValue(String optionValue, Object fieldValue, ComponentContext context, Locale locale,
      XHTMLWriter out) throws XMLStreamException {
    String linkUrl = getUrl(optionValue, fieldValue, context);
    String label = getLabel(optionValue, fieldValue);
    // The label is computed before the URL check, so the same text appears whether a link or plain
    // characters are written.
    if(linkUrl != null) {
      out.writeLink(linkUrl, getTarget(optionValue, fieldValue), label);
    }
    else {
      out.writeCharacters(label);
    }
  }

}
