/*
 * Base for presenters that write one option field's value as XHTML, plus factory methods that
 * build presenters by reflection from text definitions. Rendering goes through
 * writeHtmlRepresentation, which takes the locale from the parent form and delegates to the
 * subclass's writeValue. The static parsers turn a comma-separated list of key:spec entries into a
 * map of presenters, each created through getPresenter.
 */
package de.obvetec.forms.render.html.presenter;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public abstract class OptionFieldHtmlPresenter {

  private static final Logger logger = Logger.getLogger(OptionFieldHtmlPresenter.class);

  public static Map<String, OptionFieldHtmlPresenter> getRepresenterMap(String representer) throws DefinitionException {
    return parsePresenterMap(representer);
  }

  /**
   * Each comma-separated entry is split at its first colon into a map key and a presenter spec, so
   * "a:com.example.P:x" maps key a to getPresenter("com.example.P:x"); an entry with too few parts
   * raises DefinitionException.
   */
  public static Map<String, OptionFieldHtmlPresenter> parsePresenterMap(String presenterDefinition) throws DefinitionException {
    List<String> entries = Strings.split(presenterDefinition, ',');
    Map<String, OptionFieldHtmlPresenter> result = new Hashtable<String, OptionFieldHtmlPresenter>(entries.size());
    for(String entry : entries) {
      String[] strings = Strings.splitAtFirst(entry, ':');
      try {
        result.put(strings[0], getPresenter(strings[1]));
      }
      catch(IndexOutOfBoundsException ex) {
        throw new DefinitionException("invalid presenter map: " + presenterDefinition, ex);
      }
    }
    return result;
  }

  public static OptionFieldHtmlPresenter getRepresenter(String className) throws DefinitionException {
    return getPresenter(className);
  }

  /**
   * The part of the spec before the first colon is the class name, and the rest is split at
   * further colons into string constructor arguments. With no arguments the no-argument
   * constructor is used. Any failure is logged and rethrown as DefinitionException.
   */
  public static OptionFieldHtmlPresenter getPresenter(String className) throws DefinitionException {
    try {
      String[] nameParts = Strings.splitAtFirst(className, ':');
      className = nameParts[0];
      String[] parameters = Strings.splitToArray(nameParts[1], ':', '\\');
      Class<?> aClass = Class.forName(className);
      if(parameters.length == 0) {
        return (OptionFieldHtmlPresenter) aClass.newInstance();
      }
      return (OptionFieldHtmlPresenter) ReflectionHelper.createInstance(aClass, (Object[])parameters);
    }
    catch(Exception e) {
      logger.error(e.getMessage(), e);
      throw new DefinitionException("could not create Presenter class "+className, e);
    }
  }

  public final void writeHtmlRepresentation(String optionValue, Object fieldValue, ComponentContext context,
      XHTMLWriter out) throws XMLStreamException {
    Locale locale = context.getParentForm().getLocale();
    // A ClassCastException from a subclass that gets an unexpected value type is logged, and the
    // value's toString text is written instead.
    try {
      writeValue(optionValue, fieldValue, context, locale, out);
    }
    catch(ClassCastException e) {
      logger.error(e.getMessage(), e);
      if(fieldValue != null) {
        out.writeCharacters(fieldValue.toString());
      }
    }
  }

  protected abstract void writeValue(String optionValue, Object fieldValue, ComponentContext context, Locale locale,
      XHTMLWriter out) throws XMLStreamException;

}
