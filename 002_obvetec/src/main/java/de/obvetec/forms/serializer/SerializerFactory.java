package de.obvetec.forms.serializer;

import de.obvetec.forms.ComponentProperties;
import de.obvetec.forms.EngineProperties;
import de.obvetec.forms.FormComponent;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.ReflectionHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Factory for Serializers.
 */
public class SerializerFactory
{
	private static final Logger logger = Logger.getLogger(SerializerFactory.class);
	
	/**
	 * Maps a component type name to one shared serializer instance. Serializers are reused across
	 * forms and threads.
	 */
	private final Map<String, Serializer> component2serializer = new HashMap<String, Serializer>();

	private static SerializerFactory instance = null;

	/**
	 * Lazily created. The factory reads EngineProperties when it is constructed.
	 */
	public static SerializerFactory getInstance()
	{
		if (instance == null) {
			instance = new SerializerFactory();
		}
		return instance;
	}
	
	private final EngineProperties properties = EngineProperties.getInstance();


	public FormSerializer getFormSerializer() {
		return new FormSerializerImpl();
	}

	/**
	 * Return the serializer implementation for a certain component
	 * type. A serializer class configured in the component properties
	 * takes precedence. Otherwise the factory will look for a class
	 * named <ComponentName>Serializer in the "serializer" subpackage
	 * of the component class. Should no such class be found,
	 * TextSerializer is returned for String-based components.
	 *
	 * @param component the component to return a serializer for
	 *
	 * @return a serializer for this component
	 */
	@SuppressWarnings("unchecked")
	public <T> Serializer<T> getComponentSerializer( FormComponent<T> component ) {
		// The serializer is chosen by component type alone. The component's value plays no part.
		return this.getDefaultSerializer(component.getType());
	}


	@SuppressWarnings("unchecked")
	public <T> Serializer<T> getDefaultSerializer(FormComponent<T> component) {
		return this.getDefaultSerializer(component.getType());
	}


	public Serializer getDefaultSerializer(String componentType)
	{
		// Lookup and creation happen under one lock, so each type is created at most once. A
		// creation failure throws before put, so nothing is cached and the next call tries again.
		synchronized (component2serializer)
		{
			Serializer serializer = this.component2serializer.get(componentType);
			if (serializer == null)
			{
				serializer = this.createDefaultSerializer(componentType);
				this.component2serializer.put(componentType, serializer );
			}
			return serializer;
		}
	}

	
	@SuppressWarnings("unchecked")
	private Serializer createDefaultSerializer(String componentType)
	{
		ComponentProperties cProperties = this.properties.getComponentProperties(componentType);
		Class<? extends Serializer> serializerClass = cProperties.getSerializerClass();
		if (serializerClass == null) {
			serializerClass = this.getDefaultSerializerClass(cProperties);
		}
		Serializer serializer;
		try
		{
			serializer = (Serializer) ReflectionHelper.createInstance(serializerClass);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		PropertiesGroup config = cProperties.getSerializerConfig();
		serializer.init(config.getPropertiesGroup("parameter"));

		return serializer;

	}


	@SuppressWarnings("unchecked")
	private Class<? extends Serializer> getDefaultSerializerClass(ComponentProperties cProperties)
	{
		String sPackage = cProperties.getComponentClass().getPackage().getName() 
			+ ".serializer.";
		// Example: a component class in package "p" with component name "Date" gives
		// "p.serializer.DateSerializer".
		String className = sPackage + cProperties.getComponentName() + "Serializer";
		try
		{
			return (Class<? extends Serializer>) Class.forName(className);
		} catch (ClassNotFoundException cnfe)
		{
			Class typeClass = ReflectionHelper.getTypeArgument(
					cProperties.getComponentClass(),0);
			// TextSerializer is the fallback only when the component class's first type argument
			// is String. Any other type makes the lookup fail.
			if (typeClass == String.class) {
				return TextSerializer.class;
			}
			logger.info(cnfe.getMessage());
			// kein default vorhanden, abbruch
			throw new RuntimeException("could not load serializer class " + className,cnfe);
		}
	}

}
