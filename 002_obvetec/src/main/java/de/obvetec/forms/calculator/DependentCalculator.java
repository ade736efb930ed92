package de.obvetec.forms.calculator;

import de.obvetec.util.naming.HierarchicName;

import java.util.Collection;

/**
 * 
 * This utility interface marks calculators, that support dependencies.
 * Especially these calculators get the values of other components. 
 * 
 */
public interface DependentCalculator {
	
	/**
	 * Returns a list of all component names this calculator depends on 
	 * @return the collection of dependencies. Might return an empty list. (must not be <code>null</code>)
	 */
	Collection<HierarchicName> dependsOn();
	
	/**
	 * Set how the validator/calculator handles ignored dependencies.
	 * 
	 * @param ignoreDependency the dependency handling
	 */
	void setIgnoreDependency(IgnoreDependency ignoreDependency);
}
