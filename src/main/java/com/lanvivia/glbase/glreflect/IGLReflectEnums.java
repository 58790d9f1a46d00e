package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Enums required for reflection-based handling of classes in a Java class file.
 * 
 */
public interface IGLReflectEnums
{
	/**
	 * The possible field types within a Java class file for a constant entry.
	 */
	public enum EFieldDataType
	{
		/**
		 * 8 bits.
		 */
		U1,
		/**
		 * 16 bits.
		 */
		U2,
		/**
		 * 32 bits.
		 */
		U4,
		/**
		 * 64 bits.
		 */
		U8,
		/**
		 * 8 bit character string.
		 */
		UTF8,
	}
	
	/**
	 * The list of access modifies (also referred to as "access flags") and the {@link EGLConstantType}s that they apply
	 * to. These are the definitions of the access flags in the class file.
	 */
	public enum EGLAccessModifier
	{
		/**
		 * Class, field, method. Declared public: may be accessed from outside its package.
		 */
		Public(0x0001, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
		/**
		 * Field, method. Declared private: accessible only within the defining class.
		 */
		Private(0x0002, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
		/**
		 * Field, method. Declared protected: may be accessed within subclasses.
		 */
		Protected(0x0004, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
		/**
		 * Field, method. Declared static.
		 */
		Static(0x0008, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
		/**
		 * Class, field, method. Declared final: no further assignment after initialization.
		 */
		Final(0x0010, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
		/**
		 * Class. Treat superclass methods specially when invoked by the invokespecial instruction. When the SUPER flag is
		 * set in the ClassFile flags item of a ClassFile structure, the superclass methods of that ClassFile structure must
		 * be treated specially.
		 */
		Super(0x0020, EGLConstantType.Class),
		/**
		 * Field. Declared volatile; cannot be cached.
		 */
		Volatile(0x0040, EGLConstantType.FieldRef),
		/**
		 * Field. Declared transient; not written or read by a persistent object manager.
		 */
		Transient(0x0080, EGLConstantType.FieldRef),
		/**
		 * Class. Is an interface, not a class.
		 */
		Interface(0x0200, EGLConstantType.Class),
		/**
		 * Class, method. Declared abstract: must not be instantiated.
		 */
		Abstract(0x0400, EGLConstantType.Class, EGLConstantType.MethodRef),
		/**
		 * Class, field, method. Declared synthetic; not present in the source code.
		 */
		Synthetic(0x1000, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
		/**
		 * Class. Declared as an annotation type.
		 */
		Annotation(0x2000, EGLConstantType.Class),
		/**
		 * Class, field, method. Declared as an element of an enum.
		 */
		Enum(0x4000, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef);
		
		/**
		 * Retrieve and add the access flags that apply to the specified {@link EGLConstantType}.
		 * 
		 * @param origAccessFlags
		 *            the original set of access flags to add to.
		 * @param constantType
		 *            the {@link EGLConstantType}.
		 * @param accessModifierList
		 *            the list of access modifiers.
		 * @return the access flags that apply to the specified {@link EGLConstantType}, having additionally set the
		 *         specified access modifiers that apply.
		 */
		static int addAccessFlags(final int origAccessFlags, final EGLConstantType constantType,
				final EGLAccessModifier... accessModifierList)
		{
			int result = origAccessFlags;
			if (accessModifierList != null)
			{
				for (final EGLAccessModifier accessModifier : accessModifierList)
				{
					// A modifier that does not apply to the constant type is dropped silently, so
					// Private on Class adds nothing.
					if (accessModifier._constantTypeList.contains(constantType))
					{
						// Flags combine by OR, so Public with Static on a field gives 0x0001 |
						// 0x0008 = 0x0009.
						result |= accessModifier.getValue();
					}
				}
			}
			return result;
		}
		
		/**
		 * Retrieve the access flags that apply to the specified {@link EGLConstantType}.
		 * 
		 * @param constantType
		 *            the {@link EGLConstantType}.
		 * @param accessModifierList
		 *            the list of access modifiers.
		 * @return the access flags that apply to the specified {@link EGLConstantType}, having additionally set the
		 *         specified access modifiers that apply.
		 */
		static int getAccessFlags(final EGLConstantType constantType, final EGLAccessModifier... accessModifierList)
		{
			return addAccessFlags(0, constantType, accessModifierList);
		}
		
		/**
		 * The list of {@link EGLConstantType}s that this access flag is valid for.
		 */
		private final List<EGLConstantType> _constantTypeList;
		/**
		 * The hex value for the access flag.
		 */
		private final int _value;
		
		/**
		 * Constructor.
		 * 
		 * @param value
		 *            the value for the access modifier.
		 * @param constantTypes
		 *            the array of {@link EGLConstantType}s to define the entity types that the access modifier applies to.
		 */
		private EGLAccessModifier(final int value, final EGLConstantType... constantTypes)
		{
			_value = value;
			// A mutable list is filled from the varargs array so that contains() can be used in
			// addAccessFlags.
			_constantTypeList = Lists.newArrayList();
			for (final EGLConstantType constantType : constantTypes)
			{
				_constantTypeList.add(constantType);
			}
		}
		
		/**
		 * Getter for the access flag's (access modifier's) value.
		 * 
		 * @return the access flag's (access modifier's) value.
		 */
		int getValue()
		{
			return _value;
		}
	}
	
	/**
	 * The types of a class creator field.
	 */
	public enum EGLClassCreatorFieldType
	{
		/**
		 * Integer value.
		 */
		Int,
		/**
		 * String value.
		 */
		String,
	}
	
	/**
	 * The field types for the different types of fields that may be in the constant pool section of a class file.
	 */
	public enum EGLConstantFieldType
	{
		/**
		 * 2-byte index to a {@link EGLConstantType#Class}.
		 */
		ClassIndex(EFieldDataType.U2, EGLConstantType.Class),
		/**
		 * Class file format: 8-bytes, native format: 8-bytes. Bytes in big-endian format.
		 */
		DoubleBytes(EFieldDataType.U8, null),
		/**
		 * Class file format: 4-bytes, native format: 4-bytes. Bytes in big-endian format.
		 */
		FloatBytes(EFieldDataType.U4, null),
		/**
		 * U4 integer bytes.
		 */
		IntBytes(EFieldDataType.U4, null),
		/**
		 * Class file format: 8-bytes, native format: 8-bytes. Bytes in big-endian format.
		 */
		LongBytes(EFieldDataType.U8, null),
		/**
		 * 2-byte index to a {@link EGLConstantType#NameAndType}.
		 */
		NameAndTypeIndex(EFieldDataType.U2, EGLConstantType.NameAndType),
		/**
		 * 2-byte index to a default {@link EGLConstantType#UTF8}.
		 */
		TypeDescriptor(EFieldDataType.U2, EGLConstantType.UTF8),
		/**
		 * UTF-8 character bytes.
		 */
		UTF8Data(EFieldDataType.UTF8, null),
		/**
		 * 2-byte index to a {@link EGLConstantType#UTF8}.
		 */
		UTF8Index(EFieldDataType.U2, EGLConstantType.UTF8);
		
		/**
		 * The {@link EFieldDataType} for the field.
		 */
		private final EFieldDataType _fieldDataType;
		/**
		 * The {@link EGLConstantType} for the field type, or <code>null</code> if not applicable.
		 */
		private final EGLConstantType _constantType;
		
		/**
		 * Constructor.
		 * 
		 * @param fieldDataType
		 *            the {@link EFieldDataType} for the field.
		 * @param cpType
		 *            the {@link EGLConstantType} for the field type, or <code>null</code> if not applicable.
		 */
		private EGLConstantFieldType(final EFieldDataType fieldDataType, final EGLConstantType cpType)
		{
			_fieldDataType = fieldDataType;
			_constantType = cpType;
		}
		
		@Override
		public String toString()
		{
			// The constant type prints as "null" for the entries with no referenced type.
			return super.toString() + " (" + _fieldDataType.toString() + "/" + _constantType + ")";
		}
	}
	
	/**
	 * The different types of constants that are in a constant pool in a Java class file.
	 */
	public enum EGLConstantType
	{
		/**
		 * A class reference.
		 */
		Class(7, new Class[] { String.class, String.class }),
		/**
		 * 8-byte double.
		 */
		Double(6, new Class[] { Double.class }),
		/**
		 * A field reference.
		 */
		FieldRef(9, new Class[] { GLReflectException.class }),
		/**
		 * 4-byte float.
		 */
		Float(4, new Class[] { GLReflectException.class }),
		/**
		 * 4-bytes of integer data.
		 */
		Integer(3, new Class[] { GLReflectException.class }),
		/**
		 * A class that is an interface. It has the same value as a regular class.
		 */
		Interface(7, new Class[] { String.class, String.class }),
		/**
		 * An interface method reference.
		 */
		InterfaceMethodRef(11, new Class[] { GLReflectException.class }),
		/**
		 * 8-byte long int.
		 */
		Long(5, new Class[] { GLReflectException.class }),
		/**
		 * Valid values: package name, class name, method name, and method signature.
		 */
		MethodRef(10, new Class[] { String.class, String.class, String.class, String.class }),
		/**
		 * Valid values: method name and method signature.
		 */
		NameAndType(12, new Class[] { String.class, String.class }),
		/**
		 * A string constant.
		 */
		String(8, new Class[] { GLReflectException.class }),
		/**
		 * A UTF8 string that is not part of one of the other constant types.
		 */
		UTF8(1, new Class[] { String.class });
		
		/**
		 * The array of constructor parameter class types for the {@link EGLConstantType}.
		 */
		private final Class<? extends Object>[] _creationParClasses;
		/**
		 * The value for the constant type.
		 */
		private final int _value;
		
		/**
		 * Constructor.
		 * 
		 * @param value
		 *            the value for the constant type.
		 * @param creationParClasses
		 *            the {@link Class} array for the creation parameters for the {@link EGLConstantType}.
		 */
		private EGLConstantType(final int value, final Class<? extends Object>[] creationParClasses)
		{
			_value = value;
			_creationParClasses = creationParClasses;
		}
		
		/**
		 * Getter for the constant type's value.
		 * 
		 * @return the constant type's value.
		 */
		int getValue()
		{
			return _value;
		}
		
		/**
		 * Verify that the creation parameters match those required for the {@link EGLConstantType}.
		 * 
		 * @param constantPars
		 *            the creation parameters.
		 * @throws GLReflectException
		 *             on a creation parameter verification error.
		 */
		void verifyConstantPars(final Object[] constantPars) throws GLReflectException
		{
			// A null array is accepted only when no parameters are expected; otherwise the count
			// must match exactly.
			if (((constantPars == null) && (_creationParClasses.length > 0)) ||
					((constantPars != null) && (constantPars.length != _creationParClasses.length)))
			{
				throw new GLReflectException(EGLReflectException.InvalidNumberOfConstantPars, toString());
			}
			if (constantPars != null)
			{
				for (int i = 0; i < constantPars.length; ++i)
				{
					// Classes must match exactly, so a subclass of the expected parameter class is
					// rejected, as is any null element.
					if ((constantPars[i] == null) || (constantPars[i].getClass() != _creationParClasses[i]))
					{
						throw new GLReflectException(EGLReflectException.InvalidParameterType, toString() + " Parameter " +
								(i + 1) + ':' + constantPars[i]);
					}
				}
			}
		}
	}
	
	/**
	 * The field types for a field or a method.
	 */
	public enum EGLFieldOrMethodType
	{
		/**
		 * A java.util.ArrayList class type.
		 */
		ArrayList(java.util.ArrayList.class),
		/**
		 * The BigDecimal class type.
		 */
		BigDecimal(java.math.BigDecimal.class),
		/**
		 * A boolean base type.
		 */
		Boolean('Z'),
		/**
		 * A byte base type.
		 */
		Byte('B'),
		/**
		 * A character base type.
		 */
		Char('C'),
		/**
		 * A class type.
		 */
		Class('L'),
		/**
		 * A java.util.Date class type.
		 */
		Date(java.util.Date.class),
		/**
		 * A double base type.
		 */
		Double('D'),
		/**
		 * A float base type.
		 */
		Float('F'),
		/**
		 * An integer base type.
		 */
		Int('I'),
		/**
		 * A long base type.
		 */
		Long('J'),
		/**
		 * A short base type.
		 */
		Short('S'),
		/**
		 * A String class type.
		 */
		String(String.class),
		/**
		 * An type that the GL code doesn't know.
		 */
		Unknown(null),
		/**
		 * A void base type.
		 */
		Void('V');
		
		/**
		 * The character in the field descriptor that identifies the base type.
		 */
		private final char _baseTypeCharacter;
		/**
		 * The class for the field type (<code>null</code> if the field is not a class type).
		 */
		private final Class<?> _fieldOrMethodClass;
		
		/**
		 * See {@link #EGLFieldOrMethodType(char, Class)}.
		 * 
		 * @param baseTypeCharacter
		 *            the character used in the field descriptor for the base type of the field or method (a base type is say
		 *            an 'I' (integer), 'C' (character), or 'V' (void)). For a class type ('L' base type), the
		 *            <code>fieldOrMethodClass</code> parameter needs to be supplied.
		 */
		private EGLFieldOrMethodType(final char baseTypeCharacter)
		{
			this(baseTypeCharacter, null);
		}
		
		/**
		 * See {@link #EGLFieldOrMethodType(char, Class)}.
		 * 
		 * @param fieldOrMethodClass
		 *            the class for the field or method type.
		 */
		private EGLFieldOrMethodType(final Class<?> fieldOrMethodClass)
		{
			// Class-backed types always use the 'L' descriptor character.
			this('L', fieldOrMethodClass);
		}
		
		/**
		 * Constructor.
		 * 
		 * @param baseTypeCharacter
		 *            the character used in the field descriptor for the base type of the field or method (a base type is say
		 *            an 'I' (integer), 'C' (character), or 'V' (void)). <code>fieldOrMethodClass</code> is the class of the
		 *            field/method. For example, let's assume that the field or method type is "java.util.ArrayList". The
		 *            <code>_fieldOrMethodClass</code> parameter would then be "java.util.ArrayList.class" and the
		 *            <code>baseTypeCharacter</code> parameter would be 'L'.
		 * @param fieldOrMethodClass
		 *            the class for the field or method type.
		 */
		private EGLFieldOrMethodType(final char baseTypeCharacter, final Class<?> fieldOrMethodClass)
		{
			_baseTypeCharacter = baseTypeCharacter;
			_fieldOrMethodClass = fieldOrMethodClass;
		}
		
		String buildFieldDescriptor(final String packageName, final String className, final int arrayDimensions)
		{
			String result = "";
			// One '[' per array dimension, so Int with 2 dimensions gives "[[I".
			for (int i = 0; i < arrayDimensions; ++i)
			{
				result += '[';
			}
			result += _baseTypeCharacter;
			// A known class supplies the full name, so String gives "Ljava/lang/String;";
			// otherwise the package and class arguments are used.
			if (_fieldOrMethodClass != null)
			{
				result += _fieldOrMethodClass.getName().replace('.', '/') + ';';
			}
			else if (!StringUtils.isBlank(className))
			{
				// A non-blank class name with a null package name throws NullPointerException
				// here.
				result += packageName.replace('.', '/') + '/' + className + ';';
			}
			return result;
		}
	}
	
	/**
	 * The range of exceptions that may be generated by the {@link GLReflectException} class.
	 */
	public enum EGLReflectException
	{
		/**
		 * The class creator is <code>null</code>.
		 */
		ClassCreatorIsNull,
		/**
		 * A class loader error occurred.
		 */
		ClassLoaderError,
		/**
		 * A request to get a constant's index was made before the constant indexes had been initialized.
		 */
		ConstantIndexesNotInitialized,
		/**
		 * The constant manager is <code>null</code>.
		 */
		ConstantManagerIsNull,
		/**
		 * Two fields in a class cannot have the same name.
		 */
		DuplicateFieldName,
		/**
		 * The name is not set.
		 */
		FieldNameIsNotSet,
		/**
		 * The field could not be found.
		 */
		FieldNotFound,
		/**
		 * When attempting to look up an index for a constant in the constant pool a constant not in the constant pool was
		 * specified.
		 */
		InvalidConstantName,
		/**
		 * An exception occurred trying to instantiate an instance of a class.
		 */
		InstanceCreation,
		/**
		 * Invalid field setting value encountered.
		 */
		InvalidFieldSetting,
		/**
		 * The number of parameters for the {@link EGLConstantType} is not as expected.
		 */
		InvalidNumberOfConstantPars,
		/**
		 * The parameter type within the constant creation parameters is not correct.
		 */
		InvalidParameterType,
		/**
		 * An error occurred trying to invoke the method.
		 */
		InvokeError,
		/**
		 * A parameter was not supplied when expected.
		 */
		NullParameter,
		/**
		 * A specified parameter is null.
		 */
		ParameterIsNull,
		/**
		 * The constant type was not recognized.
		 */
		UnknownConstantType,
	}
}
