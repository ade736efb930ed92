package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.FormContext;
import de.obvetec.i18n.I18n;
import de.obvetec.i18n.Message;
import de.obvetec.util.naming.HierarchicName;

/**
 * Checks whether the form was fully submitted and, if the attribute "by"
 * is set, whether the submission originates from the given component
 * ("/" for the main submission).
 *
 * Fails for {@link DataContext} objects which are no
 * {@link ComponentContext.ComponentDataContext} objects.
 */
public class SubmittedValidator extends Validator {
	private static final I18n i18n = I18n.getInstance(SubmittedValidator.class);

	private String submittedBy;

	public void setBy(String by) {
		submittedBy = by;
	}

	protected void validate(DataContext dataContext) throws ValidatorException {
		// Only component contexts have a parent form. Any other context fails at once.
		if (!(dataContext instanceof ComponentContext.ComponentDataContext))
			throw new ValidatorException(
					this,
					dataContext,
					MSG_NO_FORM_CONTEXT);

		FormContext form = ((ComponentContext.ComponentDataContext)dataContext).getParentForm();
		if (!form.isFullSubmission())
			throw new ValidatorException(
					this,
					dataContext,
					i18n.message("noSubmission"));

		if (submittedBy != null) {
			// This local shadows the field. this.submittedBy is the configured name, and the local
			// is the actual submitter.
			HierarchicName submittedBy = form.getSubmittedBy();

			// "/" stands for the main submission, which the form reports as a null submitter.
			if ("/".equals(this.submittedBy)) {
				if (submittedBy != null)
					throw new ValidatorException(
							this,
							dataContext,
							i18n.message("notMainSubmission"));
			} else if (submittedBy == null
					|| !submittedBy.toString().equals(this.submittedBy))
				throw new ValidatorException(
						this,
						dataContext,
						i18n.message("invalidSubmission", this.submittedBy));
		}
	}


	/**
	 * Must stay declared after i18n, because static fields initialize in textual order.
	 */
	public static final Message MSG_NO_FORM_CONTEXT = i18n.message("noFormContext");
}
