/*
 * Holds a connector class plus an optional data class, factory method and method name, and builds
 * connector instances from them by reflection. createConnector tries constructors first. It calls
 * a static or factory-produced method when that fails or when a factory or method name is
 * configured. A ParameterizedConnector is then initialised with this configuration's parameters.
 * getDefinedFields reuses the same path with null data. Read and write flags default to true, and
 * the set-error policy to SETALL.
 */
package de.obvetec.forms.connector;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.forms.type.DefinedFields;
import de.obvetec.util.ReflectionException;
import de.obvetec.util.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public final class ConnectorConfigurationImpl extends ParameterConfiguration implements ConnectorConfiguration
{
	private static final Logger logger = Logger.getLogger(ConnectorConfigurationImpl.class);

	private final Class<ConnectorBase> connectorClass;

	/**
	 * When set, constructors and methods are looked up with exactly this parameter type instead of
	 * by matching the argument.
	 */
	private Class dataClass = null;

	/**
	 * Name of a no-argument method on the connector class whose result becomes the receiver for
	 * methodName; null means methodName is called statically.
	 */
	private String factoryMethod;

	/**
	 * Method that builds the connector; when it and factoryMethod are null, constructors are used
	 * first and the method path falls back to getInstance.
	 */
	private String methodName;

	private boolean readData = true;

	private boolean writeData = true;

	private OnSetError onSetError = OnSetError.SETALL;

	@SuppressWarnings("unchecked")
	public ConnectorConfigurationImpl(Class<ConnectorBase> connectorClass) throws DefinitionException
	{
		// Rejects non-connector classes up front, so later code can rely on connectorClass being a
		// ConnectorBase type.
		if (!ConnectorBase.class.isAssignableFrom(connectorClass))
			throw new DefinitionException("configured class does not implement " + ConnectorBase.class);
		this.connectorClass = connectorClass;
	}

	public ConnectorConfigurationImpl(String className) throws DefinitionException
	{
		this(getConnectorClass(className));
	}

	private static Class<ConnectorBase> getConnectorClass(String className) throws DefinitionException
	{
		Class<ConnectorBase> connectorClass;
		try
		{
			// The name is resolved by ReflectionHelper, with this package and the suffix
			// "Connector" passed alongside it. A missing class is logged and reported as a
			// DefinitionException.
			connectorClass = ReflectionHelper.<ConnectorBase> getClassByName(className, "de.obvetec.forms.connector", "Connector");
		}
		catch (ClassNotFoundException e)
		{
			logger.error(e.getMessage(), e);
			throw new DefinitionException("could not find connector class " + className);
		}
		if (!ConnectorBase.class.isAssignableFrom(connectorClass))
			throw new DefinitionException("configured class does not implement " + ConnectorBase.class);
		return connectorClass;
	}

	public ConnectorConfigurationImpl(Class<ConnectorBase> connectorClass, String factoryMethod, String methodName)
			throws DefinitionException
	{
		this(connectorClass);
		this.factoryMethod = factoryMethod;
		this.methodName = methodName;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setFactoryMethod(String factoryMethod)
	{
		this.factoryMethod = factoryMethod;
	}

	public void setDataClass(Class dataClass)
	{
		this.dataClass = dataClass;
	}

	public void setDataClass(String dataClassName) throws DefinitionException
	{
		if (dataClassName != null)
			try
			{
				setDataClass(Class.forName(dataClassName));
			}
			catch (ClassNotFoundException e)
			{
				logger.error(e.getMessage(), e);
				throw new DefinitionException("could not find data class for connector" + dataClassName);
			}
	}

	public void setReadData(boolean readData)
	{
		this.readData = readData;
	}

	public void setWriteData(boolean writeData)
	{
		this.writeData = writeData;
	}

	public boolean readData()
	{
		return readData;
	}

	public boolean writeData()
	{
		return writeData;
	}

	public DefinedFields getDefinedFields() throws DefinitionException
	{
		// The class check avoids building a connector only to find it has no field definitions;
		// the instance is created with null data.
		if (DefinedFields.class.isAssignableFrom(connectorClass))
		{
			ConnectorBase connector = createConnector(null);
			if (connector instanceof DefinedFields)
				return (DefinedFields) connector;
		}
		return null;
	}

	public ConnectorBase createConnector(Object data) throws DefinitionException
	{
		ConnectorBase connector = createConnectorInstance(data);

		// Initialisation runs after creation on both the constructor and the method path, so
		// factory-made connectors get their parameters too.
		if (connector instanceof ParameterizedConnector)
			((ParameterizedConnector) connector).initByParameters(this);

		return connector;
	}

	private ConnectorBase createConnectorInstance(Object data) throws DefinitionException
	{
		boolean isReflectionConnector = ReflectionConnector.class.isAssignableFrom(connectorClass);
		// Local copy so that the getInstance default never changes the configured field. A
		// ReflectionConnector reads the method name itself, as the data class's factory method.
		String methodName = isReflectionConnector ? null : this.methodName;

		// Constructor path. Any exception not raised inside the constructor itself falls through
		// to the method path below.
		if (factoryMethod == null && methodName == null) try
		{
			Constructor<ConnectorBase> constructor;

			// With null data, a public no-argument constructor is tried first. If it is missing or
			// fails, construction continues with null as the single argument.
			if (data == null) try
			{
				constructor = connectorClass.getConstructor();
				return constructor.newInstance();
			}
			catch (NoSuchMethodException e)
			{
				// no default constructor...
			}
			catch (Exception e)
			{
				logger.warn(e.getMessage());
			}

			// Example: data "42" with no data class lets ReflectionHelper pick a constructor
			// matching a String argument. With a data class set, only the constructor taking
			// exactly that type is used.
			if (dataClass == null || isReflectionConnector)
			{
				return (ConnectorBase) ReflectionHelper.executeMatchingConstructor(connectorClass, new Object[] { data });
			}
			constructor = connectorClass.getConstructor(dataClass);
			return constructor.newInstance(data);
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
			{
				logger.info(e.getMessage(), e);
			}
			else
			{
				logger.info(e.getMessage());
			}
			// Exceptions thrown by the connector's own constructor are rethrown as definition
			// errors instead of trying the factory methods.
			if (e instanceof ReflectionException && e.getCause() instanceof InvocationTargetException)
				throw new DefinitionException("Error while executing constructor", ((ReflectionException) e).getTargetException());
			if (e instanceof InvocationTargetException)
				throw new DefinitionException("Error while executing constructor", e);
			// just fail over and create connector by factory methods below....
		}
		if (methodName == null)
			methodName = "getInstance";

		try
		{
			Object factory = null;
			if (factoryMethod != null)
			{
				// The factory object comes from a no-argument method on the connector class and
				// becomes the receiver for methodName.
				factory = ReflectionHelper.executeMatchingReturningMethod(connectorClass, factoryMethod, Object.class, new Object[] {});
			}

			Method method;
			// A no-argument method is tried only for null data and non-reflection connectors; if
			// it is absent or fails, the method is called with data as its argument.
			if (data == null && !isReflectionConnector) try
			{
				method = connectorClass.getMethod(methodName);
				return (ConnectorBase) method.invoke(factory);
			}
			catch (NoSuchMethodException e)
			{
				// no no-args-method...
			}
			catch (Exception e)
			{
				logger.warn(e.getMessage());
			}

			if (dataClass == null || isReflectionConnector)
			{
				// Without a data class, the method is chosen by matching the argument and must
				// return a ConnectorBase.
				return (ConnectorBase) ReflectionHelper.executeMatchingReturningMethod(factory != null ? factory : connectorClass, methodName,
						ConnectorBase.class, new Object[] { data });
			}

			method = connectorClass.getMethod(methodName, dataClass);
			// Invoking on a null factory requires the method to be static.
			return (ConnectorBase) method.invoke(factory, data);
		}
		catch (Exception e)
		{
			// Any failure on the method path ends creation with a DefinitionException naming the
			// connector and the data class.
			logger.error(e.getMessage(), e);
			throw new DefinitionException("Could not create instance of connector " + connectorClass + " for data class "
					+ (data == null ? "<null>" : data.getClass()), e);
		}
	}

	Class getDataClass()
	{
		return dataClass;
	}

	public void setOnSetError(String onSetError)
	{
		this.onSetError = OnSetError.getInstance(onSetError);
	}

	public OnSetError getOnSetError()
	{
		return onSetError;
	}

}
