package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;

import org.apache.log4j.Logger;

/**
 * {@code ComponentValidator} checks the result of a qualified component to be valid against this
 * validator.
 *
 */

public abstract class ComponentValidator extends Validator {
   private static final Logger logger = Logger.getLogger(ComponentValidator.class);

   /**
    * Null or empty data passes without calling validate, so subclasses never see empty values.
    * This method is final, so no subclass can skip the check.
    */
   protected final void process(DataContext dataContext) throws ValidatorException {
      if (dataContext == null || dataContext.isEmpty()) {
         return;
      }

      validate(dataContext);
   }

   /**
    * Body text in the validator element ends up here; by default it is only logged as a warning.
    */
   protected void setValue(String value) {
      logger.warn("Body contains parameter for validator,but method setValue() is not implemented in " + getClass().getName());
   }
}
