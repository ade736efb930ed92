/*
 * Passes validation on to another component, or to the current one when no name is set, by calling
 * validateComponent on its ComponentContext; when the referred context is a DataContextList, each
 * entry is validated. setName stores the name both here and in the base class as the referred
 * component. dependsOnComponents adds that component's definition name to the inherited validation
 * dependencies.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.List;

public class IsValidComponentValidator extends DynamicStateValidator {
    
    private HierarchicName componentName;
    
    public IsValidComponentValidator(DefinitionContext definition) throws DefinitionException {
        super(definition);
    }
    
    
    public void setName(String componentName) {
        this.componentName = new HierarchicName(componentName);
        setReferedComponentName(this.componentName);
    }
    
    @Override
    protected void validate(DataContext currentDataContext) throws ValidatorException {
        DataContext dataContext;
        if (componentName != null) {
            dataContext = currentDataContext.getReferredDataContext(componentName); 
        } else {
            dataContext = currentDataContext;
        }
        if (dataContext == null) {
            // The message comes from ReferredComponentValidator's bundle, and the exception
            // carries the null context.
            throw new ValidatorException(this, dataContext, ReferredComponentValidator.i18n.message(
                    "componentNotFound", componentName));
        } 
        
        if (dataContext instanceof DataContextList) {
            // Each list entry, like a single context, must be a
            // ComponentContext.ComponentDataContext; any other type throws ClassCastException.
            for (DataContext listComponent: ((DataContextList) dataContext).getAllData()) {
                ((ComponentContext.ComponentDataContext)listComponent).getComponentContext().validateComponent();
            }
        } else {
            ((ComponentContext.ComponentDataContext) dataContext).getComponentContext().validateComponent();
        }
    }
    
    
    @Override
    List<HierarchicName> dependsOnComponents() {
        List<HierarchicName> validationDependsOn = getValidationDependsOn();
        // Sized for the inherited dependencies plus one for the referred component; null is
        // returned when both are absent.
        int resultSize = validationDependsOn == null ? 0 : validationDependsOn.size();
        if (componentName != null) resultSize++;
        if (resultSize == 0) return null;
        List<HierarchicName> dependsOn = new ArrayList<HierarchicName>(resultSize); 
        if (validationDependsOn != null) dependsOn.addAll(validationDependsOn);
        if (componentName != null) {
            dependsOn.add(getFormDefinition().getComponentDefinition(componentName).getName());
        }
        return dependsOn;
    }

    
}
