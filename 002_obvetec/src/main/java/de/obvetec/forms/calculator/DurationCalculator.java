package de.obvetec.forms.calculator;

import de.obvetec.calendar.Duration;
import de.obvetec.forms.DataContext;

import java.util.Calendar;
import java.util.Date;

/**
 * Calculates a {@link Duration} object from two date or time input values.
 * <pre>
 * The definition of a calculator calculating the duration looks like:
 *
 * &lt;calculator class="de.obvetec.forms.calculator.DurationCalculator"&gt;
 *     &lt;calculator name="from" class="..." &gt;
 *         ...
 *     &lt;/calculator&gt;
 *     &lt;calculator name="to" class="..." param="failOnEmpty:false"&gt;
 *         ...
 *     &lt;/calculator&gt;
 * &lt;/calculator&gt;
 * </pre>
 */
public class DurationCalculator extends InputCalculator<Duration> {
    public static final String PARAM_FROM = "from";
    public static final String PARAM_TO = "to";


    @Override
    public Duration getValue(DataContext dataContext) {
        // Both inputs must be Date values or null; any other type fails the cast.
        Date fromDate = (Date) getCalculatorValue(PARAM_FROM, dataContext);
        Date toDate = (Date) getCalculatorValue(PARAM_TO, dataContext);
        // A missing date defaults to the current time from Calendar.getInstance(), so only one of
        // the two may be absent. With both absent the result is null.
        Calendar fromCal = Calendar.getInstance();
        if (fromDate != null) {
            fromCal.setTime(fromDate);
        } else if (toDate == null) {
            return null;
        }
        Calendar toCal = Calendar.getInstance();
        if (toDate != null) {
            toCal.setTime(toDate);
        }
        return Duration.calculateDuration(fromCal, toCal);
    }
}
