/*
 * Renders a field value as an image that may be wrapped in a link; subclasses supply the image and
 * link URLs, while target, alt and title have overridable defaults.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentContext;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public abstract class ImageLinkFieldPresenter extends OptionFieldHtmlPresenter {

  protected abstract String getImageUrl(Object fieldValue, ComponentContext context);

  protected abstract String getUrl(String optionValue, Object fieldValue, ComponentContext context);

  protected String getTarget(String optionValue, Object fieldValue) {
    return null;
  }

  protected String getAltText(Object fieldValue, Locale locale) {
    return "";
  }

  protected String getTitleText(Object fieldValue, Locale locale) {
    return null;
  }

  @Override
  protected final void writeValue(String optionValue, Object fieldValue, ComponentContext context, Locale locale,
      XHTMLWriter out) throws XMLStreamException {
    String imgUrl = getImageUrl(fieldValue, context);
    // Without an image URL nothing is written, not even the link.
    if(imgUrl != null) {
      String linkUrl = getUrl(optionValue, fieldValue, context);
      if(linkUrl != null) {
        // The anchor is opened only when a link URL exists, and the matching check below closes
        // it, so start and end stay paired around the image.
        out.writeLinkStart(linkUrl, getTarget(optionValue, fieldValue));
      }
      out.writeImg(imgUrl, getAltText(fieldValue, locale));
      out.writeTitleAttribute(getTitleText(fieldValue, locale));
      if(linkUrl != null) {
        out.writeEndElement(); // a
      }
    }
  }

}
