/*
 * GROUP layout named after a component definition and nested under the given parent, whose form
 * definition it shares. Its labels come from the wrapped component, not from the layout.
 */
package de.obvetec.forms;

import java.util.Locale;

public class WrapperLayoutDefinition extends LayoutDefinition {
    private final ComponentDefinition componentDef;

    public WrapperLayoutDefinition(ComponentDefinition cDef, LayoutDefinition
            parentLayoutDef) {
        // The parent must be non-null because its formDefinition is read here.
        super(cDef.getLocalName(), parentLayoutDef.formDefinition,
            LayoutType.GROUP,
            parentLayoutDef);
        this.componentDef = cDef;
    }

    @Override
    public String[] getLabel(Locale locale) {
        return componentDef.getLabel(locale);
    }
}
