/*
 * Resolves a method, constructor or field from its configured name and evaluates it through
 * reflection when a value is requested. The definition check and both setters parse the name. A
 * dotted name with no unnamed inputs and no object input, or any dotted field name, is bound once
 * to a reflected member. Otherwise the class and member name are kept for a lookup at call time.
 * getValue then uses the bound member, a matching constructor, or a matching field or method on
 * the object input or on the class.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.util.ReflectionHelper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * invokes an arbitrary method/constructor/field via reflection.
 * @param fe:method specifies the name of the method to call (can be used for invoking
 * constructors). if {@literal <fe:object>} is used, a non-static field/method will be called
 * for this object; if {@literal <fe:object>} is not used or returns <code>null</code>, the
 * method/field must be static.
 * the method/constructor arguments are retrieved from the unnamed input calculators.
 * 
 * @param fe:field as alternative to fe:method, a field may be defined (e.g. 'myField'
 * or 'ExternalClass.MY_CONSTANT')
 * @param fe:object OPTIONAL used to retrieve a non-static field/method
 */
public class ReflectionCalculator
		extends InputCalculator<Object>
{
	private static final Logger logger = Logger.getLogger(ReflectionCalculator.class);

	public static final String PARAM_METHOD = "method";
	public static final String PARAM_FIELD = "field";
	public static final String PARAM_OBJECT = "object";

	/**
	 * Member bound at definition time for dotted names; it stays null when the member is looked up
	 * on each call.
	 */
	private AccessibleObject accessibleObject = null;

	private Class clazz;
	private String methodOrFieldName;
	private boolean isConstructor;
	private boolean isField;
	/**
	 * True when the definition has neither unnamed input calculators nor an object input; getValue
	 * then evaluates the bound member without a target or arguments.
	 */
	private boolean noParamsOrObjectAvailable;

	public void setMethodOrFieldName(String methodOrFieldName)
			throws DefinitionException
	{
		preloadAccessibleObject(methodOrFieldName, false);
	}

	public void setFieldName(String fieldName)
			throws DefinitionException
	{
		preloadAccessibleObject(fieldName, true);
	}

	@Override
	public void checkCalculatorDefinition()
			throws DefinitionException
	{
		super.checkCalculatorDefinition();
		preloadAccessibleObject();
	}

	private void preloadAccessibleObject()
			throws DefinitionException
	{
		boolean isField = false;
		String fullMethodName = getAttribute(PARAM_METHOD);
		// fe:method is read first, so it wins when both attributes are given.
		if (fullMethodName == null) {
			fullMethodName = getAttribute(PARAM_FIELD);
			isField = true;
		}
		preloadAccessibleObject(fullMethodName, isField);
	}

	private void preloadAccessibleObject(String fullMethodOrFieldName, boolean isField)
			throws DefinitionException
	{
		this.isField = isField;
		final boolean fullQualifiedName = fullMethodOrFieldName.contains(".");
		// A name without a dot keeps a null class, so at call time it can only be resolved against
		// the object input.
		if (!fullQualifiedName) {
			this.methodOrFieldName = fullMethodOrFieldName;
			this.clazz = null;
			return;
		}
		else { // fully qualified
			try {
				noParamsOrObjectAvailable = getInputCalculators(null) == null &&
						getInputCalculators(PARAM_OBJECT) == null;
				if (noParamsOrObjectAvailable || (isField && fullQualifiedName)) {
					if (isField) {
						accessibleObject = ReflectionHelper.createField(fullMethodOrFieldName);
					}
					else {
						accessibleObject =
								ReflectionHelper.createMethod(fullMethodOrFieldName, new Class[0]);
					}
					if (noParamsOrObjectAvailable) {
						// Evaluates the member once and discards the result, so a failing static
						// call or field read surfaces here as a DefinitionException instead of at
						// evaluation.
						getValueFromAccessible();
					}
					return;
				}
			}
			catch (Exception e) {
				if (isField) {
					throw new DefinitionException("Could not access field " +
							fullMethodOrFieldName, e);
				}
				throw new DefinitionException("Could not execute method " +
						fullMethodOrFieldName, e);
			}
		}
		final int methodDot = fullMethodOrFieldName.lastIndexOf('.');
		methodOrFieldName = fullMethodOrFieldName.substring(methodDot + 1);
		final String className = fullMethodOrFieldName.substring(0, methodDot);
		// A member named like the class's simple name marks a constructor: 'a.b.Foo.Foo' gives
		// class 'a.b.Foo', member 'Foo' and isConstructor true; 'a.b.Util.format' gives a method.
		isConstructor = className.endsWith("." + methodOrFieldName);
		try {
			this.clazz = Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new DefinitionException("Could not find class for method " +
					fullMethodOrFieldName, e);
		}
	}

	/**
	 * Uses a null target and no arguments, so it only serves static methods, static fields and
	 * no-argument constructors; it returns null when nothing is bound.
	 */
	private Object getValueFromAccessible()
			throws IllegalAccessException, InvocationTargetException, InstantiationException
	{
		if (accessibleObject instanceof Method) {
			return ((Method) accessibleObject).invoke(null);
		}
		else if (accessibleObject instanceof Constructor) {
			return ((Constructor) accessibleObject).newInstance();
		}
		else if (accessibleObject instanceof Field) {
			return ((Field) accessibleObject).get(null);
		}
		return null;
	}

	@Override
	public Object getValue(DataContext currentComponent)
	{
		try {
			if (accessibleObject != null && noParamsOrObjectAvailable) {
				return getValueFromAccessible();
			}
			if (isConstructor) {
				Object[] params = getMethodOrConstructorParameters(currentComponent);
				return ReflectionHelper.executeMatchingConstructor(clazz, params);
			}
			// else it is a method or field (static, or using PARAM_OBJECT):
			Object obj = getParameterValue(PARAM_OBJECT, currentComponent, null);
			if (isField) {
				if (accessibleObject != null) {
					return ((Field) accessibleObject).get(obj);
				}
				// Without a bound field, a null object input makes the lookup fall back to the
				// class, which is null for an undotted name.
				return ReflectionHelper.getMatchingFieldValue(obj == null ? clazz : obj,
						methodOrFieldName, null);
			}
			// method
			Object[] params = getMethodOrConstructorParameters(currentComponent);
			// Arguments come from the unnamed inputs in order, and any return type is accepted.
			return ReflectionHelper.executeMatchingReturningMethod(obj == null ? clazz : obj,
					methodOrFieldName, Object.class, params);
		}
		catch (Exception e) {
			// Every reflection failure is logged and rethrown unchecked, so callers get no
			// fallback value.
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private Object[] getMethodOrConstructorParameters(DataContext currentComponent)
	{
		return getCalculatorValues(null, currentComponent);
	}
}
