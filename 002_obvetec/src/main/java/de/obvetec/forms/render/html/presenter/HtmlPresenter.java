/*
 * Declares the presenter contract for writing a component definition as XHTML, given the form
 * context and the locale to render its text in.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.render.ElementPresenter;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public interface HtmlPresenter extends ElementPresenter {

  void writeHtml(FormContext context, ComponentDefinition cDef, Locale locale, XHTMLWriter out)
      throws XMLStreamException;

}
