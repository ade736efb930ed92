/*
 * Writes a numeric field value as locale-formatted text, choosing an integer or a general number
 * format by its runtime type; a null value writes nothing.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentContext;
import de.obvetec.util.xml.XHTMLWriter;

import java.text.NumberFormat;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class FormattedNumberPresenter extends OptionFieldHtmlPresenter {

  @Override
  protected void writeValue(String optionValue, Object fieldValue, ComponentContext context, Locale locale,
      XHTMLWriter out) throws XMLStreamException {
    if(fieldValue == null) {
      return;
    }
    // Only Long and Integer get the integer format; every other type, including Short or
    // BigInteger, takes the general number format.
    if(fieldValue instanceof Long || fieldValue instanceof Integer) {
      out.writeCharacters(NumberFormat.getIntegerInstance(locale).format(fieldValue));
    }
    else {
      out.writeCharacters(NumberFormat.getNumberInstance(locale).format(fieldValue));
    }
  }
}
