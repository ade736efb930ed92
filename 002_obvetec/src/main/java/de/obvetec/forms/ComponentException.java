/*
 * Unchecked exception that carries only a message.
 */
package de.obvetec.forms;

public class ComponentException extends RuntimeException {

    public ComponentException(String msg) {
        super(msg);
    }
}
