package de.obvetec.forms;

import de.obvetec.util.naming.HierarchicName;

import java.util.List;

/**
 * Read access to form parameters that may be fixed or computed per request. getParameter consults
 * the calculator for a name first, then the fixed value, then the supplied default. The string,
 * int and boolean getters convert that result. getComponentDependencies lists the components the
 * calculators refer to. hasParameter is true when either layer knows the name.
 */
public interface DynamicParameters {

    /**
     * Get the component dependencies from calculators
     * @return a list of referenced components
     */
    public List<HierarchicName> getComponentDependencies();

    /**
     * Retrieve a parameter by layering the different parameter objects
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue a default value to return if no parameter is
     *            configured for the name
     * @return the value of the parameter, the defaultValue if no parameter is
     *         configured
     */
    public Object getParameter(String name, DataContext dataContext, Object defaultValue);

    /**
     * Gets the parameter value as a string. The valeu can be also a fixed
     * string. If the parameter is not defined null is returned.
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @return the string value of the parameter or null, if no parameter is
     *         defined
     */
    public String getStringParameter(String name, DataContext dataContext);

    /**
     * Gets the parameter value as a string. The valeu can be also a fixed
     * string.
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue the default value, if the parameter is not defined
     * @return the string value of the parameter or the defaultValue, if no
     *         parameter is defined
     */
    public String getStringParameter(String name, DataContext dataContext, String defaultValue);

    /**
     * Gets the value of a parameter as an int
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue return value in case the parameter is not defined
     * @return the value of the parameter as an int if defined, otherwise the
     *         defaultValue
     */
    public int getIntParameter(String name, DataContext dataContext, int defaultValue);

    /**
     * Gets the parameter as an boolean value
     * @param name of the parameter
     * @param dataContext the context to use
     * @param defaultValue value to use, if the parameter is not set
     * @return the boolean value of the parameter or defaultValue if the
     *         parameter is not set
     */
    public boolean getBooleanParameter(String name, DataContext dataContext, boolean defaultValue);

    /**
     * supports a layering of ParameterContainers
     * @param name the of the parameter
     * @return true: the parameter is found
     */
    public boolean hasParameter(String name);
}
