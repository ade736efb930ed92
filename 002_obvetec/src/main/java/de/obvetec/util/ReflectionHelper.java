package de.obvetec.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

/**
 * Static reflection helpers: class lookup by short names, calls of the public member matching
 * the runtime arguments, generic type arguments and bean name conventions.
 * An argument matches a parameter if it is an instance of the (boxed) parameter type; null
 * matches any non-primitive parameter.
 */
public final class ReflectionHelper {

	private ReflectionHelper() {
	}

	/**
	 * Tries the name as given, then in the default package (a missing trailing '.' is added), then
	 * with the suffix in the default package and without it. So "Text" with package
	 * "de.obvetec.forms.render.html." and suffix "Renderer" finds TextRenderer.
	 */
	@SuppressWarnings("rawtypes")
	public static <T> Class getClassByName(String name, String defaultPackage, String suffix) throws ClassNotFoundException {
		List<String> candidates = new ArrayList<String>(4);
		candidates.add(name);
		if (defaultPackage != null) {
			String pkg = defaultPackage.endsWith(".") ? defaultPackage : defaultPackage + '.';
			candidates.add(pkg + name);
			if (suffix != null) candidates.add(pkg + name + suffix);
		}
		if (suffix != null) candidates.add(name + suffix);
		for (String candidate : candidates) {
			try {
				return Class.forName(candidate);
			} catch (ClassNotFoundException e) {
				// try the next one
			}
		}
		throw new ClassNotFoundException(name + " (tried " + candidates + ")");
	}

	/**
	 * Creates an instance with the public constructor matching the arguments.
	 */
	public static <T> T createInstance(Class<T> c, Object... args) throws ReflectionException {
		return c.cast(executeMatchingConstructor(c, args));
	}

	public static Object executeMatchingConstructor(Class<?> c, Object[] args) throws ReflectionException {
		if (args == null) args = new Object[0];
		for (Constructor<?> constructor : c.getConstructors()) {
			if (matches(constructor.getParameterTypes(), args)) {
				try {
					return constructor.newInstance(args);
				} catch (Exception e) {
					throw new ReflectionException("constructor of " + c.getName() + " failed", e);
				}
			}
		}
		throw new ReflectionException("no constructor of " + c.getName() + " matches the arguments", null);
	}

	/**
	 * Calls the public method of the target that matches name and arguments.
	 */
	public static Object executeMatchingMethod(Object target, String name, Object[] args) throws ReflectionException {
		return executeMatchingReturningMethod(target, name, null, args);
	}

	/**
	 * Like executeMatchingMethod, but the method must return returnType (null: any). A Class as
	 * target means a static method of that class.
	 */
	public static Object executeMatchingReturningMethod(Object targetOrClass, String name, Class<?> returnType, Object[] args) throws ReflectionException {
		boolean isStatic = targetOrClass instanceof Class;
		Class<?> c = isStatic ? (Class<?>) targetOrClass : targetOrClass.getClass();
		for (Method method : findMatchingReturningMethods(c, name, returnType, args)) {
			if (isStatic && !Modifier.isStatic(method.getModifiers())) continue;
			try {
				return method.invoke(isStatic ? null : targetOrClass, args == null ? new Object[0] : args);
			} catch (Exception e) {
				throw new ReflectionException("method " + name + " of " + c.getName() + " failed", e);
			}
		}
		throw new ReflectionException("no method " + name + " of " + c.getName() + " matches the arguments", null);
	}

	public static Method getMatchingReturningMethod(Class<?> c, String name, Class<?> returnType, Object[] args) throws NoSuchMethodException {
		List<Method> methods = findMatchingReturningMethods(c, name, returnType, args);
		if (methods.isEmpty()) throw new NoSuchMethodException(c.getName() + "." + name);
		return methods.get(0);
	}

	public static List<Method> findMatchingMethods(Class<?> c, String name, Object[] args) {
		return findMatchingReturningMethods(c, name, null, args);
	}

	/**
	 * @return the public methods with the given name whose parameters match the arguments (none
	 *         given: no parameters) and whose return type is assignable to returnType (null: any)
	 */
	public static List<Method> findMatchingReturningMethods(Class<?> c, String name, Class<?> returnType, Object... args) {
		if (args == null) args = new Object[0];
		List<Method> result = new ArrayList<Method>(2);
		for (Method method : c.getMethods()) {
			if (method.getName().equals(name) && matches(method.getParameterTypes(), args)
					&& (returnType == null || (method.getReturnType() != void.class
							&& wrap(returnType).isAssignableFrom(wrap(method.getReturnType()))))) {
				result.add(method);
			}
		}
		return result;
	}

	/**
	 * Reads a public field; a Class as target means a static field of that class.
	 *
	 * @param fieldType required type of the field, null for any
	 */
	public static Object getMatchingFieldValue(Object targetOrClass, String fieldName, Class<?> fieldType) throws NoSuchFieldException, IllegalAccessException {
		boolean isStatic = targetOrClass instanceof Class;
		Field field = (isStatic ? (Class<?>) targetOrClass : targetOrClass.getClass()).getField(fieldName);
		if (fieldType != null && !wrap(fieldType).isAssignableFrom(wrap(field.getType()))) throw new NoSuchFieldException(fieldName);
		return field.get(isStatic ? null : targetOrClass);
	}

	/**
	 * @param fullyQualifiedName class name and field name, e.g. "java.lang.Integer.MAX_VALUE"
	 */
	public static Field createField(String fullyQualifiedName) throws ClassNotFoundException, NoSuchFieldException {
		int dot = fullyQualifiedName.lastIndexOf('.');
		return Class.forName(fullyQualifiedName.substring(0, dot)).getField(fullyQualifiedName.substring(dot + 1));
	}

