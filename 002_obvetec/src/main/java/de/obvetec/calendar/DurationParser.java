package de.obvetec.calendar;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes durations as a list of signed numbers with unit letters, e.g. "1y 2M -3d 4H 30m": y years,
 * M months, w weeks, d days, H hours, m minutes, s seconds, S milliseconds. Repeated units add up.
 */
public class DurationParser {

	/** the unit letters in the order of the duration fields */
	private static final String UNITS = "yMwdHmsS";

	/** one part: optional sign, digits, optional blanks, unit letter */
	private static final Pattern PART = Pattern.compile("\\s*([+-]?\\d+)\\s*([" + UNITS + "])\\s*");

	/**
	 * @param text the duration text
	 * @return the duration
	 * @throws ParseException if the text is null, blank or not a list of parts like "3d"
	 */
	public static Duration parse(String text) throws ParseException {
		if (text == null || text.trim().length() == 0)
			throw new ParseException("empty duration", 0);
		Duration duration = new Duration();
		Matcher m = PART.matcher(text);
		int pos = 0;
		while (pos < text.length()) {
			if (!m.find(pos) || m.start() != pos)
				throw new ParseException("invalid duration '" + text + "'", pos);
			int index = UNITS.indexOf(m.group(2).charAt(0));
			try {
				duration.values[index] += Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				throw new ParseException("number too large in duration '" + text + "'", m.start(1));
			}
			pos = m.end();
		}
		return duration;
	}

	/**
	 * @param duration the duration
	 * @return the non-zero fields separated by blanks, e.g. "1y 2M -3d"; "0d" for an empty duration
	 */
	public static String format(Duration duration) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < UNITS.length(); i++) {
			if (duration.values[i] != 0) {
				if (text.length() > 0)
					text.append(' ');
				text.append(duration.values[i]).append(UNITS.charAt(i));
			}
		}
		return text.length() == 0 ? "0d" : text.toString();
	}
}
