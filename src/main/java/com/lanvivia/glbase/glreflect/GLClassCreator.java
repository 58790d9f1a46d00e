/*
 * Builds a Java class at run time from pieces added through its methods, writes it in class-file
 * format and loads it, then reads and writes fields of the resulting objects by name. Fields,
 * methods and interfaces all register their names and types in one shared GLConstantManager, which
 * the field and method managers also use when writing bytes. The class is defined lazily, on the
 * first successful instance() call, so only fields and interfaces added before then appear in the
 * loaded class, and later instances reuse it. Getters and setters delegate to GLFieldManager,
 * which maps field names once the class is loaded.
 */
package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.gllib.GLByteArray;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLAccessModifier;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLConstantType;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLFieldOrMethodType;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLReflectException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

public class GLClassCreator {
	private int					_accessFlags;
	/**
	 * Stays null until createClassDef succeeds.
	 */
	private Class<Object>	_classDef;
	private final String		_className;
	private GLConstantManager	_constantManager;
	/**
	 * A null constructor is what makes instance() build the class; it is set only after a
	 * successful definition.
	 */
	private Constructor<Object>	_constructor;
	private final GLFieldManager		_fieldManager;
	private final boolean				_ignoreCaseInFieldNames;
	/**
	 * Null until the class is defined; after that it holds the package and class name joined with
	 * a dot.
	 */
	private String						_instanceClassName;
	private boolean						_logDetails;
	private final GLMethodManager		_methodManager;
	private String						_packageName;
	private final IGLConstant			_superClassConstant;
	private final IGLConstant			_thisClassConstant;

	/**
	 * Convenience form: the generated class goes into GLConstantManager's package, which is this
	 * one, so className "Foo" yields com.lanvivia.glbase.glreflect.Foo. The class extends
	 * superClass, is public and serializable, and has ignoreCaseInFieldNames set.
	 */
	public GLClassCreator(final String className, @SuppressWarnings("rawtypes") final Class superClass) throws GLReflectException {
		this(null, className, superClass.getPackage().getName(), superClass.getSimpleName(), true, true, EGLAccessModifier.Public);
	}

	/**
	 * Throws GLReflectException if className or either superclass name is null; packageName alone
	 * may be null.
	 */
	public GLClassCreator(final String packageName, final String className, final String superClassPackageName, final String superClassName, final boolean ignoreCaseInFieldNames,
			final boolean serializable, final EGLAccessModifier... accessModifiers) throws GLReflectException {
		GLReflectException.validateParameterIsNotNull("className", className);
		GLReflectException.validateParameterIsNotNull("superClassPackageName", superClassPackageName);
		GLReflectException.validateParameterIsNotNull("superClassName", superClassName);
		if (packageName == null) {
			_constantManager = new GLConstantManager();
			_packageName = _constantManager.getClass().getPackage().getName();
		} else {
			_constantManager = new GLConstantManager();
			_packageName = packageName;
		}
		_className = className;
		_ignoreCaseInFieldNames = ignoreCaseInFieldNames;
		// Both managers share the single constant manager, so every field and method type lands in
		// one constant pool.
		_fieldManager = new GLFieldManager(_constantManager, _ignoreCaseInFieldNames);
		_methodManager = new GLMethodManager(_constantManager);
		_accessFlags = EGLAccessModifier.getAccessFlags(EGLConstantType.Class, accessModifiers);
		// Super is added to every class regardless of the accessModifiers passed in.
		_accessFlags = EGLAccessModifier.addAccessFlags(_accessFlags, EGLConstantType.Class, EGLAccessModifier.Super);
		// The this-class and super-class constants are kept so their indexes can be written right
		// after the constant pool.
		_thisClassConstant = _constantManager.addConstant(EGLConstantType.Class, _packageName, _className);
		_superClassConstant = _constantManager.addConstant(EGLConstantType.Class, superClassPackageName, superClassName);
		// Adds a public no-argument void <init>. createClassDef looks up exactly this constructor,
		// and without it getConstructor throws NoSuchMethodException.
		_methodManager.addMethod("<init>", EGLFieldOrMethodType.Void, null, null, 0, EGLAccessModifier.Public);
		if (serializable) {
			// Registered as an Interface constant, as addInterface does, so it is written into the
			// interfaces table.
			_constantManager.addConstant(EGLConstantType.Interface, "java.io", "Serializable");
		}
	}

	/**
	 * Overloads without a package name use the generated class's own package for the field type,
	 * and those without arrayDimensions pass 0. For example, addField("next", "Foo") types the
	 * field as Foo in _packageName.
	 */
	public IGLField addField(final String fieldName, final String className, final EGLAccessModifier... fieldAccessModifiers) throws GLReflectException {
		return _fieldManager.addField(fieldName, EGLFieldOrMethodType.Class, _packageName, className, 0, fieldAccessModifiers);
	}

