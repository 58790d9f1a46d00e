package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * A utility class for loading information of elements using Java reflection.
 * 
 */
public final class GLReflectUtil
{
	/**
	 * Find a class name.
	 * 
	 * @param packageName
	 *            the package the class resides in.
	 * @param className
	 *            the class name.
	 * @return the class found, or <code>null</code> if no such class exists.
	 */
	public static Class<? extends Object> getClass(final String packageName, final String className)
	{
		Class<? extends Object> result = null;
		try
		{
			// A null package name looks the class up in the default package; an empty package name
			// yields a leading dot and the lookup fails. Any failure, including linkage and
			// initialization errors, is swallowed, so callers see only null.
			result = Class.forName((packageName == null ? "" : packageName + '.') + className);   // NOPMD
		}
		catch (final Throwable e)   // NOPMD
		{
		}
		return result;
	}
	
	/**
	 * Get the class for a dotted component name, using everything but its last component as the class name.
	 * 
	 * @param packageName
	 *            the package the class resides in.
	 * @param className
	 *            the dotted component name.
	 * @return the class found, or <code>null</code> if no such class exists.
	 */
	private static Class<? extends Object> getClassForComponent(final String packageName, final String className)
	{
		// Everything before the last dot is the class name, so "Team.teamId" with package "a.b"
		// loads "a.b.Team"; a name with no dot is passed through as the helper leaves it.
		return getClass(packageName, GLUtil.dotComponentRemoveLast(className));
	}
	
	/**
	 * Get the single {@link Constructor} for the specified class. The constructor is not made accessible.
	 * 
	 * @param classObject
	 *            the specified class object.
	 * @return the default {@link Constructor} or <code>null</code> if none or more than one {@link Constructor}
	 *         exists.
	 */
	public static Constructor<?> getDeclaredConstructor(final Class<?> classObject)
	{
		// The binary name is reloaded through Class.forName with no package prefix, so nested
		// classes ("Outer$Inner") and default-package classes are found.
		return getDeclaredConstructor(null, classObject.getName());
	}
	
	/**
	 * Get the single {@link Constructor} for the specified class name. The constructor is not made accessible.
	 * 
	 * @param packageName
	 *            the class's package.
	 * @param className
	 *            the name of the class.
	 * @return the default {@link Constructor} or <code>null</code> if none or more than one {@link Constructor}
	 *         exists.
	 */
	public static Constructor<?> getDeclaredConstructor(final String packageName, final String className)
	{
		Constructor<?> result = null;
		final Class<?> classInstance = getClass(packageName, className);
		if (classInstance != null)
		{
			try
			{
				final Constructor<?>[] constructors = classInstance.getDeclaredConstructors();
				// Only an unambiguous constructor is returned; a class with two or more
				// constructors yields null rather than an arbitrary pick.
				if (constructors.length == 1)
				{
					result = constructors[0];
				}
			}
			catch (final SecurityException se)
			{
				GLLog.major("Security problem for " + packageName + "." + className, se);
			}
		}
		return result;
	}
	
	/**
	 * Get the {@link Constructor} for a class with the specified constructor parameter {@link Class} array.
	 * 
	 * @param classObject
	 *            the {@link Class} of the class to get the constructor for.
	 * @param parameterTypes
	 *            the {@link Class} of each of the constructor parameters.
	 * @return the {@link Constructor} or <code>null</code> if no such constructor exists.
	 */
	public static Constructor<?> getDeclaredConstructor(final Class<?> classObject, final Class<? extends Object>... parameterTypes)
	{
		return getDeclaredConstructor(null, classObject.getName(), parameterTypes);
	}
	
	/**
	 * Get the {@link Constructor} for the specified class name with the specified constructor parameter
	 * {@link Class} array.
	 * 
	 * @param packageName
	 *            the class's package.
	 * @param className
	 *            the class name to get the {@link Constructor} for.
	 * @param parameterTypes
	 *            the {@link Class} for each parameter in the {@link Constructor}.
	 * @return the {@link Constructor} or <code>null</code> if no such constructor exists.
	 */
	public static Constructor<? extends Object> getDeclaredConstructor(final String packageName, final String className,
			final Class<? extends Object>... parameterTypes)
	{
		Constructor<? extends Object> result = null;
		final Class<? extends Object> classInstance = getClass(packageName, className);
		if (classInstance != null)
		{
			try
			{
				// An empty parameter array asks for the no-argument constructor;
				// NoSuchMethodException is logged and null is returned.
				result = classInstance.getDeclaredConstructor(parameterTypes);
			}
			catch (final Exception e)
			{
				GLLog.major("Error retrieving constructor for " + packageName + "." + className, e);
			}
		}
		return result;
	}
	
