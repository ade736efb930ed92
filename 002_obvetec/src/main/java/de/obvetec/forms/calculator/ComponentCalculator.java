/*
 * Base for calculators that read a referenced component's data. A component attribute sets a
 * HierarchicName; without one, the current component is used.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.naming.HierarchicName;

public abstract class ComponentCalculator<R> extends Calculator<R> {

	private HierarchicName componentName;

	public static final String ATTR_COMPONENT = "component";


	protected ComponentCalculator() {
	}

	protected ComponentCalculator(HierarchicName componentName) {
		this.componentName = componentName;
	}


	public void setComponent(HierarchicName componentName) {
		this.componentName = componentName;
	}

	@Override
	public void setAttribute(String name, String value)
			throws DefinitionException {

		// The component attribute is stored as a name instead of a plain attribute. Every other
		// attribute goes to the base class.
		if( ATTR_COMPONENT.equals(name)) {
			componentName = new HierarchicName(value);
		} else {
			super.setAttribute(name, value);
		}
	}

	protected final HierarchicName getComponentName() {
		return componentName;
	}

	/**
	 * Resolves the configured name relative to the current data context. A null name returns the
	 * current context unchanged.
	 */
	protected final DataContext getReferredComponent(DataContext currentComponent) {
		HierarchicName componentName = getComponentName();
		if( componentName==null) {
			return currentComponent;
		}
		return currentComponent.getReferredDataContext(componentName);

	}
}
