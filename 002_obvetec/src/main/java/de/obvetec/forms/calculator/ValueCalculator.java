package de.obvetec.forms.calculator;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.render.FieldInfo;
import de.obvetec.forms.validator.DataContextList;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * retrieves a component's complete value, e.g. a list of values for a multiple component.
 * 
 * @param optional fe:ignore-dependency if set to THIS or ALL, no dependency on the referred component is reported.
 *
 * @return the component's value, or (for a list of components) an ArrayList of their values
 */
public class ValueCalculator
		extends ComponentCalculator<Object>
		implements DependentCalculator
{
	/**
	 * magic component name returning the value of the parent field
	 * of the dialog (taken from the runtime parameter "fe:dialog.parentFieldInfo")
	 */
	public static final String PARENT_FIELD_VALUE = "fe:parent-field-value";
	
	private IgnoreDependency ignoreDependency;

	public ValueCalculator()
	{
	}
	
	public ValueCalculator(HierarchicName componentName)
	{
		super(componentName);
	}
	
	@Override
	public Object getValue(DataContext currentComponent)
	{
		// The magic parent-field name is honoured only in component or list contexts, and only
		// when the dialog runtime parameter holds a FieldInfo. Otherwise the name is resolved as a
		// normal component.
		if (currentComponent instanceof ComponentContext.ComponentDataContext || 
				currentComponent instanceof DataContextList) {
			FieldInfo parentField = (FieldInfo) currentComponent.getRuntimeParameter("fe:dialog.parentFieldInfo");
			if (parentField != null && getComponentName() != null && PARENT_FIELD_VALUE.equals(getComponentName().toString())) {
				return parentField.getComponent().getValue();
			}
		}
		DataContext component = getReferredComponent(currentComponent);
		if (component == null) {
			return null;
		}
		return calculateAllValues(component);
	}

	private Object calculateAllValues(DataContext component)
	{
		// Lists are converted recursively into nested ArrayLists, e.g. two groups of rows give
		// [[a, b], [c]]. Single components go through calculateComponentValue, which subclasses
		// may override.
		if (component instanceof DataContextList) {
			List<Object> allValues = new ArrayList<Object>(((DataContextList) component).size());
			Iterator<DataContext> iterator = ((DataContextList) component).dataIterator();
			while (iterator.hasNext()) {
				DataContext dataContext = iterator.next();
				allValues.add(calculateAllValues(dataContext));
			}
			return allValues;
		}
		return calculateComponentValue(component);
	}
	
	protected Object calculateComponentValue(DataContext component)
	{
		return component.getValue();
	}
	
	public void setIgnoreDependency(IgnoreDependency ignore)
	{
		ignoreDependency = ignore;
	}
	
	@Override
	public final Collection<HierarchicName> dependsOn()
	{
		// Without a component name, or with ignore set to THIS or ALL, no dependency is reported.
		if (getComponentName() == null ||
				ignoreDependency == IgnoreDependency.THIS || ignoreDependency == IgnoreDependency.ALL) {
			return new ArrayList<HierarchicName>(0);
		}
		return Arrays.asList(getComponentName());
	}
	
}
