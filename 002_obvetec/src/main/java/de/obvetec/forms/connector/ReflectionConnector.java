package de.obvetec.forms.connector;

import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.FormContext;
import de.obvetec.forms.ParameterConfiguration;
import de.obvetec.util.BeanAccess;
import de.obvetec.util.ReflectionException;
import de.obvetec.util.ReflectionHelper;
import de.obvetec.util.naming.HierarchicName;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The <code>ReflectionConnector</code> maps an entity object within a
 * form using reflection techniques for value access. The given connector
 * instance (<code>dataObject</code>) must implement a specific interface
 * for access either bean-style by standard getter and setter methods or
 * has a generic read/write access via <code>getValue()/setValue()</code>.
 * </p>
 * For details about bean-style access see <code>BeanAccess</code>
 * documentation.
 * </p>
 * <b><a name="writeMethod">Write Method</a></b><br>
 * One special feature of the <code>ReflectionConnector</code> is the
 * possibility of calling a specific write method during form data submission.
 * This allows the backend entity to modify (and persist) all or some of the
 * accessible values.
 * </p>
 * 
 * @see de.obvetec.util.BeanAccess
 * @see de.obvetec.forms.connector.NamedSubmission
 * @see de.obvetec.forms.connector.FormStateListener
 */
public class ReflectionConnector extends StructuredConnector
	implements NamedSubmission, FormStateListener {

	/**
	 * The logger instance of this class.
	 */
	private static final Logger logger =
		Logger.getLogger(ReflectionConnector.class);

	/**
	 * Name of optional parameter <code>write-method</code>.
	 * <p>
	 * Contains the name of a method which is executed by the connector on
	 * submission. It can be used to persist the modified data. This method
	 * must not have parameters.
	 * </p>
	 *
	 */
	public static final String PARAM_WRITE_METHOD = "write-method";

	/**
	 * Name of optional parameter <code>data-class</code>.
	 */
	public static final String PARAM_DATA_CLASS = "data-class";

	/**
	 * The object to be mapped.
	 */
	private Object dataObject;
	
	/**
	 * Bean-style accessor for the class of dataObject. It is null until a non-null data object is
	 * known, either from the constructor or from initByParameters.
	 */
	private BeanAccess beanAccess;

	/**
	 * Optional update method name.
	 */
	private String writeMethod = null;

	/**
	 * Object data class as configured with <code>data-class</code> parameter.
	 */
	private Class dataClass = null;
	
	/**
	 * Reflexive method <code>getValue</code>
	 */
	private Method getValueMethod = null;
	
	/**
	 * Reflexive method <code>setValue</code>
	 */
	private Method setValueMethod = null;
	
	/**
	 * Like getValueMethod and setValueMethod, this is looked up on first use and then cached for
	 * the class dataObject had at that moment.
	 */
	private Method getValueTypeMethod = null;

	/**
	 * Creates a new instance for the given data object as entity.
	 *
	 * @param dataObject the object to be connected, may be <code>null</code>
	 */
	public ReflectionConnector(Object dataObject) {
		this.dataObject = dataObject;
		// A null data object leaves beanAccess unset. initByParameters must then create the object
		// from the configured data class.
		if (dataObject != null) {
			beanAccess = BeanAccess.getInstance(dataObject.getClass());
		}
	}

	/**
	 * Returns a new instance of a <code>DataConnector</code> as an connector's
	 * instance factory.
	 *
	 * @param dataObject the object to be connected, may be <code>null</code>
	 */
	public static ReflectionConnector getInstance(Object dataObject) {
		return new ReflectionConnector(dataObject);
	}
	
	/**
	 * Class.getMethod only finds public methods, including inherited ones. If the data object has
	 * no public getValue(String), NoSuchMethodException is thrown.
	 */
	private Method getGetValueMethod() throws NoSuchMethodException {
		if (getValueMethod == null) {
			getValueMethod = dataObject.getClass().getMethod(
					"getValue", new Class[] {String.class});
		}
		return getValueMethod;
	}

	private Method getSetValueMethod() throws NoSuchMethodException {
		if (setValueMethod == null) {
			setValueMethod = dataObject.getClass().getMethod(
					"setValue", new Class[] {String.class, Object.class});
		}
		return setValueMethod;
	}

	private Method getGetValueTypeMethod() throws NoSuchMethodException {
		if (getValueTypeMethod == null) {
			getValueTypeMethod = dataObject.getClass().getMethod(
					"getValueType", new Class[] {String.class});
		}
		return getValueTypeMethod;
	}
	
	/**
	 * Logs both the bean-style failure and the generic-access failure. Stack traces are written
	 * only when debug logging is enabled; otherwise only the messages are logged.
	 */
	private void logExceptions(Exception e1, Exception e2) {
		if (logger.isDebugEnabled()) {
			logger.error(e1.getMessage(), e1);
			logger.error(e2.getMessage(), e2);
		}
		else {
			logger.error(e1.getMessage());
			logger.error(e2.getMessage());
		}
	}
	
	
	
	

	/**
	 * Reads and sets the optional <code>write-method</code> configuration
	 * parameter, besides the inherited values of <code>StructuredConnector</code>.
	 *
	 * @param connectorConfiguration the configuration as read from the DSF
	 * @throws DefinitionException in case of errors in definition
	 */
	@Override
	public void initByParameters(ParameterConfiguration connectorConfiguration)
		throws DefinitionException {
		super.initByParameters(connectorConfiguration);
		// The configuration must be a ConnectorConfigurationImpl; any other implementation fails
		// here with a ClassCastException.
		ConnectorConfigurationImpl connectorConfigurationImpl =
			(ConnectorConfigurationImpl)connectorConfiguration;
		writeMethod = connectorConfiguration.getParameter(PARAM_WRITE_METHOD,
				(String)null);
		// Resolves to the data-class parameter, else to the configuration's own data class, else
		// null.
		Class dataClass = getDataClass(connectorConfigurationImpl);
		// There are three cases. A null object is instantiated from the data class. An object that
		// is not an instance of the data class is converted by a static factory. Any other object
		// is kept as is.
		if (dataObject == null) {
			if (dataClass == null) {
				throw new DefinitionException(
					"A ReflectionConnector with dataObject <null> must define a "
					+ "default '" + PARAM_DATA_CLASS + "' parameter.");
			}
			else {
				try {
					// Requires an accessible no-argument constructor. Any failure becomes a
					// DefinitionException naming the class.
					dataObject = dataClass.newInstance();
				}
				catch(Exception e) {
					logger.error(e.getMessage(), e);
					throw new DefinitionException("data object could not be created "
							+ "for class '" + dataClass.getName() + "'");
				}
			}
		}
		else {
			// dataObject must be assignable from class (this is a
			// feasibility check)
			if (dataClass != null && !(dataClass.isAssignableFrom(dataObject.getClass()))) {
				// specific method then try static construction
				String methodName = connectorConfigurationImpl.getMethodName();
				// The factory is looked up on the data class. It must return that class and accept
				// the given object as its only argument. Without a configured method name,
				// getInstance is used.
				if (methodName == null) {
					methodName = "getInstance";
				}
				try {
					dataObject = ReflectionHelper.executeMatchingReturningMethod(
							dataClass, methodName, dataClass, new Object[] { dataObject });
				}
				catch (ReflectionException e) {
					logger.error(e.getMessage(), e);
					throw new DefinitionException("data object could not be created "
							+ "for class '" + dataClass.getName() + "' with parameter " +
							dataObject, e);
				}
			}
		}
		// we've got an entity object now
		beanAccess = BeanAccess.getInstance(dataObject.getClass());
	}

	/**
	 * Gets the object's class optionally overridden by the configuration's
	 * <code>data-class</code> parameter.
	 *
	 * @param connectorConfiguration the configuration as read from DSF
	 * @return the data class or <code>null</code> if nothing was configured
	 * @throws DefinitionException in case of invalid class definition
	 */
	private Class getDataClass(ConnectorConfigurationImpl connectorConfiguration)
		throws DefinitionException {
		// Resolved only on the first call and cached in the field. A data-class parameter takes
		// precedence over the configuration's data class.
		if (dataClass == null) {
			String className = connectorConfiguration.getParameter(PARAM_DATA_CLASS,
					(String)null);
			if (className == null) {
				dataClass = connectorConfiguration.getDataClass();
			}
			else {
				try {
					dataClass = Class.forName(className);
				}
				catch(ClassNotFoundException e) {
					logger.error(e.getMessage(), e);
					throw new DefinitionException("data class '" + className
							+ "' does not exist.");
				}
			}
		}
		return dataClass;
	}

	/**
	 * Gets the data connector with the given name. A new Connector object
	 * is always returned.
	 *
	 * @param groupName the values group's name, not null
	 * @return the sub connector, never null
	 */
	@Override
	public DataConnector getGroupConnector(String groupName) {
		// A null group value is replaced by a new empty instance of the element's type. That
		// instance is not written back to the data object here. If no instance can be created, the
		// returned connector has a null data object.
		Object groupObject = getValue(groupName);
		if (groupObject == null) {
			// create new grouped instance for first access
			groupObject = createEmptyValueInstance(groupName);
		}
		return new ReflectionConnector(groupObject);
	}

	/**
	 * Returns the given repeating groups's data connector or <code>null</code>
	 * if the connected value is no container (array or list) or the row
	 * could not be provided.
	 *
	 * @param repeatName the repeat group's local name
	 * @param repeatIndex the position
	 *
	 * @return null or a ReflectionConnector for the row object
	 */
	@Override
	protected DataConnector getRepeatGroupConnector(String repeatName, int repeatIndex) {
		Object repeat = getValue(repeatName);
		// A listSize of -1 marks a value that is neither an array nor a List.
		int listSize = -1;
		Object repeatObject = null;
		if (repeat != null && repeat.getClass().isArray()) {
			listSize = Array.getLength(repeat);
			if (repeatIndex < listSize) {
				repeatObject = Array.get(repeat, repeatIndex);
			}
		}
		else if (repeat instanceof List) {
			listSize = ((List)repeat).size();
			if (listSize > repeatIndex) {
				repeatObject = ((List)repeat).get(repeatIndex);
			}
		}
		else {
			logger.warn(repeatName + " may be not a repeat element");
		}
		// An index equal to the size means a new row; it gets an empty instance, which is not
		// added to the container. For example, with size 3, index 3 yields a new row. Index 5 also
		// yields one, but is logged as an error with a stack trace.
		if (listSize > -1) {
			if (listSize <= repeatIndex) {
				repeatObject = createEmptyValueInstance(repeatName);
				if (listSize < repeatIndex) {
					logger.error("problem with position of new repeat row (old size: " +
							listSize + ", new position: " + repeatIndex + ")",
							new Exception());
				}
			}
			if (repeatObject != null) {
				return new ReflectionConnector(repeatObject);
			}
			else {
				// An existing row holding null, or an empty instance that could not be created,
				// results in null.
				logger.warn("row " + repeatIndex + " in " + repeatName + " does not exists");
			}
		}
		return null;
	}

	/**
	 * Creates an empty instance of the given element's data type. The type is
	 * taken from the element's getter, otherwise from a method
	 * <code>getValueType</code> in the backing data object.
	 *
	 * @param localName the element's name
	 */
	private Object createEmptyValueInstance(String localName) {
		// Any failure, including a missing getValueType method or a class without a usable
		// no-argument constructor, is logged and yields null.
		try {
			Class returnType = null;
			try {
				returnType = getValueType(localName);
			}
			catch (NoSuchMethodException nsme) {
				logger.error(nsme.getMessage(), nsme);
			}
			// The getter gives no usable type, for example when its type argument is neither a
			// class nor a parameterized type. The data object's getValueType(String) is asked
			// instead.
			if (returnType == null) {
				returnType = (Class)getGetValueTypeMethod().invoke(dataObject, 
						new Object[] { localName });
			}
			return returnType.newInstance();
		}
		catch (Exception e) {
			logger.error("could not create group data instance", e);
			return null;
		}
	}
	
	/*
	 * Gets the given element's data type from the backing data object. This assumes
	 * to have a getter (standard JavaBean) for the named value and uses reflection
	 * to identify the data type.
	 */
	private Class getValueType(String localName) throws NoSuchMethodException {
		// Arrays yield their component type, and parameterized types yield their first type
		// argument, raw if that is parameterized itself. For example, Address[] gives Address,
		// List<Address> gives Address, and List<Map<String, Address>> gives Map.
		String methodName = buildGetMethodName(localName);
		Method gettter = ReflectionHelper.getMatchingReturningMethod(dataObject.getClass(),
				methodName, Object.class, new Object[] {});
		Type returnType = gettter.getGenericReturnType();
		if (returnType instanceof Class) {
			Class typeClass = ((Class)returnType);
			if (typeClass.isArray()) {
				return typeClass.getComponentType();
			}
			else {
				return typeClass;
			}
		}
		else { // parameterized type, e.g. a List
			Type[] typeArguments = ((ParameterizedType)returnType).getActualTypeArguments();
			if (typeArguments[0] instanceof Class) {
				return (Class)typeArguments[0];
			}
			else if (typeArguments[0] instanceof ParameterizedType) {
				return (Class)((ParameterizedType)typeArguments[0]).getRawType();
			}
		}
		return null;
	}

	/*
	 * Builds the getter method name to a given value's local name.
	 *
	 * @param groupName valid property name
	 * @return built method's name
	 */
	private static String buildGetMethodName(String groupName) {
		return ReflectionHelper.splitAndMakeCamelHumps("get", groupName);
	}

	/**
	 * Gets the value for the given local name. An attempt is made to use a
	 * JavaBean style getter otherwise the generic <code>getValue()</code>
	 * will be called.
	 *
	 * @param localName name of the value to be returned
	 */
	@Override
	public Object getValue(String localName) {
		// Bean-style access is tried first, then the generic getValue(String). If both fail, null
		// is returned, so a missing element looks the same as a null value to callers.
		Exception exc;
		try {
			return beanAccess.get(dataObject, localName);
		}
		catch (ReflectionException re) {
			exc = re;
		}
		catch (NoSuchMethodException nsme) {
			exc = nsme;
		}
		try {
			return getGetValueMethod().invoke(dataObject, new Object[] { localName });
		}
		catch (Exception e) {
			logExceptions(exc, e);
			logger.warn("returning value null for element " + localName);
			return null;
		}
	}

	/**
	 * Gets the repeat count for the given repeat group. This is a convenience
	 * method internally using the method <code>getValue</code>. So if the entity
	 * provides either JavaBean style getters or the generic <code>getValue()</code>
	 * method will return the number of repeats for the named group. If neither
	 * method does return a list of one of these entity access methods you must
	 * override this behaviour.
	 *
	 * @param localName the value's local name
	 */
	@Override
	public int getRepeatCount(String localName) {
		// Only Lists and arrays count as repeats. Null or any other value gives 0 and a warning.
		Object repeat = getValue(localName);
		if (repeat instanceof List) {
			return ((List)repeat).size();
		}
		else if (repeat != null && repeat.getClass().isArray()) {
			return Array.getLength(repeat);
		}
		else {
			logger.warn(localName + " may be not a repeat element");
		}
		return 0;
	}

	/**
	 * Sets the value for the given local name. An attempt is made to use a
	 * JavaBean style setter otherwise the generic <code>setValue()</code>
	 * will be called.
	 *
	 * @param localName name of the value to be set
	 * @param value to be set to the named data element
	 */
	@Override
	public void setValue(String localName, Object value) {
		// The setter name is "set" plus the camel-humped local name, called with the value as its
		// only argument. Only a ReflectionException leads to the generic setValue(String, Object).
		String methodName = ReflectionHelper.splitAndMakeCamelHumps("set", localName);
		try {
			ReflectionHelper.executeMatchingMethod(dataObject, methodName, new Object[]{value});
		}
		catch (ReflectionException e) {
			try {
				getSetValueMethod().invoke(dataObject, new Object[] { localName, value });
			}
			catch (Exception e1) {
				// The thrown exception carries no cause; both failures are only visible in the
				// log.
				logExceptions(e, e1);
				throw new RuntimeException("Could not set value for element '" +
											localName + "'");
			}
		}
	}

	/// ---- from interface NamedSubmission ------------------------------------------

	/**
	 * Submits all values to the given data object. If the data object has a
	 * configured write method accepting the given name, it is called with that
	 * name; otherwise the write method without parameters is executed, if
	 * configured.
	 *
	 * @param name the submit button's name to be submitted
	 */
	public Object submitValues(HierarchicName name) {
		// submitBottomUp always runs before any write method is invoked.
		submitBottomUp();
		// A write method accepting the submit name is preferred, and the first match is used.
		// Without one, the parameterless write method runs, if configured.
		List<Method> methods = ReflectionHelper.findMatchingMethods(dataObject.getClass(),
				writeMethod, new Object[] { name });
		if (methods.size() > 0) {
			try {
				methods.get(0).invoke(dataObject, new Object[] { name });
				return dataObject;
			}
			catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException)cause;
				}
				else {
					throw new RuntimeException(cause);
				}
			}
			catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException)cause;
				}
				else {
					throw new RuntimeException(e);
				}
			}
		}
		else {
			executeSubmitMethod();
			return dataObject;
		}
	}
	
	/// ---- from interface Connector ------------------------------------------
	
	/**
	 * Returns the data object. If <code>write-method</code> is configured the
	 * method will be called before returning the associated DTO.
	 */
	public Object submitValues() {
		submitBottomUp();
		executeSubmitMethod();
		return dataObject;
	}
	
	/*
	 * This method performs the submission which is to call the configured
	 * write method without parameters, if any.
	 */
	private void executeSubmitMethod() {
		// Without a configured write-method, submission only returns the data object.
		if (writeMethod != null) {
			try {
				ReflectionHelper.executeMatchingMethod(dataObject, writeMethod,
						new Object[] {});
			}
			catch (ReflectionException e) {
				logger.error("could not execute write method", e.getCause());
				// The target exception is rethrown so callers see the write method's own failure
				// rather than the reflection wrapper.
				Throwable targetExc = e.getTargetException();
				if (targetExc instanceof RuntimeException) {
					throw (RuntimeException)targetExc;
				}
				else {
					throw new RuntimeException("could not execute write method", targetExc);
				}
			}
		}
	}

	/// ---- from interface FormStateListener ------------------------------------------

	/**
	 * Forwards a method call to the connected object if it implements
	 * <code>FormStateListener</code> as well.
	 */
	public void formLost(FormContext form) {
		// Data objects that do not implement FormStateListener ignore the call.
		if (dataObject instanceof FormStateListener) {
			((FormStateListener)dataObject).formLost(form);
		}
	}

	/**
	 * Forwards a method call to the connected object if it implements
	 * <code>FormStateListener</code> as well.
	 */
	public void formRegained(FormContext form) {
		if (dataObject instanceof FormStateListener) {
			((FormStateListener)dataObject).formRegained(form);
		}
	}

	/**
	 * Forwards a method call to the connected object if it implements
	 * <code>FormStateListener</code> as well.
	 */
	public void formClosed(FormContext form) {
		if (dataObject instanceof FormStateListener) {
			((FormStateListener)dataObject).formClosed(form);
		}
	}

	/**
	 * Forwards a method call to the connected object if it implements
	 * <code>FormStateListener</code> as well.
	 */
	public void formRemoved(FormContext form) {
		if (dataObject instanceof FormStateListener) {
			((FormStateListener)dataObject).formRemoved(form);
		}
	}

	/**
	 * Forwards a method call to the connected object if it implements
	 * <code>FormStateListener</code> as well.
	 */
	public void formRestored(FormContext form) {
		if (dataObject instanceof FormStateListener) {
			((FormStateListener)dataObject).formRestored(form);
		}
	}

	/**
	 * Returns <code>true</code> if the connected object implements
	 * <code>FormStateListener</code> as well.
	 */
	public boolean hasFormStateListener() {
		return dataObject instanceof FormStateListener;
	}

	
	// -------------------- protected Methods -------------------------------------------

	protected Object getDataObject() {
		return dataObject;
	}
	
}
