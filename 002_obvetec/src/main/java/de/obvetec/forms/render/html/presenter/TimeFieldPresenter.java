/*
 * Writes a form field's value as time text through DateFormatter in the form's locale, and offers
 * the same output as a static helper for callers outside the presenter hierarchy.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentContext;
import de.obvetec.util.DateFormatter;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 *
 * This class renders the Time field.
 *
 */
public class TimeFieldPresenter extends OptionFieldHtmlPresenter {

  @Override
  protected void writeValue(String optionValue, Object fieldValue, ComponentContext context, Locale locale,
      XHTMLWriter out) throws XMLStreamException {
    writeTime(fieldValue, locale, out);
  }

  public static void writeTime(Object fieldValue, Locale locale, XHTMLWriter out) throws XMLStreamException {
    // A null value writes nothing at all.
    if (fieldValue != null) {
      out.writeCharacters(DateFormatter.formatTime(3, locale, fieldValue));
    }
  }

}
