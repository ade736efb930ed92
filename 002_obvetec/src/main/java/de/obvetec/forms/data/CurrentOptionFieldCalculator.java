package de.obvetec.forms.data;

import de.obvetec.forms.ComponentContext;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.ComponentCalculator;
import de.obvetec.forms.calculator.DependentCalculator;
import de.obvetec.forms.calculator.IgnoreDependency;
import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.forms.type.Option;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Returns the value for the user defined field for the current option of another component.
 * The first value component reference has to point to a component that has attached a
 * data field value. This component can determine the current option. Out of it the field value for
 * the user defined field is returned.
 * 
 * The attribute named <tt>field-name</tt> determines which field value is retrieved for the
 * current option. This attribute must be defined.
 * 
 */
public class CurrentOptionFieldCalculator<R> extends ComponentCalculator<R> implements DependentCalculator {
	/**
	 * Name of the attribute that selects which field of the current option is returned.
	 */
	private static final String ATTR_FIELD_NAME = "field-name";
	private IgnoreDependency ignoreDependency;

	@Override
	public R getValue(@SuppressWarnings("rawtypes") DataContext dataContext) {
		DataContext refContext = getReferredComponent(dataContext);
		if (refContext instanceof ComponentContext.ComponentDataContext) {
			// Called for its side effect of loading the referred component's data, so the
			// component value read next is current.
			refContext.getValue(); // load data
			ComponentContext refComponentContext = ((ComponentContext.ComponentDataContext)refContext).getComponentContext();
			String currentOptionValue = Strings.toString(refComponentContext.getComponent().getValue());
			// The component's current value is turned into a string and looked up among its
			// options.
			Option option = refComponentContext.findOption(currentOptionValue);
			// Only an ExtendedOption carries field values. Any other option, no option, or a
			// referred context that is not a ComponentDataContext yields null.
			if (option instanceof ExtendedOption) {
				return (R) ((ExtendedOption)option).getFieldValue(getAttribute(ATTR_FIELD_NAME), dataContext.getLocale());
			}
		}
		return null;
	}

	@Override
	public void setIgnoreDependency(IgnoreDependency ignore) {
		this.ignoreDependency = ignore;
	}
	
	@Override
	public Collection<HierarchicName> dependsOn() {
		// No dependency is reported when no component is named, or when dependencies are ignored
		// for THIS or ALL.
		if ((getComponentName() == null) ||
				(ignoreDependency == IgnoreDependency.THIS) ||
				(ignoreDependency == IgnoreDependency.ALL)) {
			return new ArrayList<HierarchicName>(0); // no reference -> no dependency
		}
		// The referred component is the only dependency. The returned list is fixed-size.
		return Arrays.asList(getComponentName());
	}
}
