package de.obvetec.forms;

/**
 * signals an illegal state during the processing of form definitions
 */
public class DefinitionRuntimeException extends RuntimeException {
    
    /**
     * instances a new exception with the specified message
     * @param message the exception message
     */
    public DefinitionRuntimeException(String message) {
        // Unchecked, so definition processing can raise it without declaring it.
        super(message);
    }

    /**
     * instances a new exception with the specified message
     * @param message the exception message
     * @param cause the source exception
     */
    public DefinitionRuntimeException(String message, Throwable cause) {
        // Keeps the underlying exception attached as the cause.
        super(message, cause);
    }
}
