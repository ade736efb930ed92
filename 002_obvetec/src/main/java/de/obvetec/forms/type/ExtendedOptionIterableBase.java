package de.obvetec.forms.type;

import de.obvetec.util.SeekableIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Basisklasse für die erweiterte Optionslisten
 *
 */
public abstract class ExtendedOptionIterableBase<D> implements ExtendedOptionIterable<ExtendedOption>, SeekableIterable<ExtendedOption> {

	/**
	 * Liste von Daten-Elementen, die nach der Konstruktion
	 * entkoppelt von äußere Datenveränderungen sind.
	 */
	private final List<D> entries;

	/**
	 * The entries are copied, so later changes to the caller's list are not seen here, and sort
	 * reorders only the copy.
	 */
	protected ExtendedOptionIterableBase( List<D> entries ) {
		this.entries = new ArrayList<D>( entries );
	}

	protected final void sort( Comparator<D> comparator, boolean ascending ) {
		if( !ascending ) {
			// Descending order reverses the comparator, not the list. For example, ascending false
			// turns 1, 2, 3 into 3, 2, 1.
			comparator = Collections.reverseOrder( comparator );
		}
		Collections.sort( entries, comparator );
	}

	/**
	 * Anzahl Elemente
	 *
	 * @return Anzahl
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Iterator beginnend bei einer bestimmten Position
	 *
	 * @param startIndex	Start-Index (0-basiert)
	 */
	public final ExtendedOptionIterator iterator( int startIndex ) {
		return new ExtendedOptionIterator( startIndex );
	}

	/**
	 * Iterator für <i>Extended Option</i> Elementen
	 */
	public final ExtendedOptionIterator iterator() {
		return new ExtendedOptionIterator();
	}

	/**
	 * Erzeuge <i>Value</i> Wert <i>innerhalb</i> der ExtendedOption.
	 *
	 * @param element	Datum, besaßt in dieser Collection
	 * @return alternative interne Zwischendarstellung
	 */
	protected abstract String getOptionValue(D element);

	/**
	 * Erzeuge Anzeigelabel für die ExtendedOption.
	 *
	 * @param element	innerhalb dieser Collection bearbeitetes Datum
	 * @return Standardanzeigelabel
	 */
	protected abstract String getOptionDefaultLabel(D element);

	/**
	 * Ermittelt den Feldwert, welches unter einem bestimmten Namen
	 * innerhalb des Datums gebunden bzw. verfügbar ist. Das Ergebnis
	 * muss nicht nur von <tt>fieldName</tt>, sondern auch von <tt>locale</tt>
	 * abhängig sein, da auch lokalisierte Labels für unterschiedliche Locales
	 * möglich sein sollen.
	 * <p>
	 * Der Rückgabetyp ist von den Konventionen anderer TypeFactory-Implementierungen
	 * in Bezug auf unterschiedliche Label-Arten entlehnt und sollte vergleichsweise
	 * hinsichtlich <tt>instanceof String</tt> und <tt>instanceof Message</tt>
	 * geprüft ausgewertet werden.
	 *
	 *
	 * @param element	innerhalb dieser Collection bearbeitetes Datum
	 * @param fieldName Name des Feldes (Label, Value etc., jedoch keine Designatoren im Stil "@fieldName", wie sie in Feldtypdefinitionen auftreten)
	 * @param locale	Locale für sprachabhängige Labels
	 * @return	Korrespondierender Feldwert (i.a. String, ggf. Message)
	 */
	protected abstract Object getFieldValue(D element, String fieldName, Locale locale);


	/**
	 * Builds a new option object for each element on every pass, so two passes yield distinct
	 * objects for the same entry.
	 */
	private final class ExtendedOptionIterator implements Iterator<ExtendedOption> {

		private int index = 0;

		public ExtendedOptionIterator() {
		}

		public ExtendedOptionIterator( int startIndex ) {
			super();
			this.index = startIndex;
		}

		public final boolean hasNext() {
			// Reads the current entry count, so a start index at or beyond size yields nothing.
			return index < entries.size();
		}

		public final ExtendedOptionBase next() {
			final D element = entries.get( index++ );
			// Value and default label come from the subclass hooks. The element is attached so
			// that field values can be read from it later.
			final String value = getOptionValue( element );
			final String defaultLabel = getOptionDefaultLabel( element );
			final ExtendedOptionBase option =
				new ExtendedOptionBase( value, defaultLabel );
			option.setDataElement( element );
			return option;
		}

		public void remove() {
		}
	}

	/**
	 * ExtendedOption-Erweiterung, welches seine Labeln auf
	 * diejenige generischen Datenelemente stützt, die, als
	 * Parameter konstruktor-gebunden, diese Option enthält.
	 */
	protected final class ExtendedOptionBase extends ExtendedOption {

		protected D dataElement;

		/**
		 * Only the iterator creates these options.
		 */
		private ExtendedOptionBase( String value, String defaultLabel ) {
			super( value, defaultLabel );
		}

		private void setDataElement( D element ) {
			this.dataElement = element;
		}

		@Override
		public final List<String> getAdditionalFieldNames() {
			// Field names and labels come from the enclosing collection, so they are identical for
			// every option of that collection.
			return ExtendedOptionIterableBase.this.getAdditionalFieldNames();
		}

		@Override
		public final String getFieldLabel( String fieldName, Locale locale ) {
			return ExtendedOptionIterableBase.this.getFieldLabel( fieldName, locale );
		}

		@Override
		public String getFieldLabelAbbr( String fieldName, Locale locale ) {
			return ExtendedOptionIterableBase.this.getFieldLabelAbbr( fieldName,
				locale );
		}

		@Override
		public Object getFieldValue( String fieldName, Locale locale ) {
			// The only lookup that depends on the element, which is the entry this option was
			// built from.
			return ExtendedOptionIterableBase.this.getFieldValue( dataElement,
				fieldName, locale );
		}
	}

}