	/**
	 * @param fullyQualifiedName class name and method name; a method named like the class selects
	 *        the constructor, e.g. "java.util.ArrayList.ArrayList"
	 * @return the public Method or Constructor
	 */
	public static AccessibleObject createMethod(String fullyQualifiedName, Class<?>[] paramTypes) throws ClassNotFoundException, NoSuchMethodException {
		int dot = fullyQualifiedName.lastIndexOf('.');
		String className = fullyQualifiedName.substring(0, dot);
		String memberName = fullyQualifiedName.substring(dot + 1);
		Class<?> c = Class.forName(className);
		if (c.getSimpleName().equals(memberName)) return c.getConstructor(paramTypes);
		return c.getMethod(memberName, paramTypes);
	}

	/**
	 * @return type argument #index of the nearest parameterized superclass of c, as raw class
	 */
	@SuppressWarnings("rawtypes")
	public static Class getTypeArgument(Class<?> c, int index) {
		return getTypeArguments(c, new int[] { index })[0];
	}

	/**
	 * @return the last class of getTypeArguments(c, path)
	 */
	@SuppressWarnings("rawtypes")
	public static Class getTypeArgument(Class<?> c, int[] path) {
		Class[] classes = getTypeArguments(c, path);
		return classes[classes.length - 1];
	}

	/**
	 * Follows the path of type argument indexes, starting at the nearest parameterized superclass
	 * of c. For a class extending Base&lt;List&lt;String&gt;&gt; the path {0, 0} gives
	 * [List, String]. Where the path cannot be followed the entries are null.
	 */
	@SuppressWarnings("rawtypes")
	public static Class[] getTypeArguments(Class<?> c, int[] path) {
		Class[] result = new Class[path.length];
		Type type = c.getGenericSuperclass();
		while (type instanceof Class) {
			type = ((Class<?>) type).getGenericSuperclass();
		}
		for (int i = 0; i < path.length && type instanceof ParameterizedType; i++) {
			type = ((ParameterizedType) type).getActualTypeArguments()[path[i]];
			result[i] = toClass(type);
		}
		return result;
	}

	private static Class<?> toClass(Type type) {
		if (type instanceof Class) return (Class<?>) type;
		if (type instanceof ParameterizedType) return toClass(((ParameterizedType) type).getRawType());
		if (type instanceof TypeVariable) return toClass(((TypeVariable<?>) type).getBounds()[0]);
		if (type instanceof WildcardType) return toClass(((WildcardType) type).getUpperBounds()[0]);
		return null;
	}

	/**
	 * @return true if values of valueClass can be assigned to targetClass (boxing included); a
	 *         null targetClass accepts everything
	 */
	public static boolean isCompatibleWith(Class<?> valueClass, Class<?> targetClass) {
		return targetClass == null || wrap(targetClass).isAssignableFrom(valueClass);
	}

	/**
	 * @return a List with the elements of an array value, any other value unchanged
	 */
	public static Object arrayToList(Object value) {
		if (value == null || !value.getClass().isArray()) return value;
		int length = Array.getLength(value);
		List<Object> list = new ArrayList<Object>(length);
		for (int i = 0; i < length; i++) {
			list.add(Array.get(value, i));
		}
		return list;
	}

	/**
	 * Calls the public clone method of a Cloneable object; null gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cloneInstance(T o) throws CloneNotSupportedException {
		if (o == null) return null;
		if (!(o instanceof Cloneable)) throw new CloneNotSupportedException(o.getClass().getName());
		try {
			return (T) o.getClass().getMethod("clone").invoke(o);
		} catch (Exception e) {
			CloneNotSupportedException cnse = new CloneNotSupportedException(o.getClass().getName());
			cnse.initCause(e);
			throw cnse;
		}
	}

	/**
	 * "getFirstName" and "isActive" give "firstName" and "active"; other names only get a lower
	 * case first letter.
	 */
	public static String buildFieldNameFromMethodName(Method m) {
		String name = m.getName();
		for (String prefix : new String[] { "get", "is" }) {
			if (name.length() > prefix.length() && name.startsWith(prefix) && Character.isUpperCase(name.charAt(prefix.length()))) {
				name = name.substring(prefix.length());
				break;
			}
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Appends the parts to the prefix (null: none), each with an upper case first letter:
	 * ("set", {"hour"}) gives "setHour", (null, {"text", "Renderer"}) gives "TextRenderer".
	 */
	public static String makeCamelHumps(String prefix, String[] parts) {
		StringBuilder result = new StringBuilder(Strings.emptyIfNull(prefix));
		for (String part : parts) {
			if (Strings.isEmpty(part)) continue;
			result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return result.toString();
	}

	/**
	 * Splits the name at '-' and joins the parts as camel humps: ("get", "first-name") gives
	 * "getFirstName", (null, "not-empty") gives "NotEmpty".
	 */
	public static String splitAndMakeCamelHumps(String prefix, String name) {
		return makeCamelHumps(prefix, Strings.splitToArray(name, '-'));
	}

	private static boolean matches(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !wrap(types[i]).isInstance(args[i])) return false;
		}
		return true;
	}

	/**
	 * @return the wrapper class of a primitive type, any other class unchanged
	 */
	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive() || c == void.class) return c;
		return Array.get(Array.newInstance(c, 1), 0).getClass();
	}
}
