package de.obvetec.parse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into normal text and text enclosed by registered opener and closer characters, such as
 * <code>{name}</code>. Enclosures of the same kind may nest; the enclosed text then keeps the inner ones.
 */
public class EnclosedTextScanner {

	/**
	 * A kind of enclosure: opener, closer and a type id chosen by the user of the scanner.
	 */
	public static class Enclosure {

		final char opener;

		final char closer;

		final String typeId;

		Enclosure(char opener, char closer, String typeId) {
			this.opener = opener;
			this.closer = closer;
			this.typeId = typeId;
		}
	}

	/** the registered enclosures */
	private final List<Enclosure> enclosures = new ArrayList<Enclosure>();

	/**
	 * @param opener the opening character
	 * @param closer the closing character
	 * @param typeId the id passed on with the enclosed texts
	 */
	public void addEnclosure(char opener, char closer, String typeId) {
		enclosures.add(new Enclosure(opener, closer, typeId));
	}

	/**
	 * Passes the parts of a text to the processor's hooks in order. An opener without a closer is reported by
	 * processOpenerOnly and the text after it is scanned on. A null text has no parts.
	 *
	 * @throws ParseException for a closer without an opener
	 */
	void scan(String text, EnclosedTextProcessor processor) throws ParseException {
		if (text == null)
			return;
		int normalStart = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			Enclosure enclosure = find(c, true);
			if (enclosure != null) {
				if (normalStart < i)
					processor.processNormalText(text.substring(normalStart, i));
				int end = findCloser(text, i, enclosure);
				if (end < 0) {
					processor.processOpenerOnly(enclosure);
					i++;
				} else {
					processor.processEnclosedText(text.substring(i + 1, end), enclosure);
					i = end + 1;
				}
				normalStart = i;
			} else if (find(c, false) != null) {
				throw new ParseException("'" + c + "' without opening character", i);
			} else {
				i++;
			}
		}
		if (normalStart < text.length())
			processor.processNormalText(text.substring(normalStart));
	}

	private Enclosure find(char c, boolean opener) {
		for (Enclosure enclosure : enclosures) {
			if ((opener ? enclosure.opener : enclosure.closer) == c)
				return enclosure;
		}
		return null;
	}

	/** @return the index of the closer matching the opener at <code>start</code>, -1 if there is none */
	private static int findCloser(String text, int start, Enclosure enclosure) {
		int depth = 0;
		for (int i = start + 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == enclosure.closer) {
				if (depth == 0)
					return i;
				depth--;
			} else if (c == enclosure.opener) {
				depth++;
			}
		}
		return -1;
	}
}
