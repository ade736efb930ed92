package de.obvetec.util;

/**
 * Value type of a component that holds its content in its own object and may be empty.
 */
public interface ContainerType {

	boolean isEmpty();
}
