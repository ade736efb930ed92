package de.obvetec.forms.type;

import java.util.List;
import java.util.Locale;

/**
 * An iterable of extended options that also answers field names and labels for the collection as a
 * whole.
 */
public interface ExtendedOptionIterable<E extends ExtendedOption> extends Iterable<E> {

	/**
	 * Zugriff auf die zusätzliche Feld-Labels des aktuellen Elements bekommen
	 *
	 * @return Field Labels
	 */
	public List<String> getAdditionalFieldNames();

	/**
	 * Giebt der Field's Label nach seinem Name zurück
	 * in der angeforderte Sprache zurück
	 *
	 * @param fieldName Name des Feldes
	 * @param locale	Sprache
	 * @return Field label
	 */
	public String getFieldLabel( String fieldName, Locale locale );

	/**
	 * Giebt das Field's abgekürzte Label nach seinem Name zurück
	 * in der angeforderte Sprache zurück
	 *
	 * @param fieldName Name des Feldes
	 * @param locale	Sprache
	 * @return Field label
	 */
	public String getFieldLabelAbbr( String fieldName, Locale locale );

}
