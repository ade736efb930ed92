package de.obvetec.forms.type;

import de.obvetec.i18n.Message;

import java.util.List;
import java.util.Locale;

/**
 * Erweiterter Unterstützung für Option Listen
 *
 */
public abstract class ExtendedOption extends Option {

	/**
	 * An option that carries extra named fields besides value and label. Subclasses supply the
	 * names, and the labels and values per locale.
	 */
	public ExtendedOption( String value, String defaultLabel ) {
		super( value, defaultLabel );
	}


	public ExtendedOption( String value ) {
		super( value );
	}


	public ExtendedOption( String value, Message label ) {
		super( value, label );
	}

	/**
	 * Zugriff auf die zusätzliche Feld-Labels bekommen
	 *
	 * @return Field Labels
	 */
	public abstract List<String> getAdditionalFieldNames();

	/**
	 * Giebt der Field's Label nach seinem Name zurück
	 * in der angeforderte Sprache zurück
	 *
	 * @param fieldName Name des Feldes
	 * @param locale	Sprache
	 * @return Field label
	 */
	public abstract String getFieldLabel( String fieldName, Locale locale );

	/**
	 * Giebt der Field's abgekürzte Label nach seinem Name zurück
	 * in der angeforderte Sprache zurück
	 *
	 * @param fieldName Name des Feldes
	 * @param locale	Sprache
	 * @return Field label
	 */
	public String getFieldLabelAbbr( String fieldName, Locale locale ) {
		// By default there is no abbreviated label. ExtendedOptionArrayList passes this null on
		// unchanged.
		return null;
	}


	/**
	 * Giebt der Field's value nach seinem Name zurück
	 * in der angeforderte Sprache zurück
	 *
	 * @param fieldName Name des Feldes
	 * @param locale	Sprache
	 * @return Field value
	 */
	public abstract Object getFieldValue( String fieldName, Locale locale );


}