	public IGLField addField(final String fieldName, final String packageName, final String className, final EGLAccessModifier... fieldAccessModifiers) throws GLReflectException {
		return _fieldManager.addField(fieldName, EGLFieldOrMethodType.Class, packageName, className, 0, fieldAccessModifiers);
	}

	public IGLField addField(final String fieldName, final String className, final int arrayDimensions, final EGLAccessModifier... fieldAccessModifiers) throws GLReflectException {
		return _fieldManager.addField(fieldName, EGLFieldOrMethodType.Class, _packageName, className, arrayDimensions, fieldAccessModifiers);
	}

	public IGLField addField(final String fieldName, final String packageName, final String className, final int arrayDimensions, final EGLAccessModifier... fieldAccessModifiers)
			throws GLReflectException {
		return _fieldManager.addField(fieldName, EGLFieldOrMethodType.Class, packageName, className, arrayDimensions, fieldAccessModifiers);
	}

	/**
	 * Non-class field types pass null for the package and class name.
	 */
	public IGLField addField(final String fieldName, final EGLFieldOrMethodType fieldType, final EGLAccessModifier... fieldAccessModifiers) throws GLReflectException {
		return _fieldManager.addField(fieldName, fieldType, null, null, 0, fieldAccessModifiers);
	}

	public IGLField addField(final String fieldName, final EGLFieldOrMethodType fieldType, final int arrayDimensions, final EGLAccessModifier... fieldAccessModifiers)
			throws GLReflectException {
		return _fieldManager.addField(fieldName, fieldType, null, null, arrayDimensions, fieldAccessModifiers);
	}

	public void addInterface(final String packageName, final String interfaceName) throws GLReflectException {
		_constantManager.addConstant(EGLConstantType.Interface, packageName, interfaceName);
	}

	/**
	 * Writes only the two-byte attribute count, which is 0, so the class carries no class-level
	 * attributes.
	 */
	private void createAttributeEntries(final GLByteArray ba) {
		//class attribute count
		int attributeCount = 0;
		ba.appendInt(2, attributeCount);
	}

	/**
	 * Writes the parts in class-file order: magic number, version, constant pool, access flags,
	 * this and super class indexes, interfaces, fields, methods, attributes. Any other sequence
	 * would be rejected by defineClass, which GLClassLoader reports as a ClassLoaderError.
	 */
	private void createClassDef() throws GLReflectException {
		try {
			// Runs before any constant index is read for the header or the member tables below.
			_constantManager.indexConstants();
			// log the class details

			if (_logDetails) {
				for (final String s : toStringDetail("> ", 0)) {
					GLLog.debug(s);
				}
			}
			final GLByteArray ba = new GLByteArray();
			ba.appendHex("cafebabe"); // magic number sequence - identifies class as a Java class file
			ba.appendInt(2, 0); // minor version
			ba.appendInt(2, 49); // major version (0x31 => Java 1.5.0 (aka Java 5))
			_constantManager.appendBytes(ba);
			ba.appendInt(2, _accessFlags);
			// Each index takes two bytes and points into the constant pool written just above.
			ba.appendInt(2, _thisClassConstant.getConstantIndex());
			ba.appendInt(2, _superClassConstant.getConstantIndex());
			// Only Interface constants are listed in the interfaces table.
			_constantManager.appendIndexBytes(ba, EGLConstantType.Interface);
			_fieldManager.appendBytes(ba);
			_methodManager.appendBytes(ba);
			createAttributeEntries(ba);
			if (_logDetails) {
				GLLog.debug(GLUtil.hexDump(ba.getBytes(), 0, ba.getLength(), ' '));
			}
			_instanceClassName = _packageName + "." + _className;
			// GLClassLoader.createClassDef defines the bytes in a new loader instance on each call
			// and turns any Throwable into a ClassLoaderError GLReflectException.
			_classDef = (Class<Object>) GLClassLoader.createClassDef(_instanceClassName, ba);
			_constructor = _classDef.getConstructor();
			// getFields returns only public fields, inherited ones included, so only those reach
			// the field map.
			_fieldManager.loadFieldMap(_classDef.getFields());
		} catch (final NoSuchMethodException nsme) {
			throw new GLReflectException(EGLReflectException.ClassLoaderError, nsme.getMessage() + " (" + _packageName + "." + _className + ")");
		}
	}

