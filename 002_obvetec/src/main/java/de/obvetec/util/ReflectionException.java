package de.obvetec.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Failure of a reflective call: no matching member, no access, or an exception thrown by the
 * invoked member (then the cause is the InvocationTargetException).
 */
public class ReflectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReflectionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return the exception thrown by the invoked method or constructor, otherwise the cause (may
	 *         be null)
	 */
	public Throwable getTargetException() {
		Throwable cause = getCause();
		if (cause instanceof InvocationTargetException) return ((InvocationTargetException) cause).getTargetException();
		return cause;
	}
}
