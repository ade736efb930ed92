/*
 * Fails any data context that is not readonly, reporting the localized "notReadonly" message.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

public class ReadonlyValidator extends DynamicStateValidator {
	private static final I18n i18n = I18n.getInstance(ReadonlyValidator.class);

    /**
     * The definition goes straight to the superclass, which may throw DefinitionException.
     */
    public ReadonlyValidator(DefinitionContext definition) throws DefinitionException {
        super(definition);
    }

    /**
     * The components this check depends on are the readonly dependencies supplied by the inherited
     * definition.
     */
    @Override
	List<HierarchicName> dependsOnComponents() {
		return getReadonlyDependsOn();
	}

	@Override
	protected void validate(DataContext component) throws ValidatorException {
		if (!component.isReadonly()) {
			throw new ValidatorException(this,
										 component,
										 i18n.message("notReadonly"));
		}
	}
}
