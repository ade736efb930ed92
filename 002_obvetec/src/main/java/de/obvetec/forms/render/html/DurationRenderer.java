/*
 * Renders a Duration as a row of small numeric text inputs, one per configured unit, and reads
 * submitted unit values back into a Duration. Renderer parameters set which units are shown and
 * the label style. That instance state is then read by rendering, by the first-field lookup and by
 * submission, so parameters must be applied before any of those run. A shown zero is written as an
 * empty input, and a blank submission is read as zero, so untouched fields round-trip. When weeks
 * are not shown, weeks are folded into days on output and cleared on input.
 */
package de.obvetec.forms.render.html;

import de.obvetec.calendar.Duration;
import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class DurationRenderer extends HtmlComponentRenderer<Duration> implements ReadonlyRenderer
{
  private final static Logger logger = Logger.getLogger(DurationRenderer.class);
  private final static I18n i18n = I18n.getInstance(DurationRenderer.class);

  /**
   * Comma-separated unit names, trimmed, e.g. "hours, minutes". Each must be one of the FIELD_
   * names below, or rendering fails in getValue.
   */
  public final static String PARAM_SHOW_FIELDS = "show-fields";
  /**
   * Case-insensitive LabelType name: none, short or full.
   */
  public final static String PARAM_LABEL_TYPE = "label-type";
  public final static String FIELD_YEARS = "years";
  public final static String FIELD_MONTHS = "months";
  public final static String FIELD_WEEKS = "weeks";
  public final static String FIELD_DAYS = "days";
  public final static String FIELD_HOURS = "hours";
  public final static String FIELD_MINUTES = "minutes";
  public final static String FIELD_SECONDS = "seconds";
  public final static String FIELD_MILLI = "milliseconds";

  /**
   * Label written after each input: nothing, the one-letter code, or the localized unit name.
   */
  private static enum LabelType
  {
    NONE, SHORT, FULL
  }

  /**
   * Weeks and milliseconds are left out by default, so the days input absorbs whole weeks (see
   * getValue).
   */
  private final static List<String> DEFAULT_FIELDS = Arrays.asList(FIELD_YEARS, FIELD_MONTHS, FIELD_DAYS,
      FIELD_HOURS, FIELD_MINUTES, FIELD_SECONDS);

  /**
   * Per-unit label lookups filled once by the static block below; FULL labels read field2text and
   * SHORT labels read field2shortText.
   */
  private final static Map<String, Message> field2text = new HashMap<String, Message>(4, 2.5f);
  private final static Map<String, String> field2shortText = new HashMap<String, String>(4, 2.5f);
  static
  {
    createMessage(FIELD_YEARS, 'y');
    createMessage(FIELD_MONTHS, 'M');
    createMessage(FIELD_WEEKS, 'w');
    createMessage(FIELD_DAYS, 'd');
    createMessage(FIELD_HOURS, 'H');
    createMessage(FIELD_MINUTES, 'm');
    createMessage(FIELD_SECONDS, 's');
    createMessage(FIELD_MILLI, 'S');
  }

  /**
   * Registers both label forms for one unit: the localized message keyed by the field name, and
   * the single-character code.
   */
  private static void createMessage(final String fieldName, final char shortText)
  {
    field2text.put(fieldName, i18n.message(fieldName));
    field2shortText.put(fieldName, String.valueOf(shortText));
  }

  /**
   * Instance state written by the parameter configuration and read on every render and submission.
   */
  private List<String> showFields = DEFAULT_FIELDS;
  private LabelType labelType = LabelType.SHORT;

  @Override
  protected RendererParameterConfiguration createParameterConfiguration()
  {
    return new RendererParameterConfiguration()
    {
      @Override
      public void setParameter(final String name, final String value) throws DefinitionException
      {
        // The base class handles the parameter first. The two names below are then matched
        // case-insensitively, so "Label-Type" also works.
        super.setParameter(name, value);
        if (PARAM_SHOW_FIELDS.equalsIgnoreCase(name))
        {
          showFields = Strings.split(value, ',', Strings.TRIM_PARSER);
        }
        else if (PARAM_LABEL_TYPE.equalsIgnoreCase(name))
        {
          try
          {
            // Upper-casing lets "full" map to FULL; any other name is turned into a
            // DefinitionException.
            labelType = LabelType.valueOf(value.toUpperCase());
          }
          catch (final IllegalArgumentException iae)
          {
            throw new DefinitionException("unknown label type '" + value + "'");
          }
        }
      }
    };
  }

  @Override
  protected void renderFields(final String componentRenderId, final Duration outputValue,
      final boolean readonly, final Locale locale, final ComponentContext context, final XHTMLWriter out)
      throws XMLStreamException, RendererException
  {
    out.writeDivStart(null, "fe_duration");

    for (final String fieldName : showFields)
    {
      // Inputs are written in the order of showFields. Milliseconds get an input three characters
      // wide; every other unit gets two.
      writeElement(componentRenderId, fieldName, getValue(outputValue, fieldName), "fe_duration_" + fieldName,
          fieldName.equals(FIELD_MILLI) ? 3 : 2, readonly, locale, out);
    }

    out.writeEndElement();
  }

  private void writeElement(final String componentId, final String fieldName, final int value,
      final String className, final int size, final boolean readonly, final Locale locale,
      final XHTMLWriter out) throws XMLStreamException
  {
    if (showFields.contains(fieldName))
    {
      // Id and name take the form "<componentId>:<field>", e.g. "dur:hours", the same form
      // getFirstFieldId builds.
      final String fieldId = componentId + ':' + fieldName;
      // A zero value is written as no value, which leaves the input empty; normalizeFieldValue
      // turns a blank back into 0.
      out.writeTextInputElement(fieldId, fieldId, (value != 0) ? Integer.toString(value) : null, className,
          size, 0);
      out.writeDisabledAttribute(readonly);
      writeOnChange(out, null);
      out.writeAttribute("onkeydown", "decIncInput(this, event);");
      if (labelType == LabelType.SHORT)
      {
        out.writeSimpleElement("span", field2shortText.get(fieldName));
      }
      else if (labelType == LabelType.FULL)
      {
        out.writeSimpleElement("span", field2text.get(fieldName).toString(locale));
      }
    }
  }

  /**
   * Reads one unit from the Duration. A null Duration yields 0 for every unit, so all inputs
   * render empty.
   */
  private int getValue(final Duration duration, final String fieldName) throws RendererException
  {
    if (duration == null)
    {
      return 0;
    }
    if (FIELD_YEARS.equals(fieldName))
    {
      return duration.getYears();
    }
    if (FIELD_MONTHS.equals(fieldName))
    {
      return duration.getMonths();
    }
    if (FIELD_WEEKS.equals(fieldName))
    {
      return duration.getWeeks();
    }
    if (FIELD_DAYS.equals(fieldName))
    {
      // When weeks have their own input, days are shown as stored. Otherwise weeks are folded in,
      // e.g. 2 weeks and 3 days show as 17 days.
      if (showFields.contains(FIELD_WEEKS))
      {
        return duration.getDays();
      }
      else
      {
        return (duration.getWeeks() * 7) + duration.getDays();
      }
    }
    if (FIELD_HOURS.equals(fieldName))
    {
      return duration.getHours();
    }
    if (FIELD_MINUTES.equals(fieldName))
    {
      return duration.getMinutes();
    }
    if (FIELD_SECONDS.equals(fieldName))
    {
      return duration.getSeconds();
    }
    if (FIELD_MILLI.equals(fieldName))
    {
      return duration.getMilliseconds();
    }
    // Reached for any name in show-fields that is not a known unit.
    throw new RendererException("unknown field name: " + fieldName);
  }

  @Override
  protected String getFirstFieldId(final String componentId)
  {
    // Supplies the id of the first shown input, e.g. "dur:years" with the default fields; an empty
    // field list gives null.
    if (showFields.isEmpty())
    {
      return null;
    }
    return componentId + ':' + showFields.get(0);
  }

  @Override
  public Duration setSubmittedField(final Duration duration, final ComponentContext context,
      final String fieldName, final String fieldValue, final HttpServletRequest request)
      throws ValidatorException
  {
    // The value is parsed before the name is checked, so an unparsable value raises a
    // ValidatorException even for an unknown field.
    final int value = normalizeFieldValue(fieldValue);
    if (FIELD_YEARS.equals(fieldName))
    {
      duration.setYears(value);
    }
    else if (FIELD_MONTHS.equals(fieldName))
    {
      duration.setMonths(value);
    }
    else if (FIELD_WEEKS.equals(fieldName))
    {
      duration.setWeeks(value);
    }
    else if (FIELD_DAYS.equals(fieldName))
    {
      // Mirrors the folding in getValue: without a weeks input, the days field carries the whole
      // week count, so stored weeks are cleared. For example, a submitted 17 stores 0 weeks and 17
      // days.
      if (!showFields.contains(FIELD_WEEKS))
      {
        duration.setWeeks(0);
      }
      duration.setDays(value);
    }
    else if (FIELD_HOURS.equals(fieldName))
    {
      duration.setHours(value);
    }
    else if (FIELD_MINUTES.equals(fieldName))
    {
      duration.setMinutes(value);
    }
    else if (FIELD_SECONDS.equals(fieldName))
    {
      duration.setSeconds(value);
    }
    else if (FIELD_MILLI.equals(fieldName))
    {
      duration.setMilliseconds(value);
    }
    else
    {
      // Unknown names are logged and ignored, and the Duration is returned unchanged.
      logger.error("unknown field name submitted: " + fieldName + " = " + fieldValue);
    }
    return duration;
  }

  private int normalizeFieldValue(final String fieldValue) throws ValidatorException
  {
    // Blank or whitespace-only input counts as 0, matching the empty input written for a zero
    // value.
    if (Strings.isWhite(fieldValue))
    {
      return Integer.valueOf(0);
    }
    try
    {
      return Integer.parseInt(fieldValue);
    }
    catch (final NumberFormatException nfe)
    {
      // Non-numeric text such as "1.5" or "abc" is reported with the localized invalidInput
      // message.
      throw new ValidatorException(i18n.message("invalidInput"));
    }
  }

  @Override
  public Duration createEmptyValue()
  {
    return new Duration();
  }
}
