/*
 * Builds the tree navigation for a given set of runtime parameters and data context.
 */
package de.obvetec.forms.type;

import de.obvetec.forms.DataContext;

public abstract class TreeFactory extends DynamicParameterConfigurable
{
    public abstract TreeNodeFactory getNodeFactory(RuntimeParameters params, DataContext context);
}
