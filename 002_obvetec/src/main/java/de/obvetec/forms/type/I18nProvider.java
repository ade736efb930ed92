package de.obvetec.forms.type;

import de.obvetec.i18n.I18n;

/**
 * Optionales Interface für Typen, welche eine anstehende I18n Übersetzung prüfen wolle.
 *
 */
public interface I18nProvider {

	/**
	 * Gibt abzufragende Übersetzungsinstanz zurück.
	 */
	public I18n getI18nBundle();
}
