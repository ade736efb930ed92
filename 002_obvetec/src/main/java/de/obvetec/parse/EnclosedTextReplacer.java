package de.obvetec.parse;

import java.text.ParseException;

/**
 * Replaces enclosed parts of a text, e.g. <code>{name}</code>, by the result of
 * {@link #replaceEnclosedText(String, String)}; all other text is kept.
 */
public abstract class EnclosedTextReplacer extends EnclosedTextProcessor {

	/** collects the result of {@link #replace()} */
	private StringBuilder result;

	/**
	 * @param text the text to replace in
	 */
	protected EnclosedTextReplacer(String text) {
		super(text);
	}

	/**
	 * @return the text with all enclosed parts replaced
	 * @throws ParseException if a closer has no opener
	 */
	public synchronized String replace() throws ParseException {
		result = new StringBuilder();
		process();
		return result.toString();
	}

	/**
	 * @param text the enclosed text without opener and closer
	 * @param enclosureTypeId the type id of the enclosure
	 * @return the replacement, or null to keep the enclosed part unchanged
	 */
	protected abstract String replaceEnclosedText(String text, String enclosureTypeId);

	@Override
	protected final void processNormalText(String text) {
		result.append(text);
	}

	@Override
	protected final void processEnclosedText(String text, EnclosedTextScanner.Enclosure enclosure) {
		String replacement = replaceEnclosedText(text, enclosure.typeId);
		if (replacement == null)
			result.append(enclosure.opener).append(text).append(enclosure.closer);
		else
			result.append(replacement);
	}

	@Override
	protected final void processOpenerOnly(EnclosedTextScanner.Enclosure enclosure) {
		result.append(enclosure.opener);
	}
}
