package de.obvetec.parse;

import java.text.ParseException;

/**
 * Base class for handling a text split by an {@link EnclosedTextScanner}: {@link #process()} passes each part to
 * the hooks in order.
 */
public abstract class EnclosedTextProcessor {

	/** the text to process */
	private final String text;

	/** splits the text; the enclosures are registered by the user */
	private final EnclosedTextScanner scanner = new EnclosedTextScanner();

	/**
	 * @param text the text to process
	 */
	protected EnclosedTextProcessor(String text) {
		this.text = text;
	}

	public EnclosedTextScanner getScanner() {
		return scanner;
	}

	public String getText() {
		return text;
	}

	/**
	 * Scans the text and calls the hooks for its parts.
	 *
	 * @throws ParseException if a closer has no opener
	 */
	public void process() throws ParseException {
		scanner.scan(text, this);
	}

	/** called for text outside of enclosures */
	protected abstract void processNormalText(String text);

	/** called for the text between an opener and its closer (both left out) */
	protected abstract void processEnclosedText(String text, EnclosedTextScanner.Enclosure enclosure);

	/** called for an opener that has no closer */
	protected abstract void processOpenerOnly(EnclosedTextScanner.Enclosure enclosure);
}
