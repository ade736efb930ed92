package de.obvetec.forms;

import de.obvetec.forms.type.DynamicParameterConfigurable;

/**
 * Adapts DynamicParameterConfigurable to DynamicParameters. Every method forwards to the object
 * returned by getParameters(), so the layering order and the conversions are exactly those of that
 * object. Nothing is cached here, so each call sees the object's current calculators and fixed
 * values. getComponentDependencies is not declared in this class and must come from the
 * superclass.
 */
public class DynamicParametersBase extends DynamicParameterConfigurable implements DynamicParameters {

    /**
     * Retrieve a parameter by layering the different parameter objects
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue a default value to return if no parameter is
     *            configured for the name
     * @return the value of the parameter, the defaultValue if no parameter is
     *         configured
     * @see de.obvetec.forms.DynamicParameters#getParameter(java.lang.String, de.obvetec.forms.DataContext, java.lang.Object)
     */
    public Object getParameter(String name, DataContext dataContext, Object defaultValue) {
        // The default is returned only when neither layer yields a value.
        return getParameters().getParameter(name, dataContext, defaultValue);
    }

    /**
     * Gets the parameter value as a string. The valeu can be also a fixed
     * string. If the parameter is not defined null is returned.
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @return the string value of the parameter or null, if no parameter is
     *         defined
     * @see de.obvetec.forms.DynamicParameters#getStringParameter(java.lang.String, de.obvetec.forms.DataContext)
     */
    public String getStringParameter(String name, DataContext dataContext) {
        // The result is null when the name is undefined.
        return getParameters().getStringParameter(name, dataContext);
    }

    /**
     * Gets the parameter value as a string. The valeu can be also a fixed
     * string.
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue the default value, if the parameter is not defined
     * @return the string value of the parameter or the defaultValue, if no
     *         parameter is defined
     * @see de.obvetec.forms.DynamicParameters#getStringParameter(java.lang.String, de.obvetec.forms.DataContext, java.lang.String)
     */
    public String getStringParameter(String name, DataContext dataContext, String defaultValue) {
        return getParameters().getStringParameter(name, dataContext, defaultValue);
    }

    /**
     * Gets the value of a parameter as an int
     * @param name the name of the parameter
     * @param dataContext the context to use
     * @param defaultValue return value in case the parameter is not defined
     * @return the value of the parameter as an int if defined, otherwise the
     *         defaultValue
     * @see de.obvetec.forms.DynamicParameters#getIntParameter(java.lang.String, de.obvetec.forms.DataContext, int)
     */
    public int getIntParameter(String name, DataContext dataContext, int defaultValue) {
        // The default also serves when the value cannot be read as an int.
        return getParameters().getIntParameter(name, dataContext, defaultValue);
    }

    /**
     * Gets the parameter as an boolean value
     * @param name of the parameter
     * @param dataContext the context to use
     * @param defaultValue value to use, if the parameter is not set
     * @return the boolean value of the parameter or defaultValue if the
     *         parameter is not set
     * @see de.obvetec.forms.DynamicParameters#getBooleanParameter(java.lang.String, de.obvetec.forms.DataContext, boolean)
     */
    public boolean getBooleanParameter(String name, DataContext dataContext, boolean defaultValue) {
        // The default is used only when the parameter is not set.
        return getParameters().getBooleanParameter(name, dataContext, defaultValue);
    }

    /**
     * supports a layering of ParameterContainers
     * @param name the of the parameter
     * @return true: the parameter is found
     * @see de.obvetec.forms.DynamicParameters#hasParameter(java.lang.String)
     */
    public boolean hasParameter(String name) {
        // Either a calculator or a fixed value makes the name known.
        return getParameters().hasParameter(name);
    }

}
