/*
 * Base for validators that refer to one component and the components its hidden, readonly and
 * validation state depend on. The constructor takes the referred name from the definition
 * context's current name and keeps the context. Each dependency getter looks up the component
 * definition again through that context and returns its corresponding list. Subclasses must supply
 * dependsOnComponents.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.naming.HierarchicName;

import java.util.List;

/**
 * {@code DynamicStateValidator} is a base class for validators that refer to a component and to
 * the components its hidden, readonly and validation state depends on.
 *
 */

public abstract class DynamicStateValidator extends Validator {
   private HierarchicName referedComponentName;
   private final DefinitionContext formDefinition;

   /**
    * Fails with DefinitionException unless the context is non-null and its current component name
    * is non-null and absolute.
    */
   public DynamicStateValidator(DefinitionContext definition) throws DefinitionException {
      if (definition == null) {
         throw new DefinitionException("Constructor must be called with the current definition context!");
      }
      referedComponentName = definition.getCurrentComponentName();
      if (referedComponentName == null) {
         throw new DefinitionException("The definition context must specify the component name of the referred component!");
      }
      if (!referedComponentName.isAbsoluteName()) {
         throw new DefinitionException("The Name of the referred component must be specified as absolute name!");
      }
      formDefinition = definition;
   }

   /**
    * The replacement name is not checked for being absolute, and later lookups use it as given.
    */
   protected void setReferedComponentName(HierarchicName referedComponentName) {
      this.referedComponentName = referedComponentName;
   }

   protected final List<HierarchicName> getHiddenDependsOn() {
      return getReferedComponentDefinition().hiddenDependsOn();
   }

   protected final List<HierarchicName> getReadonlyDependsOn() {
      return getReferedComponentDefinition().readonlyDependsOn();
   }

   protected final List<HierarchicName> getValidationDependsOn() {
      return getReferedComponentDefinition().validationDependsOn();
   }

   /**
    * Looked up on every call, so the result reflects the definition context at call time.
    */
   private ComponentDefinition getReferedComponentDefinition() {
      return formDefinition.getComponentDefinition(referedComponentName);
   }

   protected DefinitionContext getFormDefinition() {
      return formDefinition;
   }

   abstract List<HierarchicName> dependsOnComponents();
}
