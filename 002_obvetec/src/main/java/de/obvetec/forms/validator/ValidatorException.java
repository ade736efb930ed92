package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.i18n.I18nText;
import de.obvetec.i18n.InternationalizedException;
import de.obvetec.i18n.Message;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Exception of failed validation.
 * 
 * Contains:
 * <ul>
 * <li>list of messages (one only for simple validators), maybe user-defined</li>
 * <li>list of sub-validator exceptions (or empty for simple validators)</li>
 * <li>optional local cause-exception (if type {@link ParseException})</li>
 * <li>component-id of source form or component, if available</li>
 * </ul>
 *  
 * The validators define the message to use for the exception per
 * default via properties files. Error-messages can be overridden
 * by defining a custom validator and localized error messages
 * in the form definition.
 *
 * @see Validator
 * @see ValidatorFactory
 */
public class ValidatorException extends InternationalizedException
{
	/** list of messages from this validator or sub-validators */
	private List<Message> messageList = new ArrayList<Message>(1);
	
	/** list of sub-validator exceptions, may be empty */
	private List<ValidatorException> exceptionList = new ArrayList<ValidatorException>(1);
	
	/** local exception cause, maybe a {@link ParseException} or <code>null</code> */
	private Exception cause = null;
	
	/** component-id of source form or component, if available */
	private final HierarchicName componentId;

    /** if set, describes the special error message */
	private I18nText specialMessage;

	/**
	 * Records the component's instance name, or null without a context. The message list starts
	 * with this message.
	 */
	private ValidatorException(DataContext component, Message message) {
		super(message);
		if (component != null)
			componentId = component.getInstanceName();
		else
			componentId = null;
		messageList.add(message);
	}

	/**
	 * Creates a simple exception without a {@link DataContext} object.
	 *
	 * @param message the error message
	 */
    public ValidatorException(Message message) {
        this(null, message);
    }

	/**
	 * Creates a simple parse-exception
	 *
	 * @param component the parent or child component
	 * @param message the explaining message
	 * @param cause some parent exception
	 */
	public ValidatorException(DataContext component, Message message, ParseException cause) {
		this(component, message);
		// This field shadows Throwable's cause, and getCause returns this field only.
		this.cause = cause;
	}

	/**
	 * Creates a "validator"-exception without sub-exceptions.
	 *
	 * @param currentValidator the validator to be set
	 * @param component the parent or child component
	 * @param message the explaining message
	 */
	public ValidatorException(Validator currentValidator,
                              DataContext component,
                              Message message) {
		this(component, message);
		// Takes over the validator's custom message, which then replaces the whole text in
		// getFullMessage.
		setSpecialMessage(currentValidator);
	}

	/**
	 * Creates a new exception from an existing one (shallow, no deep-copy)
	 * for the given component.
	 *
	 * @param exc exception to copy
	 * @param component context
	 */
	public ValidatorException(ValidatorException exc, DataContext component) {
		// The sub-exceptions are shared with the original, not copied. The message list gets only
		// the original's top message, and cause is not taken over.
		this(component, exc.getI18nMessage());
		this.specialMessage = exc.specialMessage;
		this.exceptionList.addAll(exc.exceptionList);
	}

	/**
	 * Sets my own message, if it exists in the given validator.
	 *
	 * @param fromValidator validator to set from
	 */
	void setSpecialMessage(Validator fromValidator) {
		// A null validator leaves the special message unchanged. A validator without a custom
		// message resets it to null.
		if (fromValidator != null)
			specialMessage = fromValidator.getErrorMessage();
	}

	/**
	 * Returns whether this exception has a special message set.
	 *
	 * @return <code>true</code> if this exception has a special message set
	 */
	public boolean hasSpecialMessage() {
		return specialMessage != null;
	}

	/**
	 * Adds an exception, either from a simple or a sub-validator.
	 *
	 * @param ve adding exception
	 */
	public void addException(ValidatorException ve) {
		// The message list always holds one more entry than the exception list. For example, after
		// two additions there are 3 messages and 2 exceptions.
		messageList.add(ve.getI18nMessage());
		exceptionList.add(ve);
	}
	
	/**
	 * Returns the existing validation messages.
	 *
	 * @return validation messages, none if not existing
	 */
	public List<Message> getMessageList() { return messageList; }
	
	/**
	 * Returns the individual sub-validator exceptions.
	 * 
	 * @return sub-validator exceptions
	 */
	public List<ValidatorException> getExceptionList() { return exceptionList; }
	
	/**
	 * Returns the relevant error cause.
	 *
	 * @see java.lang.Throwable#getCause()
	 */
	public Exception getCause() { return cause; }
	
	/**
	 * Returns the full error message for checked exception.
	 *
	 * @return the full error message
	 * @see java.lang.Exception#getMessage()
	 */
	public String getFullMessage() {
		return getFullMessage(null);
	}

	/**
	 * Returns the full error message for checked exception and provided Locale.
	 *
	 * @param defaultLocale the supplied Locale, maybe <code>null</code>
	 * @return the full error message
	 * @see java.lang.Exception#getMessage()
	 */
	public String getFullMessage(Locale defaultLocale) {
        // A special message replaces all text, including that of the sub-exceptions.
        if (specialMessage != null)
            return Strings.toString('\n', specialMessage.getText(defaultLocale));
        else {
            // Otherwise this exception's message comes first, then each sub-exception's full
            // message on its own line, recursively, e.g. "A\nB\nC".
            StringBuilder fullMsg = new StringBuilder(getMessage(defaultLocale));
            for (ValidatorException ve : exceptionList)
                fullMsg.append('\n').append(ve.getFullMessage(defaultLocale));
            return fullMsg.toString();
        }
	}
	
	/**
	 * Returns the error component's id.
	 *
	 * @return the error component's id
	 */
	public HierarchicName getComponentId() { return componentId; }

}
