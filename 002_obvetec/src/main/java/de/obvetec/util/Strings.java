package de.obvetec.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * Null-tolerant static string helpers: tests, joining, prefixes, replacing and splitting.
 */
public final class Strings {

	/**
	 * Turns one part of a split string into a value.
	 */
	public interface StringParser<T> {
		T parseString(String value);
	}

	/** Trims each part. */
	public static final StringParser<String> TRIM_PARSER = new StringParser<String>() {
		public String parseString(String value) {
			return value.trim();
		}
	};

	/** Trims and lower-cases each part. */
	public static final StringParser<String> LOWERCASE_TRIM_PARSER = new StringParser<String>() {
		public String parseString(String value) {
			return value.trim().toLowerCase();
		}
	};

	private Strings() {
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @return true for null, "" or whitespace only
	 */
	public static boolean isWhite(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	public static String nullIfEmpty(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String nullIfWhite(String s) {
		return isWhite(s) ? null : s;
	}

	/**
	 * @return null for null, otherwise o.toString()
	 */
	public static String toString(Object o) {
		return o == null ? null : o.toString();
	}

	public static String toString(Object o, String defaultIfNull) {
		return o == null ? defaultIfNull : o.toString();
	}

	/**
	 * Joins the parts with the separator; null parts are written as "". A null array gives null.
	 */
	public static String toString(char separator, String[] parts) {
		if (parts == null) return null;
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) result.append(separator);
			result.append(emptyIfNull(parts[i]));
		}
		return result.toString();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Like equals, but null and "" count as equal.
	 */
	public static boolean equalsIgnoreEmpty(String a, String b) {
		return emptyIfNull(a).equals(emptyIfNull(b));
	}

	/**
	 * @return true if s equals one of the candidates; a null candidate matches a null s
	 */
	public static boolean equalsAnyOf(String s, String... candidates) {
		for (String candidate : candidates) {
			if (equals(s, candidate)) return true;
		}
		return false;
	}

	/**
	 * Null sorts before any text. Without a collator the natural order is used.
	 */
	public static int compare(String a, String b, Collator collator) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		return collator == null ? a.compareTo(b) : collator.compare(a, b);
	}

	/**
	 * @return c repeated count times, "" for a count of 0 or below
	 */
	public static String newString(char c, int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Replaces every literal occurrence of search; a null replacement counts as "".
	 */
	public static String replace(String s, String search, String replacement) {
		if (s == null || isEmpty(search)) return s;
		return s.replace(search, emptyIfNull(replacement));
	}

	/**
	 * Adds the prefix unless s already starts with it. Null stays null.
	 */
	public static String assurePrefix(String prefix, String s) {
		if (s == null || s.startsWith(prefix)) return s;
		return prefix + s;
	}

	public static String assurePrefixAndSuffix(String prefix, String s, String suffix) {
		s = assurePrefix(prefix, s);
		if (s == null || s.endsWith(suffix)) return s;
		return s + suffix;
	}

	/**
	 * Removes the prefix if s starts with it. Null stays null.
	 */
	public static String removePrefix(String prefix, String s) {
		if (s == null || !s.startsWith(prefix)) return s;
		return s.substring(prefix.length());
	}

	/**
	 * Splits at every delimiter; null or "" give an empty list. The list is mutable.
	 */
	public static List<String> split(String s, char delim) {
		List<String> result = new ArrayList<String>();
		if (isEmpty(s)) return result;
		int start = 0;
		for (int pos = s.indexOf(delim); pos >= 0; pos = s.indexOf(delim, start)) {
			result.add(s.substring(start, pos));
			start = pos + 1;
		}
		result.add(s.substring(start));
		return result;
	}

	/**
	 * Splits at every delimiter not preceded by the escape character and removes the escapes, so
	 * "a\,b,c" gives "a,b" and "c".
	 */
	public static List<String> split(String s, char delim, char escape) {
		List<String> result = new ArrayList<String>();
		if (isEmpty(s)) return result;
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == escape && i + 1 < s.length()) {
				part.append(s.charAt(++i));
			} else if (c == delim) {
				result.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		result.add(part.toString());
		return result;
	}

	/**
	 * Splits like split(s, delim) and passes each part through the parser.
	 */
	public static <T> List<T> split(String s, char delim, StringParser<T> parser) {
		List<T> result = new ArrayList<T>();
		for (String part : split(s, delim)) {
			result.add(parser.parseString(part));
		}
		return result;
	}

	public static String[] splitToArray(String s, char delim) {
		List<String> parts = split(s, delim);
		return parts.toArray(new String[parts.size()]);
	}

	public static String[] splitToArray(String s, char delim, char escape) {
		List<String> parts = split(s, delim, escape);
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Splits at each occurrence of any of the delimiters (the first one listed wins at a position).
	 * Null or "" give an empty array.
	 */
	public static String[] splitToArray(String s, String[] delims) {
		List<String> result = new ArrayList<String>();
		if (isEmpty(s)) return new String[0];
		int start = 0;
		int pos = 0;
		while (pos < s.length()) {
			String found = null;
			for (String delim : delims) {
				if (s.startsWith(delim, pos)) {
					found = delim;
					break;
				}
			}
			if (found == null) {
				pos++;
			} else {
				result.add(s.substring(start, pos));
				pos += found.length();
				start = pos;
			}
		}
		result.add(s.substring(start));
		return result.toArray(new String[result.size()]);
	}

	/**
	 * @return always two elements: the text before the first delimiter and the text after it, which
	 *         is null if there is no delimiter. A null s gives {null, null}.
	 */
	public static String[] splitAtFirst(String s, char delim) {
		int pos = s == null ? -1 : s.indexOf(delim);
		if (pos < 0) return new String[] { s, null };
		return new String[] { s.substring(0, pos), s.substring(pos + 1) };
	}

	/**
	 * @return the trimmed part with the given index, or null if s is null or has no such part
	 */
	public static String splitAndGetPart(String s, char delim, int index) {
		List<String> parts = split(s, delim);
		return index < parts.size() ? parts.get(index).trim() : null;
	}
}
