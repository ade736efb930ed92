package de.obvetec.forms;

import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;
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
 * supports a layering of ParameterContainers
 */
public class DynamicParameterConfiguration extends ParameterConfiguration implements DynamicParameters {
    /** parameter calculators */
    private final Map<String, Calculator> calcParameters = new HashMap<String, Calculator>(4);
    
    
    /**
     * Set a future parameter by a calculator
     * @param name name of the parameter
     * @param paramCalculator the calculator to determine the parameter
     */
    public final void setParameter(String name, Calculator paramCalculator) {
        // A later calculator replaces an earlier one for the same name. A calculator always takes
        // precedence over a fixed parameter of that name.
        calcParameters.put(name, paramCalculator);
    }

    @Override
    public List<HierarchicName> getComponentDependencies() {
        Collection<Calculator> paramCalculators = calcParameters.values();
        List<HierarchicName> dependencies = new ArrayList<HierarchicName>(2);
        // Dependencies are appended per calculator; duplicates across calculators are kept.
        for(Calculator paramCalc : paramCalculators) {
            dependencies.addAll(CalculatorFactory.getComponentDependencies(Arrays.asList(new Calculator[]{paramCalc})));
        }

        return dependencies;
    }


    /**
     * Checks if a calculator for this parameter is defined
     * @param name of the parameter to check
     * @return true: a calculator for the name is defined
     */
    protected boolean hasDynamicParameter(String name) {
        // True only for calculators; fixed parameters are not checked here.
        return calcParameters.get(name) != null;
    }

    /**
     * supports a layering of ParameterContainers: checks the calculators
     * and then the fixed parameters
     * @param name the of the parameter
     * @return true: the parameter is found
     */
    @Override
    public boolean hasParameter(String name) {
        return calcParameters.get(name) != null || super.hasParameter(name);
    }

    /**
     * Returns the dynamic parameter 
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @return the value of the parameter or null if no calculator is assigned to the name
     */
    protected Object getDynamicParameter(String name, DataContext dataContext) {
        Calculator calculator = calcParameters.get(name);
        if(calculator == null)
            return null;
        return calculator.getValue(dataContext);
    }

    /**
     * Retrieve a parameter by layering the different  parameter objects
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue a default value to return if no parameter is configured for the name  
     * @return the value of the parameter, the defaultValue if no parameter is configured
     */
    @Override
    public Object getParameter(String name, DataContext dataContext, Object defaultValue) {
        // A calculator that returns null falls through to the fixed value, then to the default.
        Object value = getDynamicParameter(name, dataContext);
        if(value != null)
            return value;
        
        Object fixedParameter = findParameter(name);
        if(fixedParameter != null) {
            // String values are converted with the context's locale; without a context the locale
            // passed is null.
            return ParameterConfiguration.convertIfStringValue(fixedParameter, 
                    dataContext != null ? dataContext.getLocale() : null);
        }

        return defaultValue;
    }


    /**
     * Gets the parameter value as a string. The valeu can be also a fixed
     * string. If the parameter is not defined null is returned. 
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @return the string value of the parameter or null, if no parameter is defined
     */
    @Override
    public String getStringParameter(String name, DataContext dataContext) {
        return getStringParameter(name, dataContext, null);
    }

    /**
     * Gets the parameter value as a string. The valeu can be also a fixed
     * string. 
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue the default value, if the parameter is not defined
     * @return the string value of the parameter or the defaultValue, if no parameter is defined
     */
    @Override
    public String getStringParameter(String name, DataContext dataContext, String defaultValue) {
        return Strings.toString(getParameter(name, dataContext, defaultValue));
    }


    
    /**
     * Gets the value of a parameter as an int
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue return value in case the parameter is not defined
     * @return the value of the parameter as an int if defined, otherwise the defaultValue
     * @see Numbers#toInt(Object, int) 
     */
    @Override
    public int getIntParameter(String name, DataContext dataContext, int defaultValue) {
        // A calculated value is converted with the given default. Otherwise the inherited fixed
        // lookup without a context is used.
        Object value = getDynamicParameter(name, dataContext);
        if(value != null)
            return Numbers.toInt(value, defaultValue);
        
        return getIntParameter(name, defaultValue);
    }

    
    /**
     * Gets the parameter as an boolean value 
     * @param name of the parameter
     * @param dataContext the context to use
     * @param defaultValue value to use, if the parameter is not set 
     * @return the boolean value of the parameter or defaultValue if the parameter is not set 
     */
    @Override
    public boolean getBooleanParameter(String name, DataContext dataContext, boolean defaultValue) {
        Object value = getDynamicParameter(name, dataContext);
        if(value != null) {
            if(value instanceof Boolean)
                return (Boolean)value;
            // Non-Boolean values count as true only for "true" in any case; "yes" or "1" give
            // false.
            return "true".equalsIgnoreCase(value.toString());
        }
        
        return getBooleanParameter(name, defaultValue);
    }
}
