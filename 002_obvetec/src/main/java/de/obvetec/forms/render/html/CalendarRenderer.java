/*
 * Renders a date component as a hidden input holding the value in seconds since the epoch, a
 * clickable calendar icon and an optional delete icon, and turns the submitted seconds back into a
 * Date. renderFields picks the value to show from the component's own value first, then the
 * "default-date" parameter, then the value of the component named by "default-date-component".
 * setSubmittedField reverses the seconds encoding used for the hidden field. The listed script and
 * stylesheet are returned for inclusion alongside the markup.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * @see fe/js/calendar/calendar.js
 * @see fe/css/calendar/calendar-blue.css
 *
 */
public class CalendarRenderer extends HtmlComponentRenderer<Date>
{
  /** log4j category */
  private static final Logger logger = Logger.getLogger(CalendarRenderer.class);

  /** "show-delete-button" */
  public static final String PARAM_SHOW_DELETE_BUTTON = "show-delete-button";

  /** "default-date-component" */
  public static final String PARAM_DEFAULT_DATE_COMPONENT = "default-date-component";

  /** "default-date" */
  public static final String PARAM_DEFAULT_DATE = "default-date";

  /**
   * Suffixes appended to the component render id to form the ids of the hidden field and the two
   * icons; setSubmittedField only acts on the field name "input", and the delete script is passed
   * ':input' as well.
   */
  private static final String SUFFIX_INPUT = ":input";
  private static final String SUFFIX_IMG = ":img";
  private static final String SUFFIX_DEL_IMG = ":del_img";

  // XXX put into resource bundle (calendar_de.js)
  private static final List ADDITIONAL_JS = Arrays.asList(new Object[]{
    "fe/js/calendar/calendar.js",
    ResourceHandler.message("calendarLanguage")
  });
  private static final List ADDITIONAL_CSS = Arrays.asList(new String[]{
    "fe/css/calendar/calendar-blue.css",
  });

  /**
   * The default lookup only runs when outputValue is null, so a stored value always wins; the
   * parameter and the referenced component's value are cast to Date, so anything else fails with a
   * ClassCastException.
   */
  protected void renderFields(String componentRenderId, Date outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
  {
    String hiddenInputId = componentRenderId + SUFFIX_INPUT;

    //XXX move default value handling to other place (e.g. virtual components)

    // If outputValue has already a value, the parameter "default-date"
    // and the parameter "default-date-component" have no meaning

    Date defaultValue = outputValue;

    if (outputValue == null)
    {
      // date object as parameter
      defaultValue = (Date) getParameter(PARAM_DEFAULT_DATE, context.getDataContext(), null);

      if (defaultValue == null)
      {
        String defaultDateComponent = getStringParameter(PARAM_DEFAULT_DATE_COMPONENT, context.getDataContext());

        if (!Strings.isEmpty(defaultDateComponent))
        {
          // XXX put into strategy doDateParameterHandling in FormParams
          DataContext dataContext = context.getDataContext();
          // The parameter holds a hierarchic component name, resolved relative to this component's
          // data context, whose current value becomes the default.
          DataContext dateComponentContext = dataContext.getDataContext(new HierarchicName(defaultDateComponent));

          defaultValue = (Date) dateComponentContext.getValue();
        }
      }
    }

    // Seconds, not milliseconds, go to the client: a Date at 1,500,000 ms is written as "1500";
    // integer division drops the sub-second part, and a null date writes the hidden field with a
    // null value.
    out.writeHiddenElement(hiddenInputId, defaultValue == null ? null : Long.toString(defaultValue.getTime() / 1000));

    writeOnChange(out, null);

    // enable display of time
    String params = context.getComponentDefinition().getType().equals("datetime") ? ",{showsTime : true}" : "";

    // For components of type "datetime" the extra options object passed to openCalendar enables
    // time display; every other type gets the plain call.
    out.writeScriptDiv(componentRenderId + SUFFIX_IMG,
      "openCalendar(this,'%s'" + params + ");",
      new String[]{"fe_calendar_img"});

    // The delete icon is shown unless the parameter is explicitly false.
    if (getBooleanParameter(PARAM_SHOW_DELETE_BUTTON, context.getDataContext(), true))
    {
      out.writeScriptDiv(componentRenderId + SUFFIX_DEL_IMG,
        "deleteValue(this,':input');",
        new String[]{"fe_calendar_del_img"});
    }
  }

  /**
   * Converts fieldValue into data object and returns data object.
   *
   * @param fieldValue string with date informations in seconds
   */
  public Date setSubmittedField(Date componentOutputValue, ComponentContext context, String fieldName, String fieldValue, HttpServletRequest request) throws ValidatorException
  {
    // Only the "input" field carries data; any other field name returns the value unchanged, and
    // blank input clears the value to null.
    if (fieldName.equals("input"))
    {
      if (Strings.isEmpty(fieldValue))
      {
        return null;
      }

      try
      {
        // Reverses the render encoding: "1500" becomes 1,500,000 ms.
        long time = Long.parseLong(fieldValue) * 1000; // milliseconds

        // An existing Date is mutated in place with setTime rather than replaced, so anything else
        // holding that instance sees the new time.
        if (componentOutputValue == null)
        {
          componentOutputValue = new Date(time);
        }
        else
        {
          componentOutputValue.setTime(time);
        }
      }
      catch (NumberFormatException nfe)
      {
        // Non-numeric input is only logged, not reported as a validation error; parsing fails
        // before any assignment, so the previous value is returned unchanged.
        logger.error(nfe.getMessage(), nfe);
      }
    }

    return componentOutputValue;
  }

  @Override
  public Collection getAdditionalJS()
  {
    return ADDITIONAL_JS;
  }

  @Override
  public Collection getAdditionalCSS()
  {
    return ADDITIONAL_CSS;
  }

  @Override
  protected String getFirstFieldId(String componentRenderId)
  {
    return null; // no keyboard actions
  }
}