	/**
	 * Get a {@link Field} for a field within a class or one of its elements.
	 * 
	 * @param packageName
	 *            the package name for the class.
	 * @param fieldName
	 *            the name of the field to retrieve.
	 * @return the {@link Field} instance or <code>null</code> if the class cannot be found.
	 * @throws GLReflectException
	 *             on a reflection problem.
	 */
	public static Field getDeclaredField(final String packageName, final String fieldName)
			throws GLReflectException
	{
		Field result = null;
		// The class is taken from the field name's leading components, so the field name must be
		// dotted; only the last component is then passed on as the field name.
		final Class<? extends Object> classInstance = getClassForComponent(packageName, fieldName);
		if (classInstance != null)
		{
			result = getDeclaredField(classInstance, GLUtil.dotComponentGetEnd(fieldName));
		}
		return result;
	}
	
	/**
	 * Get a {@link Field} for a field within a class or one of its elements.
	 * 
	 * @param classInstance
	 *            the {@link Class} instance for the class containing the field.
	 * @param fieldName
	 *            the name of the field to retrieve.
	 * @return the {@link Field} instance.
	 * @throws GLReflectException
	 *             if the field cannot be found.
	 */
	public static Field getDeclaredField(final Class<? extends Object> classInstance, final String fieldName)
			throws GLReflectException
	{
		Field result = null;
		try
		{
			// Class.getDeclaredField matches the name exactly, so a dotted name passed here finds
			// no field and raises FieldNotFound.
			result = classInstance.getDeclaredField(fieldName);
		}
		catch (final Exception e)
		{   // NOPMD
			// The cause is not attached, so the message carries only the class and field name.
			throw new GLReflectException(IGLReflectEnums.EGLReflectException.FieldNotFound, classInstance.getSimpleName() + "." + fieldName);
		}
		return result;
	}
	
	/**
	 * Get the array of {@link Field}s within a class.
	 * 
	 * @param object
	 *            the object of the class to get all {@link Field}s for.
	 * @return the decalred {@link Field} array (empty if no such fields).
	 */
	public static Field[] getDeclaredFields(final Object object)
	{
		return object == null ? new Field[0] : getDeclaredFields(object.getClass());
	}
	
	/**
	 * Get the array of {@link Field}s within a class.
	 * 
	 * @param packageName
	 *            the package name for the class.
	 * @param className
	 *            the name of the class to get the field from.
	 * @return the decalred {@link Field} array (empty if no such field).
	 */
	public static Field[] getDeclaredFields(final String packageName, final String className)
	{
		// An unknown class makes getClass return null, so this throws NullPointerException instead
		// of returning an empty array.
		return getClass(packageName, className).getDeclaredFields();
	}
	
	/**
	 * Get the array of {@link Field}s within a class.
	 * 
	 * @param classInstance
	 *            the class to get all {@link Field}s for.
	 * @return the declared {@link Field} array. (empty if no such fields).
	 */
	public static Field[] getDeclaredFields(final Class<? extends Object> classInstance)
	{   // NOPMD
		return classInstance.getDeclaredFields();
	}
	
	/**
	 * Get the {@link Method} for the specified class that has the specified name. This method only searches for a method
	 * with a single name. Overloading the method is not supported.
	 * 
	 * @param packageName
	 *            the package the Java class resides in.
	 * @param className
	 *            the class name..
	 * @param methodName
	 *            the method name.
	 * @return the {@link Method} or null if it was not found.
	 */
	public static Method getDeclaredMethod(final String packageName, final String className, final String methodName)
	{
		Method result = null;
		final Class<? extends Object> classInstance = getClass(packageName, className);
		if (classInstance != null)
		{
			result = getDeclaredMethod(classInstance, methodName);
		}
		return result;
	}
	
	/**
	 * Get the {@link Method} for the specified class that has the specified name. This method only searches for a method
	 * with a single name. Overloading the method is not supported.
	 * 
	 * @param classInstance
	 *            the {@link Class} in which to find the method.
	 * @param methodName
	 *            the method name.
	 * @return the {@link Method} or null if it was not found.
	 */
	public static Method getDeclaredMethod(final Class<? extends Object> classInstance, final String methodName)
	{
		Method result = null;
		try
		{
			// Inherited methods are not searched, only those declared on this class.
			for (final Method method : classInstance.getDeclaredMethods())
			{
				if (method.getName().equals(methodName))
				{
					// A second method with the same name means the name is overloaded, so null is
					// returned rather than either one.
					if (result != null)
					{
						result = null;
						break;
					}
					result = method;
				}
			}
		}
		catch (final SecurityException e)
		{
		}
		return result;
	}
	
