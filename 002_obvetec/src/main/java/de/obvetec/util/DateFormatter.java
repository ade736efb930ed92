package de.obvetec.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static date and time formatting and strict parsing; styles are the java.text.DateFormat
 * constants (FULL 0, LONG 1, MEDIUM 2, SHORT 3).
 */
public final class DateFormatter {

	private DateFormatter() {
	}

	/**
	 * Formats date and time in the given style.
	 */
	public static String format(int style, Locale locale, Date date) {
		return DateFormat.getDateTimeInstance(style, style, locale).format(date);
	}

	/**
	 * Formats with a SimpleDateFormat pattern.
	 */
	public static String format(String pattern, Locale locale, Date date) {
		return new SimpleDateFormat(pattern, locale).format(date);
	}

	/**
	 * Formats the date part of a Date (or a Number of milliseconds); null gives null.
	 */
	public static String formatDate(int style, Locale locale, Object date) {
		return date == null ? null : DateFormat.getDateInstance(style, locale).format(date);
	}

	/**
	 * Formats the time part of a Date (or a Number of milliseconds); null gives null.
	 */
	public static String formatTime(int style, Locale locale, Object date) {
		return date == null ? null : DateFormat.getTimeInstance(style, locale).format(date);
	}

	/**
	 * Parses date and time in the given style.
	 */
	public static Date parse(int style, Locale locale, String text) throws ParseException {
		return parse(DateFormat.getDateTimeInstance(style, style, locale), text);
	}

	/**
	 * Parses date and time in the given style of the default locale.
	 */
	public static Date parse(int style, String text) throws ParseException {
		return parse(style, Locale.getDefault(), text);
	}

	/**
	 * Parses with a SimpleDateFormat pattern, e.g. "d.M." reads "24.12." as 24 December 1970.
	 */
	public static Date parse(String pattern, String text) throws ParseException {
		return parse(new SimpleDateFormat(pattern), text);
	}

	/**
	 * Tries the date formats from the given style down to SHORT, e.g. LONG, MEDIUM, SHORT.
	 *
	 * @throws ParseException of the last style if none fits
	 */
	public static Date parseDateFormats(int style, Locale locale, String text) throws ParseException {
		for (int s = style; ; s++) {
			try {
				return parse(DateFormat.getDateInstance(s, locale), text);
			} catch (ParseException e) {
				if (s >= DateFormat.SHORT) throw e;
			}
		}
	}

	/**
	 * Tries the time formats from the given style down to SHORT.
	 *
	 * @throws ParseException of the last style if none fits
	 */
	public static Date parseTimeFormats(int style, Locale locale, String text) throws ParseException {
		for (int s = style; ; s++) {
			try {
				return parse(DateFormat.getTimeInstance(s, locale), text);
			} catch (ParseException e) {
				if (s >= DateFormat.SHORT) throw e;
			}
		}
	}

	/**
	 * Strict parse of the trimmed text: invalid dates such as 31.02. are rejected.
	 */
	private static Date parse(DateFormat format, String text) throws ParseException {
		format.setLenient(false);
		return format.parse(text.trim());
	}
}
