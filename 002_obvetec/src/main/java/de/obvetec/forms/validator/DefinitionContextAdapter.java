/*
 * Minimal definition context that only provides the name stack; component lookup and the i18n
 * bundle both return null.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.ComponentDefinition;
import de.obvetec.i18n.I18n;
import de.obvetec.util.naming.HierarchicName;

public class DefinitionContextAdapter extends DefinitionContext {
   public DefinitionContextAdapter(HierarchicName componentName) {
      super(componentName);
   }

   public ComponentDefinition getComponentDefinition(HierarchicName referedComponentName) {
      return null;
   }

   public I18n getI18nBundle() {
      return null;
   }
}
