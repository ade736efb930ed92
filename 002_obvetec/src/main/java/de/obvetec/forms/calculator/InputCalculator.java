package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DynamicParameters;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;
import de.obvetec.util.naming.HierarchicName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of an calculator, which depends on input values,
 * which are calculated by child calculators.
 * Child calculators may be assigned to different input names.
 */
public abstract class InputCalculator<R> extends Calculator<R>
        implements DependentCalculator, DynamicParameters {
    /**
     * Children grouped by parameter name. The null name is a valid key and holds unnamed children.
     * An array is replaced on each addition, never grown in place.
     */
    private Map<String, Calculator[]> inputCalculators = new HashMap<String, Calculator[]>(2);
    /**
     * Every child in adding order, whatever its name; this list drives the dependencies.
     */
    private List<Calculator> allCalculators = new ArrayList<Calculator>(2);

    private IgnoreDependency ignoreDependency;

    /**
     * Adds a new input calculator which is registered with the given name.
     * Different calculators may be added by the same name, in which they
     * will be evaluated in adding order.
     *
     * @param paramName  the name of the parameter, to which the calculator shuold be assigned
     * @param calculator the calculator to be assigned in the newly introduced context
     */
    public void addInputCalculator(String paramName, Calculator calculator) {
        // Each addition copies the array one element longer, keeping adding order within a name.
        Calculator[] calculators = inputCalculators.get(paramName);
        if (calculators == null) {
            inputCalculators.put(paramName, new Calculator[]{calculator});
        } else {
            int oldLength = calculators.length;
            Calculator[] newCalculators = new Calculator[oldLength + 1];
            System.arraycopy(calculators, 0, newCalculators, 0, oldLength);
            newCalculators[oldLength] = calculator;
            inputCalculators.put(paramName, newCalculators);
        }
        // Every calculator also goes into the flat list, even when it was added under a name.
        allCalculators.add(calculator);
    }

    /**
     * Returns the names of the dynamically set parameters. Parameters
     * may be dynamically set by a child calculator and also be set as
     * attributes. If a parameter may be both set statically and dynamically,
     * it should be tested, if a child calculator is present with the given
     * parameter name. If this does not have a value, then the assigned attribute
     * value ({@link #getAttribute(String)}) should be used as fallback value.
     *
     * @see #getAllParameterNames()
     * @see #getAttributeNames()
     */
    public final Collection<String> getAllInputCalculatorNames() {
        // Returns a copy, so callers may change it freely.
        return new ArrayList<String>(inputCalculators.keySet());
    }

    protected Calculator[] getInputCalculators(String paramName) {
        return inputCalculators.get(paramName);
    }

    public boolean hasParameter(String name) {
        return inputCalculators.containsKey(name);
    }

    protected List<Calculator> getInputCalculatorsAsList(String paramName) {
        Calculator[] calculators = inputCalculators.get(paramName);
        if (calculators == null) {
            return null;
        }
        return Arrays.asList(calculators);
    }

    /**
     * An unknown name gives an empty array, never null. Each call evaluates every calculator
     * again.
     */
    protected Object[] getCalculatorValues(String paramName, DataContext dataContext) {
        Calculator[] paramCalculators = getInputCalculators(paramName);
        if (paramCalculators == null) {
            return new Object[0];
        }
        Object[] params = new Object[paramCalculators.length];
        for (int i = 0; i < paramCalculators.length; i++) {
            Calculator calculator = paramCalculators[i];
            params[i] = calculator.getValue(dataContext);
        }
        return params;
    }

    protected final boolean isDynamicParameter(String paramName) {
        return inputCalculators.containsKey(paramName);
    }

    protected final Collection<String> getInputCalculatorNames() {
        return new ArrayList<String>(inputCalculators.keySet());
    }

    /**
     * A name used both for a child and for an attribute appears twice.
     */
    protected final Collection<String> getAllParameterNames() {
        Collection<String> names = getInputCalculatorNames();
        names.addAll(getAttributeNames());
        return names;
    }

    /**
     * Returns the live list, so changes made by callers affect this calculator.
     */
    protected List<Calculator> getAllCalculators() {
        return allCalculators;
    }

    /**
     * Tells the parent that the calculator should not depend on any (or some) children.
     * The allowed values are:
     * <ul>
     * <li>"ALL" - which has the same semantic as a boolean true
     * <li>"THIS" - which will ignore the children of this particular component (tree)
     * <li>"CHILDREN" - the same as "ALL"
     * </ul>
     *
     *
     * @param ignore how many dependencies should be used
     * @see IgnoreDependency
     */
    public void setIgnoreDependency(IgnoreDependency ignore) {
        this.ignoreDependency = ignore;
    }

    public Collection<HierarchicName> dependsOn() {
        // THIS is not handled here, so it still reports the dependencies of all children.
        if (ignoreDependency == IgnoreDependency.CHILDREN || ignoreDependency == IgnoreDependency.ALL) {
            return new ArrayList<HierarchicName>(0);
        } else {
            return CalculatorFactory.getComponentDependencies(allCalculators);
        }
    }

    /**
     * Returns the value of the calculator with the given <code>paramName</code>.
     * If no calculator for the given parameter name has been assigned, then
     * the value of the attribute with that name is returned.
     *
     * @param paramName       the parameter name of the parameter to be retrieved
     * @param currentComponent context of the current component
     * @param defaultValue    the defaultValue, if neither calculator nor attribute provide a value
     * @return the value of the given parameter name or the <code>defaultValue</code>
     *         if no value is associated with the parameter name
     */
    protected final Object getParameterValue(String paramName, DataContext currentComponent, Object defaultValue) {
        // A non-null child value always wins over the attribute. Only a null one falls back to the
        // attribute, then to the default.
        Object value = getCalculatorValue(paramName, currentComponent);
        if (value == null) {
            value = getAttribute(paramName);
            if (value == null) {
                return defaultValue;
            }
        }
        return value;
    }

    protected final Number getParameterValueAsNumber(String paramName, DataContext currentComponent, Number defaultValue) {
        Object value = getCalculatorValue(paramName, currentComponent);
        if (value == null) {
            value = getAttribute(paramName);
            if (value == null) {
                return defaultValue;
            }
        }

        // A non-numeric value is parsed from its string form, with the default handed to the
        // parser.
        return valueAsNumber(value, defaultValue);
    }

    /**
     * Returns the value of the calculator with the given <code>paramName</code>.
     *
     * @param paramName       the parameter name of the parameter to be retrieved
     * @param currentComponent context of the current component
     * @return the value of the given parameter name or <code>null</code>
     *         if no calculator is associated with the parameter name
     */
    protected final Object getCalculatorValue(String paramName, DataContext currentComponent) {
        Calculator[] calculators = getInputCalculators(paramName);
        if (calculators != null) {
            // Only the first calculator under the name is evaluated; later ones are ignored here.
            return calculators[0].getValue(currentComponent);
        } else {
            return null;
        }
    }

    protected final Number getCalculatorValueAsNumber(String paramName, DataContext currentComponent) {
        Object value = getCalculatorValue(paramName, currentComponent);
        return valueAsNumber(value);
    }

    /**
     * Numbers pass through unchanged and null stays null. Anything else is parsed from its string
     * form.
     */
    private Number valueAsNumber(Object value) {
        if (!(value instanceof Number) && value != null) {
            return Numbers.parseNumber(value.toString(), null);
        } else {
            return (Number) value;
        }
    }

    private Number valueAsNumber(Object value, Number defaultValue) {
        if (!(value instanceof Number) && value != null) {
            return Numbers.parseNumber(value.toString(), defaultValue);
        } else {
            return (Number) value;
        }
    }

    public List<HierarchicName> getComponentDependencies() {
        return new ArrayList<HierarchicName>(dependsOn());
    }

    public Object getParameter(String name, DataContext dataContext, Object defaultValue) {
        return getParameterValue(name, dataContext, defaultValue);
    }

    public String getStringParameter(String name, DataContext dataContext) {
        return getStringParameter(name, dataContext, null);
    }

    public String getStringParameter(String name, DataContext dataContext, String defaultValue) {
        return Strings.toString(getParameterValue(name, dataContext, defaultValue));
    }

    public int getIntParameter(String name, DataContext dataContext, int defaultValue) {
        // A fractional value is truncated by intValue(), e.g. 2.9 gives 2.
        return getParameterValueAsNumber(name, dataContext, defaultValue).intValue();
    }

    public boolean getBooleanParameter(String name, DataContext dataContext, boolean defaultValue) {
        // Booleans are taken as they are. Strings match "true" or "false" ignoring case, and
        // anything else gives the default, e.g. "yes" returns defaultValue.
        Object value = getParameterValue(name, dataContext, defaultValue);
        if(value instanceof Boolean) {
            return ((Boolean)value);
        } else {
            String valueStr = Strings.toString(value);
            if ("true".equalsIgnoreCase(valueStr)) {
                return true;
            } else if ("false".equalsIgnoreCase(valueStr)) {
                return false;
            } else {
                return defaultValue;
            }
        }
    }

}
