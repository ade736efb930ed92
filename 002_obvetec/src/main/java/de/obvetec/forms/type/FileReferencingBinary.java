/*
 * Declares one accessor returning the File that an implementing binary refers to.
 */
package de.obvetec.forms.type;

import java.io.File;

public interface FileReferencingBinary {

	public File getReferencedFile();

}
