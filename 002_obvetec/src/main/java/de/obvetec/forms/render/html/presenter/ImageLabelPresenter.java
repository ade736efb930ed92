/*
 * Renders a component's label as plain text, or, when the src parameter is set, as an image that
 * uses the joined label text as both alt and title.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class ImageLabelPresenter extends ParameterConfiguration implements HtmlPresenter {

  public static final String PARAM_SRC = "src";

  public void writeHtml(FormContext formContext, ComponentDefinition cDef, Locale locale, XHTMLWriter out)
      throws XMLStreamException {
    String[] label = cDef.getLabel(locale);
    // Label lines are joined with single spaces, so {"Total", "sum"} becomes "Total sum".
    String labelStr = Strings.toString(' ', label);
    String src = getParameter(PARAM_SRC);
    if(src == null) {
      out.writeCharacters(labelStr);
      return;
    }
    // Root-relative sources get the fe:html.context.path runtime parameter prepended so that they
    // resolve under the web application's context path.
    if(src.startsWith("/")) {
      // try prepend context-path
      String contextPath = (String) formContext.getRuntimeParameter("fe:html.context.path");
      src = contextPath + src;
    }
    out.writeImg(src, labelStr);
    out.writeTitleAttribute(labelStr);
  }
}
