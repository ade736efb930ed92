package de.obvetec.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Cached bean-style property reader of one class: property "first-name" is read through the
 * public no-argument getter getFirstName() or, failing that, isFirstName().
 */
public final class BeanAccess {

	private static final Map<Class<?>, BeanAccess> class2access = new HashMap<Class<?>, BeanAccess>();

	private final Class<?> beanClass;

	/**
	 * Getters found so far, keyed by property name.
	 */
	private final Map<String, Method> getters = new HashMap<String, Method>();

	private BeanAccess(Class<?> beanClass) {
		this.beanClass = beanClass;
	}

	/**
	 * @return the shared accessor of the class
	 */
	public static BeanAccess getInstance(Class<?> beanClass) {
		synchronized (class2access) {
			BeanAccess access = class2access.get(beanClass);
			if (access == null) {
				access = new BeanAccess(beanClass);
				class2access.put(beanClass, access);
			}
			return access;
		}
	}

	/**
	 * @return the property value read by the getter
	 * @throws NoSuchMethodException if the class has no getter for the property
	 * @throws ReflectionException if the getter cannot be called or throws
	 */
	public Object get(Object bean, String propertyName) throws ReflectionException, NoSuchMethodException {
		Method getter = getGetter(propertyName);
		try {
			return getter.invoke(bean);
		} catch (Exception e) {
			throw new ReflectionException("could not read property " + propertyName + " of " + beanClass.getName(), e);
		}
	}

	private Method getGetter(String propertyName) throws NoSuchMethodException {
		synchronized (getters) {
			Method getter = getters.get(propertyName);
			if (getter == null) {
				try {
					getter = beanClass.getMethod(ReflectionHelper.splitAndMakeCamelHumps("get", propertyName));
				} catch (NoSuchMethodException e) {
					getter = beanClass.getMethod(ReflectionHelper.splitAndMakeCamelHumps("is", propertyName));
				}
				getters.put(propertyName, getter);
			}
			return getter;
		}
	}
}
