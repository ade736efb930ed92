package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.Binary;
import de.obvetec.i18n.I18n;

import org.apache.log4j.Logger;

/**
 * Checks whether the mime type of the value starts with
 * a String. If not a validation exception will be returned. 
 *
 */
public class MimeValidator extends ComponentValidator {
    private static final Logger logger = Logger.getLogger(MimeValidator.class);

    private final static I18n i18n = I18n.getInstance(MimeValidator.class);
    
    private String startsWith;
    
    /**
     * set the string the mime type must start with,
     * e.g. 'image/' to validate images.
     */
    public void setStartsWith(String startsWith) {
        // Must be set before validating a binary with a content type, because
        // String.startsWith(null) throws NullPointerException.
        this.startsWith = startsWith;
    }

    /**
     * @see de.obvetec.forms.validator.Validator#validate(de.obvetec.forms.DataContext)
     */
    protected void validate(DataContext component) throws ValidatorException {
        Object value = component.getValue();
        if (value instanceof Binary) {
            String mimeType = ((Binary)value).getContentType();
            // Plain case-sensitive prefix match. A missing content type fails.
            if (mimeType == null || !mimeType.startsWith(startsWith)) {
                throw new ValidatorException(this, component, i18n.message("invalidMime", startsWith));
            }
        } else {
            // Non-binary values are logged and pass validation.
            logger.error("value to validate must be a binary: " + value.getClass() + ", " + value);
            // TODO send simple to client because bug in component definition?
        }
    }
}
