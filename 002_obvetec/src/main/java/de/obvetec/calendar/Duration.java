package de.obvetec.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * A mutable time span of independent calendar fields (years down to milliseconds), each of which may be negative.
 * Adding it to a date adds each field with {@link Calendar#add(int, int)}.
 */
public class Duration implements Cloneable {

	/** the calendar fields in the order of {@link #values} */
	static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

	/** indexes into {@link #values} */
	static final int YEARS = 0, MONTHS = 1, WEEKS = 2, DAYS = 3, HOURS = 4, MINUTES = 5, SECONDS = 6, MILLISECONDS = 7;

	/** years, months, weeks, days, hours, minutes, seconds, milliseconds */
	final int[] values = new int[FIELDS.length];

	/**
	 * Creates an empty duration.
	 */
	public Duration() {
	}

	/**
	 * Creates a copy.
	 *
	 * @param other the duration to copy
	 */
	public Duration(Duration other) {
		System.arraycopy(other.values, 0, values, 0, values.length);
	}

	@Override
	public Duration clone() {
		return new Duration(this);
	}

	/**
	 * Calculates the duration from one point in time to another: whole years, months and days as counted by the
	 * calendar, the rest as hours, minutes, seconds and milliseconds. If <code>to</code> lies before
	 * <code>from</code> all fields are negative.
	 *
	 * @param from the start
	 * @param to the end
	 * @return the duration that added to <code>from</code> gives <code>to</code>
	 */
	public static Duration calculateDuration(Calendar from, Calendar to) {
		if (to.before(from))
			return calculateDuration(to, from).createInverseDuration();
		Duration duration = new Duration();
		Calendar current = (Calendar) from.clone();
		for (int i = YEARS; i <= DAYS; i++) {
			if (i == WEEKS)
				continue;
			int count = 0;
			while (true) {
				Calendar next = (Calendar) current.clone();
				next.add(FIELDS[i], count + 1);
				if (next.after(to))
					break;
				count++;
			}
			current.add(FIELDS[i], count);
			duration.values[i] = count;
		}
		long rest = to.getTimeInMillis() - current.getTimeInMillis();
		duration.values[MILLISECONDS] = (int) (rest % 1000);
		rest /= 1000;
		duration.values[SECONDS] = (int) (rest % 60);
		rest /= 60;
		duration.values[MINUTES] = (int) (rest % 60);
		duration.values[HOURS] = (int) (rest / 60);
		return duration;
	}

	/**
	 * @return true if all fields are 0
	 */
	public boolean isEmpty() {
		for (int value : values) {
			if (value != 0)
				return false;
		}
		return true;
	}

	/**
	 * @return a new duration with all fields negated
	 */
	public Duration createInverseDuration() {
		Duration inverse = new Duration();
		for (int i = 0; i < values.length; i++)
			inverse.values[i] = -values[i];
		return inverse;
	}

	/**
	 * @param date the start, null for now
	 * @return the start moved by this duration
	 */
	public Date addToDate(Date date) {
		Calendar cal = Calendar.getInstance();
		if (date != null)
			cal.setTime(date);
		return addToDate(cal).getTime();
	}

	/**
	 * @param cal the start, null for now; not changed
	 * @return a new calendar holding the start moved by this duration
	 */
	public Calendar addToDate(Calendar cal) {
		Calendar result = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0)
				result.add(FIELDS[i], values[i]);
		}
		return result;
	}

	/**
	 * Adds this duration to a date and, with a business calendar, moves a result outside of business days
	 * forward to the start of the next business day.
	 *
	 * @param date the start, null for now
	 * @param bc the business calendar, may be null
	 * @return the moved date
	 */
	public Date addToDate(Date date, BusinessCalendar bc) {
		Date result = addToDate(date);
		return bc == null ? result : bc.nextBusinessDay(result);
	}

	public int getYears() {
		return values[YEARS];
	}

	public void setYears(int years) {
		values[YEARS] = years;
	}

	public int getMonths() {
		return values[MONTHS];
	}

	public void setMonths(int months) {
		values[MONTHS] = months;
	}

	public int getWeeks() {
		return values[WEEKS];
	}

	public void setWeeks(int weeks) {
		values[WEEKS] = weeks;
	}

	public int getDays() {
		return values[DAYS];
	}

	public void setDays(int days) {
		values[DAYS] = days;
	}

	public int getHours() {
		return values[HOURS];
	}

	public void setHours(int hours) {
		values[HOURS] = hours;
	}

	public int getMinutes() {
		return values[MINUTES];
	}

	public void setMinutes(int minutes) {
		values[MINUTES] = minutes;
	}

	public int getSeconds() {
		return values[SECONDS];
	}

	public void setSeconds(int seconds) {
		values[SECONDS] = seconds;
	}

	public int getMilliseconds() {
		return values[MILLISECONDS];
	}

	public void setMilliseconds(int milliseconds) {
		values[MILLISECONDS] = milliseconds;
	}

	/**
	 * @return the text of {@link DurationParser#format(Duration)}, e.g. "1d 2H"
	 */
	@Override
	public String toString() {
		return DurationParser.format(this);
	}
}
