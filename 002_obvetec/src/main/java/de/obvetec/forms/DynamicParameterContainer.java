package de.obvetec.forms;

import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.calculator.CalculatorFactory;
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
public class DynamicParameterContainer {
    /** parameter calculators */
    private final Map<String, Calculator> calcParameters = new HashMap<String, Calculator>(4);
    /** fixed parameters */
    private final ParameterConfiguration constantParameters;
    
    /**
     * Instances a new parameter container with the specified fixed parameters.
     * The fixed parameter could be null.
     * @param parameterConfiguration null or an object which holds static parameter values
     */
    public DynamicParameterContainer(ParameterConfiguration parameterConfiguration) {
        // Null is allowed and means only calculators supply parameters.
        constantParameters = parameterConfiguration; 
    }

    /**
     * Set a future parameter by a calculator
     * @param name name of the parameter
     * @param paramCalculator the calculator to determine the parameter
     */
    public void setParameter(String name, Calculator paramCalculator) {
        calcParameters.put(name, paramCalculator);
    }

    /**
     * Returns the parameter calculated by the calculators
     * @param name the name of the parameter
     * @param dataContext the data context to use
     * @return the parameter or null, if no calculator for the name is set
     */
    public Object getCalculatedParameter(String name, DataContext dataContext) {
        Calculator calculator = calcParameters.get(name);
        if(calculator == null)
            return null;
        return calculator.getValue(dataContext);
    }

    /**
     * Checks if a calculator for this parameter is defined
     * @param name of the parameter to check
     * @return true: a calculator for the name is defined
     */
    public final boolean hasParameterCalculator(String name) {
        return calcParameters.get(name) != null;
    }
    
    /**
     * Checks if the parameter exists calculated by a calculator or as a fixed
     * value
     * @param name of the parameter to check
     * @return true: the 'name' is defined
     */
    public final boolean hasParameter(String name) {
        // With no fixed parameters only calculators count.
        return calcParameters.get(name) != null
            || constantParameters != null && constantParameters.hasParameter(name);
    }


    /**
     * returns the component dependencies of the calculators
     * @return a list of calculator dependencies
     */
    public List<HierarchicName> getDependencies() {
        Collection<Calculator> paramCalculators = calcParameters.values();
        List<HierarchicName> dependencies = new ArrayList<HierarchicName>(2);
        for(Calculator paramCalc : paramCalculators) {
            // Each calculator's dependencies are appended; duplicates are kept.
            dependencies.addAll(CalculatorFactory.getComponentDependencies(Arrays.asList(new Calculator[]{paramCalc})));
        }

        return dependencies;
    }

    
    /**
     * Retrieve a parameter by layering the different  parameter objects
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue a default value to return if no parameter is configured for the name  
     * @return the value of the parameter, the defaultValue if no parameter is configured
     */
    public Object getParameter(String name, DataContext dataContext, Object defaultValue) {
        // A calculator result wins. A null result falls through to the fixed value, then to the
        // default.
        Object value = getCalculatedParameter(name, dataContext);
        if(value != null)
            return value;
        
        if(constantParameters != null) {
            Object fixedParameter = constantParameters.findParameter(name);
            if(fixedParameter != null) {
                // Unlike the lookup chain in DynamicParameterConfiguration, dataContext is
                // dereferenced here, so it must be non-null whenever a fixed parameter is found.
                return ParameterConfiguration.convertIfStringValue(fixedParameter, dataContext.getLocale());
            }
        }

        return defaultValue;
    }


}
