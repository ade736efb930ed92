package de.obvetec.forms.type;

import de.obvetec.util.SeekableIterable;
import de.obvetec.util.UniqueArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implementierung einer {@link ExtendedOption} Liste,
 * welche als Collection <code>E extends ExtendedOption</code> enthält.
 *
 */
public class ExtendedOptionArrayList<E extends ExtendedOption>
	extends ArrayList<E>
	implements ExtendedOptionIterable<E>, SeekableIterable<E> {

	/**
	 * Union of the field names of the added options. Names are only added here and leave only
	 * through clear, so removing or replacing an option keeps its names.
	 */
	private UniqueArrayList<String> additionalFields;

	/**
	 * Neue Liste erzeugen
	 *
	 */
	public ExtendedOptionArrayList() {
		this.additionalFields = new UniqueArrayList<String>();
	}

	/**
	 * Neue Liste entsprechender Kapazität erzeugen
	 *
	 * @param size	Anfängliche Kapazität
	 */
	public ExtendedOptionArrayList( int size ) {
		super( size );
		this.additionalFields = new UniqueArrayList<String>();
	}

	/**
	 * Konstruktor für eine Liste mit der Elementen aus einer
	 * Quell-Collection
	 *
	 * @param c	Quell-Collection, deren Elemente in die erzeugte Liste kopiert werden
	 */
	public ExtendedOptionArrayList( Collection<E> c ) {
		super( c );
		this.additionalFields = new UniqueArrayList<String>();
		// The copied elements contribute their field names, the same as with addAll.
		addAllFieldNames( c );
	}


	/**
	 * Zugriff auf die zusätzliche Feld-Labels bekommen.
	 * Diese Liste enthält die Vereinigungsmenge über alle
	 * Enthaltenen ExtendedOption-Elemente. Die eigentlichen Feld-
	 * Objekte sind über die ExtendedOption-Referenz (<code>E</code>)
	 * zugänglich.
	 *
	 * @return Field Labels
	 */
	public List<String> getAdditionalFieldNames() {
		return additionalFields;
	}


	/**
	 * Giebt der Field's Label nach seinem Name zurück
	 * in der angeforderte Sprache zurück. Dabei wird aus
	 * allen referenzierten Optionen -- deren Feldname enthalten ist --
	 * jeweils ein Label explizit angefordert; das erste <i>nicht-null</i>
	 * Label wird zurückgegeben. Ansonsten wird der <tt>fieldName</tt>
	 * selber als Label angesehen.
	 *
	 * @see ExtendedOption#getFieldLabel(String, Locale)
	 *
	 * @param fieldName Name des Feldes
	 * @param locale	Sprache
	 * @return Field label oder <tt>fieldName</tt>, falls es Feld nicht enthalten wird
	 */
	public String getFieldLabel( String fieldName, Locale locale ) {
		// Only names in the union are looked up. Any other name is returned as its own label
		// without asking the options.
		if( additionalFields.contains( fieldName ) ) {
			// Options are asked in list order and the first non-null label wins. For example, if
			// the first option returns null and the second "Price", the result is "Price".
			for( E option : this ) {
				String label = option.getFieldLabel( fieldName, locale );
				if( label != null )
					return label;
			}
		}
		return fieldName;
	}

	/**
	 * Giebt der Field's abgekürzte Label nach seinem Name zurück
	 * in der angeforderte Sprache zurück.
	 *
	 * @see #getFieldLabel(String, Locale)
	 * @see ExtendedOption#getFieldLabelAbbr(String, Locale)
	 *
	 * @param fieldName Name des Feldes
	 * @param locale	Sprache
	 * @return Field label oder <tt>fieldName</tt>, falls es Feld nicht enthalten wird
	 */
	public String getFieldLabelAbbr( String fieldName, Locale locale ) {
		if( additionalFields.contains( fieldName ) ) {
			for( E option : this ) {
				// The owning option is found by its full label, and then its abbreviation is
				// returned. That abbreviation may be null even though a full label exists.
				String label = option.getFieldLabel( fieldName, locale );
				if( label != null ) {
					return option.getFieldLabelAbbr( fieldName, locale );
				}
			}
		}
		return fieldName;
	}


	/**
	 * Fügt eine Option an die Liste hinten hinzu
	 * und fügt zusätzlich die Feld-Labeles der Option
	 * der Vereinigungsmenge der Labels an
	 *
	 * @param o	Die hinzugefügte Option
	 */
	@Override
	public boolean add( E o) {
		// Names are recorded before the element is stored.
		additionalFields.addAll( o.getAdditionalFieldNames() );
		return super.add( o);
	}


	/**
	 * Hinzufügt ein Element an einer bestimmten Position
	 * uns speichert die Feld-Labels des Elements zusätzlich
	 * ab.
	 *
	 * @param index Position
	 * @param element Die hinzugefügte Option
	 */
	@Override
	public void add( int index, E element) {
		additionalFields.addAll( element.getAdditionalFieldNames() );
		super.add( index, element);
	}


	/**
	 * Anhängen aller Elemente in der Liste aus der Quell-Collection
	 * Fügt Feld-Labeles aus allen hinzugefügten Optionen-Elementen
	 * hinzu.
	 *
	 * @param c	Quelle aller Elemente
	 * @return <tt>true</tt>, falls Liste verändert
	 */
	@Override
	public boolean addAll( Collection<? extends E> c ) {
		addAllFieldNames( c );
		return super.addAll( c );
	}


	/**
	 * Hinzufügen aller Elemente aus der Quell-Collection
	 * an die definierte Stelle in dieser Liste. Fügt
	 * außerdem alle Feld-Labels aus referenzierten ExtendedOption-
	 * Elementen hinzu.
	 *
	 * @param index	Position in der Zielliste
	 * @param c	Quell-Collection aller Elemente
	 * @return <tt>true</tt>, falls Liste verändert
	 */
	@Override
	public boolean addAll( int index, Collection<? extends E> c ) {
		addAllFieldNames( c );
		return super.addAll( index, c );
	}

	/**
	 * Jede ExtendedOption-Referenz hat eigene Feld-Information,
	 * welche hier saisiert werden.
	 *
	 * @param c	Quell-Collection aller Elemente
	 */
	private void addAllFieldNames( Collection<? extends ExtendedOption> c ) {
		// Another ExtendedOptionIterable already exposes its union, so that union is taken whole
		// instead of walking every element.
		if( c instanceof ExtendedOptionIterable<?> ) {
			additionalFields.addAll( ((ExtendedOptionIterable<?>)c).getAdditionalFieldNames() );
		} else {
			for( ExtendedOption extendedOption : c ) {
				additionalFields.addAll( extendedOption.getAdditionalFieldNames() );
			}
		}
	}


	/**
	 * Ersetzen eines Elemenets
	 *
	 * @param index	Stelle, an der ein Element ersetzt werden soll
	 * @param element	neues Element
	 * @return altes Element
	 */
	@Override
	public E set( int index, E element ) {
		// The replaced element's names stay in the union.
		additionalFields.addAll( element.getAdditionalFieldNames() );
		return super.set( index, element );
	}


	/**
	 * Entfernt alle Elemente und bereinigt die Liste
	 * der Feldnamen, welche innerhalb der Elemente der
	 * Liste verwendet wurden.
	 *
	 */
	@Override
	public void clear() {
		super.clear();
		additionalFields.clear();
	}


	/**
	 * Iteration über alle Elementen in dieser Liste,
	 * beginnend bei einer bestimmten Position.
	 *
	 */
	public Iterator<E> iterator(int startIndex) {
		// Starts at startIndex. An index outside 0 to size() throws IndexOutOfBoundsException.
		return listIterator( startIndex );
	}
}
