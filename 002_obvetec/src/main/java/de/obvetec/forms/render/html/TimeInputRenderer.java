package de.obvetec.forms.render.html;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.render.RendererException;
import de.obvetec.forms.type.Time;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;
import de.obvetec.util.xml.XHTMLWriter;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Renders a time as separate input fields for hour, minute and
 * optionally second.
 */
public class TimeInputRenderer extends HtmlComponentRenderer<Time>
                            implements ReadonlyRenderer {

  /**
   * Messages come from DayRenderer's bundle, so the "invalidInput" key must exist there.
   */
  private static final I18n i18n = I18n.getInstance(DayRenderer.class);

  /** Optional configuration. Defines if the second box is enabled or disabled.
   * <p>Default: <i>false</i> (disabled).</p>
   */
  private static final String PARAM_SHOW_SECONDS = "show-seconds";

  /**
   * Field ids are the component render id plus these suffixes; for example, "f1" gives "f1:hour".
   */
  public static final String HOUR_FIELD   = ":hour";
  public static final String MINUTE_FIELD  = ":minute";
  public static final String SECOND_FIELD    = ":second";

  protected void renderFields(final String componentRenderId,
          final Time outputValue, final boolean readonly,
          final Locale locale,
                              final ComponentContext context, 
                              final XHTMLWriter out) throws XMLStreamException, RendererException {

    // For an empty time, all fields are rendered without a value. outputValue is dereferenced, so
    // it must not be null; createEmptyValue supplies an empty Time.
    String hour   = null;
    String minute  = null;
    String second    = null;

    // check values
    if( ! outputValue.isEmpty() ) {
      hour   = Strings.toString(outputValue.getHour(), "");
      minute = Strings.toString(outputValue.getMinute(), "");
      second = Strings.toString(outputValue.getSecond(), "");
    }

    final String hourFieldId = componentRenderId + HOUR_FIELD;
    out.writeTextInputElement(hourFieldId, hourFieldId,
            hour, "fe_field_hour", 2, 2);
    out.writeDisabledAttribute(readonly);
    // The key handler keeps the hour between 0 and 23; the minute and second handlers use 0 to 59.
    writeOnChange(out, null);
    // HACK: define own filter functions (quick'n dirty)
    out.writeAttribute("onkeydown", "decIncInput(this, event, 0, 23);");


    final String minuteFieldId = componentRenderId + MINUTE_FIELD;
    out.writeTextInputElement(minuteFieldId, minuteFieldId,
            minute, "fe_field_minute", 2, 0);
    out.writeDisabledAttribute(readonly);
    writeOnChange(out, null);
    // HACK: define own filter functions (quick'n dirty)
    out.writeAttribute("onkeydown", "decIncInput(this, event, 0, 59);");
    
    // check if second is enabled
    final boolean showSecondInput = getBooleanParameter(PARAM_SHOW_SECONDS, context.getDataContext(), false);
    // The seconds field is rendered only when "show-seconds" is true, which is not the default.
    // The second value is computed either way.
    if( showSecondInput ) {
      final String secondFieldId = componentRenderId + SECOND_FIELD;
      out.writeTextInputElement(secondFieldId, secondFieldId,
              second, "fe_field_second",4, 4);
      out.writeDisabledAttribute(readonly);
      writeOnChange(out, null);
      // HACK: define own filter functions (quick'n dirty)
      out.writeAttribute("onkeydown", "decIncInput(this, event, 0, 59);");
    }
  }
  
  public Time createEmptyValue() {
    return new Time();
  }

  /** Returns the first child component Id which has to
   * get the focus if the op-value is submitted.
   *
   * @return the first children componente Id
   */
  protected String getFirstFieldId(final String componentRenderId) {
    // The hour field is always rendered, so it is a safe focus target.
    return componentRenderId + HOUR_FIELD;
  }

  @Override
  protected Integer normalizeFieldValue(final String localFieldName,
                                                           final String fieldValue)
                                                       throws ValidatorException {
    // A blank field yields null, not an error. Text that is not an integer, including text with
    // surrounding spaces such as " 7", raises a localized ValidatorException. The range is not
    // checked here, so "99" gives 99.
    if( Strings.isWhite(fieldValue) ) {
      return null;
    } else {
      try {
        return new Integer(fieldValue);
      } catch (final NumberFormatException nfe) {
        throw new ValidatorException(i18n.message("invalidInput"));
      }
    }
  }
  
}