	public boolean fieldExists(final String fieldName) {
		return _fieldManager.fieldExists(fieldName);
	}

	public boolean getBoolean(final Object object, final String fieldName) throws GLReflectException {
		return _fieldManager.getBoolean(object, fieldName);
	}

	public String getClassName() {
		return _className;
	}

	public double getDouble(final Object object, final String fieldName) throws GLReflectException {
		return _fieldManager.getDouble(object, fieldName);
	}

	public Field getField(final String fieldName) {
		return _fieldManager.getField(fieldName);
	}

	public Collection<Field> getFieldCollection() {
		return _fieldManager.getFieldCollection();
	}

	public String[] getFieldNames() {
		return _fieldManager.getFieldNames();
	}

	/**
	 * Null before the first successful instance() call.
	 */
	public String getInstanceClassName() {
		return _instanceClassName;
	}

	public int getInt(final Object object, final String fieldName) throws GLReflectException {
		return _fieldManager.getInt(object, fieldName);
	}

	public String getPackageName() {
		return _packageName;
	}

	public String getString(final Object object, final String fieldName) throws GLReflectException {
		return _fieldManager.getString(object, fieldName);
	}

	/**
	 * The first call builds and loads the class. If that throws, _constructor stays null and the
	 * next call tries again. Each reflective failure in newInstance becomes an InstanceCreation
	 * error naming the class.
	 */
	public Object instance() throws GLReflectException {
		Object result = null;
		try {
			if (_constructor == null) {
				// the class is defined on first use
				createClassDef();
			}
			result = _constructor.newInstance();
		} catch (final IllegalAccessException iae) {
			throw new GLReflectException(EGLReflectException.InstanceCreation, iae.getMessage() + " (" + _packageName + "." + _className + ")");
		} catch (final InstantiationException ie) {
			throw new GLReflectException(EGLReflectException.InstanceCreation, ie.getMessage() + " (" + _packageName + "." + _className + ")");
		} catch (final InvocationTargetException ite) {
			throw new GLReflectException(EGLReflectException.InstanceCreation, ite.getMessage() + " (" + _packageName + "." + _className + ")");
		}
		return result;
	}

	public Appendable objectAsString(final Object object) {
		return objectAsString(null, object);
	}

	public Appendable objectAsString(final Appendable appendable, final Object object) {
		return _fieldManager.objectAsString(appendable, object);
	}

	public void set(final Object object, final String fieldName, final Object value) throws GLReflectException {
		_fieldManager.set(object, fieldName, value);
	}

	public void setBoolean(final Object object, final String fieldName, final boolean value) throws GLReflectException {
		_fieldManager.setBoolean(object, fieldName, value);
	}

	public void setDouble(final Object object, final String fieldName, final double value) throws GLReflectException {
		_fieldManager.setDouble(object, fieldName, value);
	}

	public void setInt(final Object object, final String fieldName, final int value) throws GLReflectException {
		_fieldManager.setInt(object, fieldName, value);
	}

	public void setLong(final Object object, final String fieldName, final long value) throws GLReflectException {
		_fieldManager.setLong(object, fieldName, value);
	}

	public void setString(final Object object, final String fieldName, final String value) throws GLReflectException {
		_fieldManager.setString(object, fieldName, value);
	}

	/**
	 * Affects logging only if set before the first instance() call, since details are logged only
	 * while the class is built.
	 */
	public void setLogDetails(final boolean logDetails) {
		_logDetails = logDetails;
	}

	@Override
	public String toString() {
		// Works before the class is defined, unlike getInstanceClassName.
		return _packageName + "." + _className;
	}

	/**
	 * Each line is prefixed by GLUtil.concatString(prefix, level), and nested sections go one
	 * level deeper; createClassDef calls this with "> " and level 0.
	 */
	public List<String> toStringDetail(final String prefix, final int level) {
		final List<String> detailList = Lists.newArrayList();
		detailList.add(GLUtil.concatString(prefix, level) + _packageName + "." + _className);
		detailList.add(GLUtil.concatString(prefix, level) + "This class:" + _thisClassConstant.toString());
		detailList.add(GLUtil.concatString(prefix, level) + "Super class:" + _superClassConstant.toString());
		detailList.add(GLUtil.concatString(prefix, level) + "Constants:");
		_constantManager.toStringDetail(detailList, prefix, level + 1);
		detailList.add(GLUtil.concatString(prefix, level) + "Fields:");
		_fieldManager.toStringDetail(detailList, prefix, level + 1);
		detailList.add(GLUtil.concatString(prefix, level) + "Methods:");
		_methodManager.toStringDetail(detailList, prefix, level + 1);
		return detailList;
	}
}
