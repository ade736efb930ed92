/*
 * A dependent calculator that returns null for its value, its dependencies and getName. The name
 * stored through the base class stays reachable through getReferredName.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.util.naming.HierarchicName;

import java.util.Collection;

class CalculatorReferenceCalculator extends Calculator<Object> implements DependentCalculator {

	private IgnoreDependency ignoreDependency;

	@Override
	public Object getValue(DataContext currentComponent) {
		return null;
	}

	public void setIgnoreDependency(IgnoreDependency ignore) {
		ignoreDependency = ignore;
	}

	public Collection<HierarchicName> dependsOn() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	public String getReferredName() {
		return super.getName();
	}
}
