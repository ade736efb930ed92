package de.obvetec.util.binary;

/**
 * Binary content that has a (file) name.
 */
public interface NamedBinaryInput extends BinaryInput {

	/**
	 * @return the name, or null
	 */
	String getName();
}
