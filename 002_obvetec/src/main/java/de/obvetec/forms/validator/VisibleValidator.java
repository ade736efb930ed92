/*
 * A dynamic-state validator that fails when the checked data context is hidden, reporting a
 * localized not-visible message.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

public class VisibleValidator extends DynamicStateValidator {

	private final static I18n i18n = I18n.getInstance(VisibleValidator.class);
	
	public VisibleValidator(DefinitionContext definition) throws DefinitionException {
		super(definition);
	}

	/**
	 * Its dependencies are the components its hidden state depends on.
	 */
	public List<HierarchicName> dependsOnComponents() {
		return getHiddenDependsOn();
	}

	protected void validate(DataContext component) throws ValidatorException {
		// Only hidden data fails.
		if(component.isHidden()){
			throw new ValidatorException(this, component, i18n.message("notVisible", new Object[0]));
		}
	}

}
