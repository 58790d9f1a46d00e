package com.lanvivia.glbase.glreflect;

import com.lanvivia.glbase.gllib.GLByteArray;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLReflectException;

public class GLClassLoader extends ClassLoader {

	/**
	 * Take a byte array that complies with the Java class file format and convert it into a "Class<?>".
	 * 
	 * @param className
	 *            - the fully qualified name of the class
	 * @param byteArray
	 *            - the class file bytes
	 * @return the defined class
	 */
	public static Class<?> createClassDef(final String className, final GLByteArray byteArray) throws GLReflectException {
		try {
			// A new loader per class lets the same class name be defined more than once.
			final GLClassLoader classLoader = new GLClassLoader();
			final Class<?> result = classLoader.defineClass(className, byteArray.getBytes(), 0, byteArray.getLength());
			return result;
		} catch (final Throwable t) {
			throw new GLReflectException(EGLReflectException.ClassLoaderError, t.getMessage() + " (" + className + ")");
		}
	}
}
