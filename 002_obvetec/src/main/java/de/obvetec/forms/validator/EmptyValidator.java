/*
 * Rejects every non-empty component, because ComponentValidator.process returns early for null or
 * empty contexts before validate runs.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;

public class EmptyValidator extends ComponentValidator {
   private static final I18n i18n = I18n.getInstance(EmptyValidator.class);

   protected void validate(DataContext component) throws ValidatorException {
      throw new ValidatorException(this, component, i18n.message("notEmpty"));
   }
}
