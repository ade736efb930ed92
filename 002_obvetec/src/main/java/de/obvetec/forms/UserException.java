/*
 * Unchecked exception carrying an internationalized Message. Its nested subclass builds that
 * message from the key "unknownForm", with the form id passed as a string argument.
 */
package de.obvetec.forms;

import de.obvetec.i18n.I18n;
import de.obvetec.i18n.InternationalizedRuntimeException;
import de.obvetec.i18n.Message;

public class UserException extends InternationalizedRuntimeException {
    private static final I18n i18n = I18n.getInstance(UserException.class);

    public UserException(Message message) {
        super(message);
    }

    public static class UnknownFormException extends UserException {
        public UnknownFormException(long formId) {
            super(i18n.message("unknownForm", new Object[] {Long.toString(formId)}));
        }
    }
}
