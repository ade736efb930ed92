package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.i18n.I18nText;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;

/**
 * Base class of all validators.
 *
 * Provides the means for error message registration.
 */
abstract public class Validator {
	/** message which will override the exception message when set */
	private I18nText errorMessage = null;

	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Returns a flag whether a special error message was defined.
	 *
	 * @return whether a special error message was defined.
	 */
	boolean hasErrorMessage() {	return errorMessage != null; }

	/**
	 * This is null unless a custom key or text has been set.
	 */
	I18nText getErrorMessage() { return errorMessage; }

	/** Creates and returns the validator's error message on demand */
	private I18nText getOrCreateErrorMessage() {
		// Created lazily, so hasErrorMessage stays false until a key or text is set.
		if (errorMessage == null)
			errorMessage = new I18nText();

		return errorMessage;
	}

	/**
	 * Sets the error message of this validator from I18n sources.
	 * The {@link I18n} source must be given to avoid cyclic or faulty dependencies.
	 *
	 * @param messageKey the message key
	 * @param i18nBundle the bundle to create the message for
	 */
	public void setMessageKey(String messageKey, I18n i18nBundle) {
		// setMessageKey and setMessage act on the same I18nText, so their calls add to one custom
		// message.
		getOrCreateErrorMessage().setI18nMessage(messageKey, i18nBundle);
	}

	/**
	 * Adds an error message for a specific language.
	 *
	 * @param lang provided language (IETF ISO-code), e.g. <i>de-AT</i>
	 * @param text the message for the language
	 */
	public void setMessage(String lang, String text) {
		getOrCreateErrorMessage().setText(lang, text);
	}

	/**
	 * Performs the component's validation.
	 * Can be overridden by sub-validators
	 *
	 * @param dataContext the data to validate
	 * @throws ValidatorException in case of an invalid condition
	 */
	protected void process(DataContext dataContext) throws ValidatorException {
		// By default this only validates. Subclasses override it to validate other contexts
		// instead.
		validate(dataContext);
	}

	/**
	 * Performs the proper validation of a specific data-context.
	 *
	 * @param dataContext parent or child-component
	 * @throws ValidatorException if validation fails
	 */
	abstract protected void validate(DataContext dataContext) throws ValidatorException;

	/**
	 * Creates a basic validator-exception with the supplied component and message
	 *
	 * @param component the parent or child component
	 * @param message the explaining message
	 * @throws de.obvetec.forms.validator.ValidatorException in any case
	 */
	protected final void throwValidatorException(DataContext component, Message message)
	throws ValidatorException {
		// Passing this validator attaches its custom message, which then overrides the given one
		// in the full message.
		throw new ValidatorException(this, component, message);
	}
}
