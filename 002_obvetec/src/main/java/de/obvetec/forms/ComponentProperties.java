/*
 * Resolves a component type name to its FormComponent class and configuration. The class comes
 * from an explicit class property, from a table of special type names, or from the camel-cased
 * type name plus "Component" in this package. The class's simple name, minus a trailing
 * "Component", becomes the component name. An optional serializer class is loaded from the
 * serializer group. Renderer class names are read per render type from the renderer group.
 */
package de.obvetec.forms;

import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.serializer.Serializer;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.ReflectionHelper;

import java.util.HashMap;
import java.util.Map;

public class ComponentProperties {

    private PropertiesGroup properties = null;

    public static final String PROP_CLASS = "class";

    private final String typeName;

    private final String componentName;

    private final Class<FormComponent> componentClass;

    private Class<Serializer> serializerClass;

    private static final Map<String, String> specialTypeNames = new HashMap<String, String>();


    @SuppressWarnings("unchecked")
    ComponentProperties(String typeName, PropertiesGroup propertiesGroup) throws ClassNotFoundException {
        specialTypeNames.put("datetime", "DateTimeComponent");
        specialTypeNames.put("timecontrol", "TimeControlComponent");
        specialTypeNames.put("multiselect", "MultiSelectComponent");

        this.typeName = typeName;
        properties = propertiesGroup;
        if (properties == null)
            properties = new PropertiesGroup(new HashMap<String, String>(), typeName);
        componentClass = loadComponentClass();

        String name = componentClass.getSimpleName();
        // 9 is the length of "Component", e.g. DateTimeComponent gives DateTime.
        if (name.endsWith("Component"))
            componentName = name.substring(0, name.length() - 9);
        else
            componentName = name;

        // The serializer class is loaded only when the serializer group has a class entry;
        // otherwise getSerializerClass returns null.
        String className = getSerializerConfig().get(PROP_CLASS);
        if (className != null)
            serializerClass = (Class<Serializer>)Class.forName(className);
    }

    public Class<FormComponent> getComponentClass() {
        return componentClass;
    }

    /**
     * An explicit class property is used verbatim. Otherwise "datetime", "timecontrol" and
     * "multiselect" map to fixed class names, and any other type is camel-cased and given the
     * "Component" suffix, all in FormComponent's package.
     */
    private Class<FormComponent> loadComponentClass() throws ClassNotFoundException {
        String className = properties.get(PROP_CLASS);
        if (className == null) {
            String packageName = FormComponent.class.getPackage().getName();
            className = specialTypeNames.get(typeName);
            if (className == null)
                className = ReflectionHelper.splitAndMakeCamelHumps(null, typeName)
                          + "Component";
            className = packageName + "." + className;
        }
        return (Class<FormComponent>)Class.forName(className);
    }

    public PropertiesGroup getSerializerConfig() {
        return properties.getPropertiesGroup("serializer");
    }

    public Class<? extends Serializer> getSerializerClass() {
        return serializerClass;
    }

    public String getRendererClassName(RenderType type) {
        // The key is the render type's lowercased string plus ".class", e.g. a type printing HTML
        // reads html.class.
        return getRendererConfig().get(type.toString().toLowerCase() + "." + PROP_CLASS);
    }

    public PropertiesGroup getRendererConfig() {
        return properties.getPropertiesGroup("renderer");
    }


    String getType() {
        return typeName;
    }

    public String getComponentName() {
        return componentName;
    }
}