	/**
	 * Get a {@link Method} within a class.
	 * 
	 * @param packageName
	 *            the package name for the class.
	 * @param className
	 *            the class name.
	 * @param methodName
	 *            the name of the method to retrieve.
	 * @param argClasses
	 *            the array of classes for the arguments.
	 * @return the {@link Method} instance or <code>null</code> if no such method can be found.
	 */
	public static Method getDeclaredMethod(final String packageName, final String className, final String methodName,
			final Class<? extends Object>... argClasses)
	{
		Method result = null;
		final Class<? extends Object> classInstance = getClass(packageName, className);
		if (classInstance != null)
		{
			result = getDeclaredMethod(classInstance, methodName, argClasses);
		}
		return result;
	}
	
	/**
	 * Get a {@link Method} within a class whose parameter types match the classes of the arguments.
	 * 
	 * @param classInstance
	 *            the {@link Class} instance of the class to look the method up in.
	 * @param methodName
	 *            the name of the method to retrieve.
	 * @param args
	 *            the arguments for the method.
	 * @return the {@link Method} instance or <code>null</code> if no such method can be found.
	 */
	public static Method getDeclaredMethod(final Class<? extends Object> classInstance, final String methodName, final Object... args)
	{
		Method result = null;
		final Class<? extends Object>[] argClasses = new Class[args.length];
		int parameterIndex = 0;
		for (final Object arg : args)
		{
			// Each argument's wrapper class is mapped to its primitive class, so an Integer
			// argument matches an int parameter; a null argument throws NullPointerException here.
			argClasses[parameterIndex++] = GLUtil.lookupPrimitiveClass(arg.getClass());
		}
		// The argument classes are built before this check, so a null class still fails on a null
		// argument.
		if (classInstance != null)
		{
			result = getDeclaredMethod(classInstance, methodName, argClasses);
		}
		return result;
	}
	
	/**
	 * Get a {@link Method} within a class. A method that is not public is logged.
	 * 
	 * @param classInstance
	 *            the {@link Class} instance for the class.
	 * @param methodName
	 *            the name of the method to retrieve.
	 * @param argClasses
	 *            the array of {@link Class}es for the parameters for the method.
	 * @return the {@link Method} instance or <code>null</code> if no such method can be found.
	 */
	public static Method getDeclaredMethod(final Class<? extends Object> classInstance, final String methodName,
			final Class<? extends Object>... argClasses)
	{
		Method result = null;
		try
		{
			// Only the part after the last dot is used as the method name, so "Team.save" looks up
			// "save".
			result = classInstance.getDeclaredMethod(GLUtil.dotComponentGetEnd(methodName), argClasses);
			// A non-public method is still returned; the log line is the only consequence.
			if ((result != null) && !Modifier.isPublic(result.getModifiers()))
			{
				GLLog.major("The method " + classInstance.getName() + "." + methodName + " is not public");
			}
		}
		catch (final Exception e)
		{
			GLLog.infoDetail("Error finding method " + classInstance + "." + GLUtil.dotComponentGetEnd(methodName) + "(" +
					argClasses + ")", e);
		}
		return result;
		
	}
	
