/*
 * Finds a default converter for a pair of component class and renderer class by building a class
 * name from their simple names and instantiating it reflectively. Requests go through getOrCreate
 * on a static TwoKeyMap, whose createValue hook calls createDefaultConverter. A DateComponent with
 * a renderer whose first type argument is String, for example, resolves to DateToStringConverter
 * in this package.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.FormComponent;
import de.obvetec.forms.render.ComponentRenderer;
import de.obvetec.forms.render.html.TextRenderer;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.TwoKeyMap;

/**
 * this class is factory for default converters that are optionally used if pair of renderer and value type has no
 * custom declare converter. 
 * The default converter is resolved on the following template:
 * [{@link FormComponent} class name without "Component"]To[type argument name(s) of {@link ComponentRenderer}]Converter
 *
 */
public class DefaultConverterFactory {
    
    private static final TwoKeyMap<Class<? extends FormComponent>,Class<? extends ComponentRenderer>,ComponentConverter> types2converter = 
        new TwoKeyMap<Class<? extends FormComponent>,Class<? extends ComponentRenderer>,ComponentConverter>() {

            @Override
            public ComponentConverter createValue(Class<? extends FormComponent> key1, Class<? extends ComponentRenderer> key2) {
                // createValue declares no checked exceptions, so the InstantiationException is
                // wrapped in a RuntimeException.
                try {
                    return createDefaultConverter(key1, key2);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                }
            }
            
        };
    
    public static final String DEFAULT_PACKAGE = ComponentConverter.class.getPackage().getName();
    
    public static <V,O, C extends FormComponent<V>, R extends ComponentRenderer<O,?>> ComponentConverter<V,O> getDefaultConverter(Class<C> componentClass, Class<R> rendererClass) {
        // Unchecked cast: the map stores raw converters, so the type parameters are not verified
        // here.
        return (ComponentConverter)types2converter.getOrCreate(componentClass, rendererClass);
    }
    
    public static <V, C extends FormComponent<V>> ComponentConverter<V,String> getDefaultStringConverter(Class<C> componentClass) {
        // Default string converters are the ones found for TextRenderer.
        return getDefaultConverter(componentClass, TextRenderer.class);
    }
    
    private static ComponentConverter createDefaultConverter(Class<? extends FormComponent> componentClass, Class rendererClass) throws InstantiationException { //NOPMD allow using unparameterized class name
        // The simple class name must end with "Component", since its last nine characters are
        // dropped without a check.
        String componentName = componentClass.getName();
        // Drops the package and the trailing "Component", e.g. "de.obvetec.forms.DateComponent"
        // becomes "Date".
        componentName = componentName.substring(componentName.lastIndexOf('.') + 1, componentName.length() - "Component".length());
        // Runs outside the try below, so its RuntimeException reaches the caller unwrapped.
        String[] rendererTypeNames = getTypeArgumentName(rendererClass);

        String converterName = null;
        try {
            if (rendererTypeNames.length == 2) {
                // try combined type first
                converterName = DEFAULT_PACKAGE + '.' + componentName + "To" + rendererTypeNames[1] + rendererTypeNames[0] + "Converter";
                ComponentConverter converter = createConverter(converterName);
                // Null means no class of that name exists, so the single-type name is tried next.
                if (converter != null) {
                    return converter;
                }
            }
            // now create by default
            converterName = DEFAULT_PACKAGE + '.' + componentName + "To" + rendererTypeNames[0] + "Converter";
            // Returns null when this class is missing too, without raising an exception.
            return createConverter(converterName);
        } catch (Exception e) {
            // Failures inside the try, such as a class without an accessible no-argument
            // constructor or one not implementing ComponentConverter, become an
            // InstantiationException naming the class last tried, without the cause attached.
            throw new InstantiationException("could not instantiate converter class '" + converterName + "'");
        }
    }
    
    private static ComponentConverter createConverter(String converterName) throws InstantiationException, IllegalAccessException { //NOPMD allow using unparameterized class name
        try {
            Class converterClass = Class.forName(converterName);
            // Class.newInstance needs an accessible no-argument constructor.
            return (ComponentConverter)converterClass.newInstance();
        } catch (ClassNotFoundException ignore) {
            // converter not existing
            return null;
        }
    }
    
    private static String[] getTypeArgumentName(Class componentClass) {
        Class[] typeClasses = ReflectionHelper.getTypeArguments(componentClass, new int[] {0, 0});
        // The renderer must yield a first type argument; one name is returned when there is no
        // second, two names otherwise.
        if (typeClasses[0] == null) {
            throw new RuntimeException("could not extract class name from type argument");
        }
        String firstClassName = typeClasses[0].getName();
        // Only the part after the last dot is kept, so a nested class keeps its "Outer$Inner"
        // form.
        firstClassName = firstClassName.substring(firstClassName.lastIndexOf('.') + 1);
        if (typeClasses[1] == null) {
            return new String[] {firstClassName};
        } else {
            String secondClassName = typeClasses[1].getName();
            secondClassName = secondClassName.substring(secondClassName.lastIndexOf('.') + 1);
            return new String[] {firstClassName, secondClassName};
        }
    }
}
