/*
 * Keeps a stack of component names while component definitions are being parsed. The constructor
 * pushes the starting name, which may be null. pushNewComponentName resolves a referred name
 * against the top of the stack before pushing it, and each push must be matched by
 * removeTopComponentName.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.type.I18nProvider;
import de.obvetec.util.naming.HierarchicName;

import java.util.Stack;

public abstract class DefinitionContext implements I18nProvider {
   private final Stack<HierarchicName> nameStack = new Stack<>();

   public DefinitionContext(HierarchicName componentName) {
      nameStack.push(componentName);
   }

   /**
    * Get referenced component definition object.
    *
    * @param componentName name of referenced component
    * @return referenced component definition
    */
   public abstract ComponentDefinition getComponentDefinition(HierarchicName componentName);

   public final HierarchicName getCurrentComponentName() {
      return nameStack.peek();
   }

   protected final HierarchicName pushNewComponentName(String referredComponentName) throws DefinitionException {
      HierarchicName currentComponentName = getCurrentComponentName();
      HierarchicName referredName = new HierarchicName(referredComponentName);
      // A null current name means parsing happens outside any component, so only absolute names
      // can be resolved.
      if (currentComponentName == null) {
         if (!referredName.isAbsoluteName()) {
            throw new DefinitionException("name of referred component must be absolute if defined outside of a component definition");
         }
      } else {
         referredName = currentComponentName.makeAbsoluteName(referredName);
      }
      nameStack.push(referredName);
      return referredName;
   }

   /**
    * Popping more than was pushed, including the constructor's entry, makes later peek calls throw
    * EmptyStackException.
    */
   protected final void removeTopComponentName() {
      nameStack.pop();
   }
}