	/**
	 * Get a {@link Map} of {@link Method}s for all {@link Class}es. The methods of each class are the ones named by the
	 * constants of its nested <code>EMethods</code> enum.
	 * 
	 * @param classes
	 *            the {@link Iterable} that lists the classes to load.
	 * @return the {@link Map} keyed by the simple class name and the method name, separated by a dot, with the value
	 *         being a {@link Method}. the {@link Map} is a case insensitive {@link TreeMap}, which is such that the keys
	 *         are sorted.
	 */
	public static Map<String, Method> getDeclaredMethodMap(final Iterable classes)
	{
		// Keys compare case-insensitively, so "Team.save" and "team.SAVE" are one key and the
		// later put replaces the earlier.
		final TreeMap<String, Method> result = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
		for (final Object classIter : classes)
		{
			final Class classInstance = (Class) classIter;
			// The enum is looked up as the nested binary name "Class$EMethods" under the class's own
			// binary name, so nested and default-package classes are found.
			final Class<Enum<? extends Object>> enumInstance = (Class<Enum<? extends Object>>) getClass(
					null, classInstance.getName() + "$EMethods");
			if (enumInstance == null)
			{
				GLLog.major("No EMethods enum in " + classInstance.getName());
				continue;
			}
			for (final Enum<? extends Object> enumConstant : enumInstance.getEnumConstants())
			{
				// The single-name lookup is used, so an overloaded method name yields null and is
				// logged as not found.
				final Method method = getDeclaredMethod(classInstance, enumConstant.toString());
				if (method == null)
				{
					GLLog.major("Method not found:" + classInstance.getCanonicalName() + "." + enumConstant.toString());
				}
				else
				{
					// Keys use the simple class name, so same-named classes in different packages
					// overwrite each other.
					result.put(classInstance.getSimpleName() + "." + enumConstant.toString(), method);
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Get the comma separated list of strings for an {@link Enum}.
	 * 
	 * @param enumClassType
	 *            a {@link Class} for an enum.
	 * @return the comma separated list of enum names as a string.
	 */
	public static String getEnumStrings(final Class<Enum<? extends Enum<?>>> enumClassType)
	{
		final StringBuffer result = new StringBuffer(50);
		for (final Object enumConstant : enumClassType.getEnumConstants())
		{
			// A comma precedes every constant but the first, giving "A,B,C"; an enum with no
			// constants yields "".
			if (result.length() > 0)
			{
				result.append(',');
			}
			result.append(enumConstant.toString());
		}
		return result.toString();
	}
	
	/**
	 * Get the integer for a static field using reflection and without generating exceptions on problems. If an error
	 * occurs while trying to retrieve the field then the default is specified.
	 * 
	 * @param classInstance
	 *            the {@link Class} instance for the class that contains the static field to retrieve.
	 * @param fieldName
	 *            the static field name (does not include the class name/path - just the field name itself).
	 * @param defaultValue
	 *            the default value to return if no value could be retrieved (due to a security manager, the static field
	 *            not existing or it not being static).
	 * @return the static field's value or the default value if the field could not be retrieved.
	 */
	public static int getStaticFieldInt(final Class<? extends Object> classInstance, final String fieldName,
			final int defaultValue)
	{
		int result;
		try
		{
			// getInt(null) requires a static field; an instance field, a missing field or a
			// non-int value all fall back to the default.
			result = getDeclaredField(classInstance, fieldName).getInt(null);
		}
		catch (final Exception e)
		{
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Check whether a class or one of its elements, is an instance of another class.
	 * 
	 * @param class1
	 *            the class to check.
	 * @param class2
	 *            the class to check against.
	 * @return <code>true</code> if class1 is an instance of class2, or <code>false</code> if this is not the case.
	 */
	public static boolean isInstanceOf(final Class<? extends Object> class1, final Class<? extends Object> class2)
	{
		boolean result = false;
		if ((class1 != null) && (class2 != null))
		{
			// The superclass chain is walked until a match is found or Object's null superclass is
			// reached.
			for (Class<? extends Object> c = class1; (c != null) && !result; c = c.getSuperclass())
			{
				result = c == class2;
				// Interfaces are only searched when the target is an interface, recursing so that
				// super-interfaces match too.
				if (!result && class2.isInterface())
				{
					for (final Class<? extends Object> interfaceClass : c.getInterfaces())
					{
						result = isInstanceOf(interfaceClass, class2);
						if (result)
						{
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Load the values of the static int fields within a class. The {@link Map} is a {@link TreeMap} that is case
	 * insensitive.
	 * 
	 * @param packageName
	 *            the package name of the class.
	 * @param className
	 *            the name of the class.
	 * @return the loaded {@link Integer} values, keyed by the field name and mapped to the field value. The
	 *         {@link Integer} values are fetched through reflection. the {@link Map} is a {@link TreeMap}, which
	 *         guarantees sorted keys.
	 */
	public static Map<String, Integer> loadStaticIntegers(final String packageName, final String className)
	{
		final Class<? extends Object> classInstance = getClass(packageName, className);
		final Map<String, Integer> result = loadStaticIntegers(classInstance);
		return result;
	}
	
	/**
	 * Load the values of the static int fields within a class.
	 * 
	 * @param classInstance
	 *            the class to load the values for.
	 * @return the loaded {@link Integer} values, keyed by the field name and mapped to the field value. The
	 *         {@link Integer} values are fetched through reflection. the {@link Map} is a {@link TreeMap}, which
	 *         guarantees sorted keys.
	 */
	public static Map<String, Integer> loadStaticIntegers(final Class<? extends Object> classInstance)
	{
		final Map<String, Integer> result = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
		if (classInstance != null)
		{
			try
			{
				for (final Field field : classInstance.getDeclaredFields())
				{
					// Only primitive int fields count; Integer fields and other static types are
					// skipped.
					if (Modifier.isStatic(field.getModifiers()) && (field.getType() == Integer.TYPE))
					{
						// Private fields are made accessible before reading; any other failure
						// stops the whole loop and returns the values gathered so far.
						field.setAccessible(true);
						result.put(field.getName(), field.getInt(null));
					}
				}
			}
			catch (final Exception e)
			{
				GLLog.major("Load static integers failed", e);
			}
		}
		return result;
	}
	
	/**
	 * Prevent instancing.
	 */
	private GLReflectUtil()
	{
	}
}
