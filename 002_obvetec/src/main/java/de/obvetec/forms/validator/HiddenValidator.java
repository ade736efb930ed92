/*
 * Passes only when the validated component is hidden and otherwise throws with the "notHidden"
 * message. Its dependencies are the hidden-state dependencies that the DynamicStateValidator base
 * returns from getHiddenDependsOn.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

public class HiddenValidator extends DynamicStateValidator {
    private final static I18n i18n = I18n.getInstance(HiddenValidator.class);

    public HiddenValidator(DefinitionContext definition) throws DefinitionException {
        super(definition);
    }
    
    
    /**
     * @see de.obvetec.forms.validator.Validator#dependsOnComponents()
     */
    public List<HierarchicName> dependsOnComponents() {
        return getHiddenDependsOn(); 
    }


    protected void validate(DataContext component) throws ValidatorException {
        if (!component.isHidden()) {
            throw new ValidatorException(this, component, i18n.message("notHidden"));
        }

    }

}
