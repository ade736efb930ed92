/*
 * Renders a Day value as three text inputs for day, month and year, whose ids append ':day',
 * ':month' and ':year' to the render id. An empty Day shows three blank fields; otherwise each
 * part is written as its integer. Submitted parts pass through normalizeFieldValue, which maps
 * blank input to 0 and rejects non-numeric text with a localized ValidatorException.
 */
package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Day;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Day renderer.
 * <p>
 * Renders separate day, month and year fields.</p>
 * 
 */
public class DayRenderer extends HtmlComponentRenderer<Day> implements ReadonlyRenderer
{
  private static final I18n i18n = I18n.getInstance(DayRenderer.class);

  public static final String DAY_FIELD = ":day";
  public static final String MONTH_FIELD = ":month";
  public static final String YEAR_FIELD = ":year";

  protected void renderFields(String componentRenderId, Day outputValue, boolean readonly, Locale locale, ComponentContext context, XHTMLWriter out) throws XMLStreamException, RendererException
  {
    String day, month, year;

    // outputValue is dereferenced directly, so it must be non-null; createEmptyValue provides an
    // empty Day for components without a value.
    if (outputValue.isEmpty())
    {
      day = "";
      month = "";
      year = "";
    }
    else
    {
      day = Integer.toString(outputValue.getDay());
      month = Integer.toString(outputValue.getMonth());
      year = Integer.toString(outputValue.getYear());
    }

    String dayFieldId = componentRenderId + DAY_FIELD;
    out.writeTextInputElement(dayFieldId, dayFieldId, day, "fe_field_day", 2, 2);
      out.writeDisabledAttribute(readonly);

    writeOnChange(out, null);
    // Each onkeydown handler passes the field's range to decIncInput: 1 to 31 for days, 1 to 12
    // for months, and only a lower bound of 1 for years.
    out.writeAttribute("onkeydown", "decIncInput(this, event, 1, 31);");

    String monthFieldId = componentRenderId + MONTH_FIELD;
    out.writeTextInputElement(monthFieldId, monthFieldId, month, "fe_field_month", 2, 0);
      out.writeDisabledAttribute(readonly);

    writeOnChange(out, null);
    out.writeAttribute("onkeydown", "decIncInput(this, event, 1, 12);");

    String yearFieldId = componentRenderId + YEAR_FIELD;
    out.writeTextInputElement(yearFieldId, yearFieldId, year, "fe_field_year", 4, 4);
      out.writeDisabledAttribute(readonly);

    writeOnChange(out, null);
    out.writeAttribute("onkeydown", "decIncInput(this, event, 1);");
  }

  @Override
  public Day createEmptyValue()
  {
    return new Day();
  }

  @Override
  protected String getFirstFieldId(String componentId)
  {
    return componentId + DAY_FIELD;
  }

  @Override
  protected Integer normalizeFieldValue(String localFieldName, String fieldValue) throws ValidatorException
  {
    if (Strings.isWhite(fieldValue))
    {
      // Blank or whitespace-only input counts as 0, e.g. "  " gives 0, while " 5" fails
      // Integer.parseInt and is rejected.
      return 0;
    }

    try
    {
      return Integer.parseInt(fieldValue);
    }
    catch (NumberFormatException nfe)
    {
      throw new ValidatorException(i18n.message("invalidInput"));
    }
  }
}
