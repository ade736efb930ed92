package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

import org.apache.log4j.Logger;

public class ReferredComponentValidator
extends BooleanValidator.AndValidator
implements ValidationProcessor {
	private final static Logger logger = Logger.getLogger(ReferredComponentValidator.class);

	final static I18n i18n = I18n.getInstance(ReferredComponentValidator.class);
	private final HierarchicName componentName;

	public ReferredComponentValidator(HierarchicName componentName,
	                                  Validator... addValidators) {
		this.componentName = componentName;
		for (Validator validator : addValidators) {
			addValidator(validator);
		}
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public ReferredComponentValidator addValidator(Validator validator) {
		super.addValidator(validator);
		return this;
	}

	public void processValidation(DataContext component)
	throws de.obvetec.forms.validator.ValidatorException {
		try {
			// Redirects to process only when a name is set and differs from this component's
			// definition name. Otherwise the nested validators run on the component itself.
			if (componentName != null
			&& component instanceof ComponentContext.ComponentDataContext
			&& !componentName.equals(((ComponentContext.ComponentDataContext)component).getDefinitionName()))
				process(component);
			else
				super.validate(component);
		} catch (RuntimeException re) {
			// Runtime exceptions and errors become a ValidatorException, so a broken check is
			// reported as a failed validation.
			logger.warn(re.getMessage(), re);
			throw new ValidatorException(this,
									     component,
									     i18n.message("runtimeException",
										              re.getMessage()));
		} catch (Error error) {
			logger.warn(error.getMessage(), error);
			throw new ValidatorException(this,
									     component,
									     i18n.message("runtimeException",
										              error.getMessage()));
		}
	}

	/**
	 * If a component name is defined, validates the referred
	 * data-context. Else just validates the actual component
	 *
	 * @param dataContext parent or child-component
	 * @throws de.obvetec.forms.validator.ValidatorException
	 */
	@Override
	public void process(DataContext dataContext)
	throws de.obvetec.forms.validator.ValidatorException {
		// With no name set, processValidation goes straight to super.validate, so the two methods
		// do not call each other again.
		if (this.componentName == null) {
			processValidation(dataContext);
		} else {
			dataContext = dataContext.getReferredDataContext(componentName);
			// If nothing is found, the exception is built with a null context, so it carries no
			// component id.
			if (dataContext == null)
				throw new ValidatorException(this,
                                             dataContext,
										     i18n.message("componentNotFound", componentName));
			else if (dataContext instanceof DataContextList) {
				// Each list entry is validated on its own, and the first failure ends the loop.
				for (DataContext listComponent : ((DataContextList)dataContext).getAllData())
					super.validate(listComponent);
			} else
				super.validate(dataContext);
		}
	}

	public HierarchicName getReferredComponentName() { return componentName; }

	/**
	 * Checks whether a {@link RequiredValidator} exists
	 * directly as nested component.
	 *
	 * @return whether a {@link RequiredValidator} exists
	 * directly as nested component.
	 */
	public boolean containsRequiredValidator() {
		for (Validator validator : validators)
			if (validator instanceof RequiredValidator)
				return true;

		return false;
	}

	/**
	 * Checks whether any validator exists as nested component.
	 *
	 * @return whether any validator exists as nested component.
	 */
	public boolean containsNestedValidator() {
		return validators.size() > 0;
	}

	@Override
    public String toString() {
		return getClass().getName()
		     + " for "
		     + componentName
		     + ":\n"
		     + super.toString();
	}

	/**
	 * Returns a list of components referred to by this validator or a nested validator
	 * @return a list of components referred to by this validator or a nested validator
	 */
	public List<HierarchicName> dependsOnComponents(HierarchicName currentComponentName) {
		List<HierarchicName> result = super.dependsOnComponents();
		// The referred name is added only when it differs from the current component, so a
		// component is not listed as depending on itself.
		if (componentName != null
		&& currentComponentName != null
		&& !componentName.equals(currentComponentName))
			result.add(getReferredComponentName());

		return result;
	}
}
