/*
 * Declares the callback through which a component definition streams its own download content,
 * such as a generated image, straight into a servlet response.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentDefinition;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HtmlDownloadPresenter {

  class Helper {
  }
  void writeDownloadData(ComponentDefinition cDefinition, Locale locale, HttpServletRequest request,
      HttpServletResponse response) throws IOException;

}
