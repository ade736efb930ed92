package de.obvetec.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Static helpers for parsing, comparing and calculating with Numbers of mixed types.
 * Arithmetic gives a BigDecimal if an operand is a BigDecimal or BigInteger, a Long if both
 * operands are integral (Byte, Short, Integer, Long), and a Double otherwise.
 */
public final class Numbers {

	private Numbers() {
	}

	/**
	 * @return the parsed value, or defaultValue for null, blank or unparsable text
	 */
	public static int parseInt(String s, int defaultValue) {
		return parseInteger(s, Integer.valueOf(defaultValue)).intValue();
	}

	public static Integer parseInteger(String s, Integer defaultValue) {
		try {
			return Strings.isWhite(s) ? defaultValue : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double parseDouble(String s, double defaultValue) {
		try {
			return Strings.isWhite(s) ? defaultValue : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return defaultValue for null or blank text, otherwise a Long or, for decimal text, a Double
	 * @throws NumberFormatException for text that is no number
	 */
	public static Number parseNumber(String s, Number defaultValue) {
		if (Strings.isWhite(s)) return defaultValue;
		s = s.trim();
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			return Double.valueOf(s);
		}
	}

	/**
	 * Like parseNumber, but an integral value that fits into an Integer is returned as Integer.
	 */
	public static Number parseSmallestNumber(String s, Number defaultValue) {
		Number result = parseNumber(s, defaultValue);
		if (result instanceof Long && result.longValue() == result.intValue()) {
			return Integer.valueOf(result.intValue());
		}
		return result;
	}

	/**
	 * @return defaultValue for null or blank text, the int value of a Number, otherwise the parsed
	 *         string form
	 * @throws NumberFormatException if the string form does not parse
	 */
	public static int toInt(Object o, int defaultValue) {
		if (o instanceof Number) return ((Number) o).intValue();
		if (o == null || Strings.isWhite(o.toString())) return defaultValue;
		return Integer.parseInt(o.toString().trim());
	}

	/**
	 * Narrows any Number to an Integer; null stays null.
	 */
	public static Integer integerValue(Number n) {
		if (n == null || n instanceof Integer) return (Integer) n;
		return Integer.valueOf(n.intValue());
	}

	public static Number add(Number a, Number b) {
		if (isBig(a, b)) return toBigDecimal(a).add(toBigDecimal(b));
		if (isIntegral(a) && isIntegral(b)) return Long.valueOf(a.longValue() + b.longValue());
		return Double.valueOf(a.doubleValue() + b.doubleValue());
	}

	/**
	 * @return a - b
	 */
	public static Number substract(Number a, Number b) {
		if (isBig(a, b)) return toBigDecimal(a).subtract(toBigDecimal(b));
		if (isIntegral(a) && isIntegral(b)) return Long.valueOf(a.longValue() - b.longValue());
		return Double.valueOf(a.doubleValue() - b.doubleValue());
	}

	public static Number multiply(Number a, Number b) {
		if (isBig(a, b)) return toBigDecimal(a).multiply(toBigDecimal(b));
		if (isIntegral(a) && isIntegral(b)) return Long.valueOf(a.longValue() * b.longValue());
		return Double.valueOf(a.doubleValue() * b.doubleValue());
	}

	/**
	 * Integral operands give a Long only if the division has no remainder, otherwise a Double.
	 */
	public static Number divide(Number a, Number b) {
		if (isBig(a, b)) return toBigDecimal(a).divide(toBigDecimal(b), MathContext.DECIMAL64);
		if (isIntegral(a) && isIntegral(b) && b.longValue() != 0 && a.longValue() % b.longValue() == 0) {
			return Long.valueOf(a.longValue() / b.longValue());
		}
		return Double.valueOf(a.doubleValue() / b.doubleValue());
	}

	/**
	 * @return the integral quotient and the remainder; both are Long for integral operands,
	 *         otherwise Double (computed on the decimal values, so 0.3 and 0.1 give remainder 0)
	 */
	public static Number[] divideAndRemainder(Number a, Number b) {
		if (isIntegral(a) && isIntegral(b)) {
			return new Number[] { Long.valueOf(a.longValue() / b.longValue()), Long.valueOf(a.longValue() % b.longValue()) };
		}
		BigDecimal[] result = toBigDecimal(a).divideAndRemainder(toBigDecimal(b));
		return new Number[] { Double.valueOf(result[0].doubleValue()), Double.valueOf(result[1].doubleValue()) };
	}

	public static int compare(Number a, Number b) {
		if (isIntegral(a) && isIntegral(b)) return a.longValue() < b.longValue() ? -1 : (a.longValue() == b.longValue() ? 0 : 1);
		if (isBig(a, b)) return toBigDecimal(a).compareTo(toBigDecimal(b));
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	/**
	 * Value equality across types, so Integer 1 equals Long 1. Two nulls are equal.
	 */
	public static boolean equals(Number a, Number b) {
		if (a == null || b == null) return a == b;
		return compare(a, b) == 0;
	}

	public static boolean isZero(Number n) {
		if (n == null) return false;
		if (isBig(n, n)) return toBigDecimal(n).signum() == 0;
		return isIntegral(n) ? n.longValue() == 0 : n.doubleValue() == 0;
	}

	/**
	 * Rounds half up to the given number of decimal places. A BigDecimal stays a BigDecimal,
	 * integral values give a Long, others a Double; null, NaN and infinite values are returned
	 * unchanged.
	 */
	public static Number round(Number value, int digits) {
		if (value == null) return null;
		if (value instanceof BigDecimal) return ((BigDecimal) value).setScale(digits, RoundingMode.HALF_UP);
		if (isIntegral(value)) return Long.valueOf(BigDecimal.valueOf(value.longValue()).setScale(digits, RoundingMode.HALF_UP).longValue());
		double d = value.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d)) return value;
		return Double.valueOf(toBigDecimal(value).setScale(digits, RoundingMode.HALF_UP).doubleValue());
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static boolean isBig(Number a, Number b) {
		return a instanceof BigDecimal || a instanceof BigInteger || b instanceof BigDecimal || b instanceof BigInteger;
	}

	private static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) return (BigDecimal) n;
		if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
		if (isIntegral(n)) return BigDecimal.valueOf(n.longValue());
		return BigDecimal.valueOf(n.doubleValue());
	}
}
