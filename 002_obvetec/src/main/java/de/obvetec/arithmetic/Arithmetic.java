package de.obvetec.arithmetic;

/**
 * Evaluates arithmetic expressions over decimal numbers: + - * / % (remainder), ^ (power), parentheses, unary signs,
 * the constants pi and e and the functions abs, sqrt, round, floor, ceil, exp, ln, log (base 10), sin, cos, tan.
 * Example: "2 * (3 + 4.5) ^ 2" gives 112.5.
 */
public class Arithmetic {

	/** the expression being evaluated */
	private String text;

	/** the position of the next character */
	private int pos;

	/**
	 * @param expression the expression
	 * @return its value
	 * @throws IllegalArgumentException if the expression has a syntax error
	 * @throws ArithmeticException if the result is not a finite number, e.g. after a division by 0
	 */
	public double evaluate(String expression) {
		text = expression;
		pos = 0;
		double result = parseSum();
		skipBlanks();
		if (pos < text.length())
			throw error("unexpected '" + text.charAt(pos) + "'");
		if (Double.isNaN(result) || Double.isInfinite(result))
			throw new ArithmeticException("no finite result for " + expression);
		return result;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at position " + pos + " in '" + text + "'");
	}

	private void skipBlanks() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	/** reads the character if it comes next (after blanks) */
	private boolean accept(char c) {
		skipBlanks();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private double parseSum() {
		double value = parseProduct();
		while (true) {
			if (accept('+'))
				value += parseProduct();
			else if (accept('-'))
				value -= parseProduct();
			else
				return value;
		}
	}

	private double parseProduct() {
		double value = parseSigned();
		while (true) {
			if (accept('*'))
				value *= parseSigned();
			else if (accept('/'))
				value /= parseSigned();
			else if (accept('%'))
				value %= parseSigned();
			else
				return value;
		}
	}

	/** a unary sign binds weaker than the power: -2^2 = -4 */
	private double parseSigned() {
		if (accept('-'))
			return -parseSigned();
		if (accept('+'))
			return parseSigned();
		return parsePower();
	}

	/** the power is right associative: 2^3^2 = 2^9 */
	private double parsePower() {
		double base = parseAtom();
		if (accept('^'))
			return Math.pow(base, parseSigned());
		return base;
	}

	private double parseAtom() {
		skipBlanks();
		if (accept('(')) {
			double value = parseSum();
			if (!accept(')'))
				throw error("')' expected");
			return value;
		}
		int start = pos;
		if (pos < text.length() && Character.isLetter(text.charAt(pos))) {
			while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)))
				pos++;
			String name = text.substring(start, pos).toLowerCase();
			if (name.equals("pi"))
				return Math.PI;
			if (name.equals("e"))
				return Math.E;
			if (!accept('('))
				throw error("unknown name '" + name + "'");
			double arg = parseSum();
			if (!accept(')'))
				throw error("')' expected");
			return function(name, arg);
		}
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
			pos++;
		// exponent, e.g. 1.5e-3
		if (pos > start && pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int mark = pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
				pos++;
			if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					pos++;
			} else {
				pos = mark;
			}
		}
		if (pos == start)
			throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end");
		try {
			return Double.parseDouble(text.substring(start, pos));
		} catch (NumberFormatException e) {
			throw error("invalid number '" + text.substring(start, pos) + "'");
		}
	}

	private double function(String name, double arg) {
		if (name.equals("abs")) return Math.abs(arg);
		if (name.equals("sqrt")) return Math.sqrt(arg);
		if (name.equals("round")) return Math.round(arg);
		if (name.equals("floor")) return Math.floor(arg);
		if (name.equals("ceil")) return Math.ceil(arg);
		if (name.equals("exp")) return Math.exp(arg);
		if (name.equals("ln")) return Math.log(arg);
		if (name.equals("log")) return Math.log10(arg);
		if (name.equals("sin")) return Math.sin(arg);
		if (name.equals("cos")) return Math.cos(arg);
		if (name.equals("tan")) return Math.tan(arg);
		throw error("unknown function '" + name + "'");
	}
}
