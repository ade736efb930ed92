package de.obvetec.forms.type;

/**
 * Implemented by binaries that hold data, such as temporary files, which must be removed
 * explicitly once no longer needed.
 */
public interface CleanableBinary {

	/**
	 * Bereinigen der Binärdaten nachdem sie nicht mehr benötigt werden
	 * (z.B. Löschen temporärer Dateien). Als Regel gilt, dass das
	 * Cleanup jegliche Art der Datenhaltung löschen muss, die nicht
	 * mehr benötigt wird und nicht innerhalb der Finalisierung der
	 * Instanz implizit erfolgt.
	 */
	public void clean();
}
