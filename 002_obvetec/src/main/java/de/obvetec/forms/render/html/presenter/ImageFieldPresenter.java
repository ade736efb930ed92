/*
 * Renders a field value as an image whose URL subclasses supply; the alt text defaults to empty
 * and is reused as the title attribute.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentContext;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public abstract class ImageFieldPresenter extends OptionFieldHtmlPresenter {

  protected abstract String getImageUrl(Object fieldValue, ComponentContext context);

  protected String getAltText(Object value, Locale locale) {
    return "";
  }

  @Override
  protected void writeValue(String optionValue, Object fieldValue, ComponentContext context, Locale locale,
      XHTMLWriter out) throws XMLStreamException {
    String imgUrl = getImageUrl(fieldValue, context);
    // A null URL means no image, so nothing is written and the alt text is never computed.
    if(imgUrl != null) {
      String altText = getAltText(fieldValue, locale);
      out.writeImg(imgUrl, altText);
      out.writeTitleAttribute(altText);
    }
  }

}
