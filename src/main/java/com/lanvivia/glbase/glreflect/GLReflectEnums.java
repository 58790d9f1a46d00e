package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.gllib.GLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The enumerations that support the creation of a Java class.
 */
public class GLReflectEnums {
    /** The types of data that a class file might support. */
    private enum EFieldDataType {
        /**
         * Names the encoded widths of constant-pool entries: U1, U2, U4 and U8 are unsigned sizes
         * of one, two, four and eight bytes, and UTF8 is length-prefixed string data.
         */
        U1, U2, U4, U8, UTF8
    }

    /**
     * The JVM access flags, each with the constant types (class, field, method) that it applies to.
     */
    public enum EGLAccessModifier {
        /**
         * Each flag lists the constant types it may be applied to; addAccessFlags silently drops a
         * modifier whose list lacks the requested type, so Private passed for a Class adds no bit.
         */
        Public(0x1, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
        Private(0x2, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
        Protected(0x4, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
        Static(0x8, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
        Final(0x10, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
        /**
         * Super and Synchronized share bit 0x20 in the JVM format, and only the class meaning is
         * kept here, so this flag is never applied to a MethodRef.
         */
        Super(0x20, EGLConstantType.Class),
        /**
         * Volatile is listed for fields only because 0x40 means bridge on a method.
         */
        Volatile(0x40, EGLConstantType.FieldRef),
        /**
         * Transient is listed for fields only because 0x80 means varargs on a method.
         */
        Transient(0x80, EGLConstantType.FieldRef),
        Interface(0x200, EGLConstantType.Class),
        Abstract(0x400, EGLConstantType.Class, EGLConstantType.MethodRef),
        Synthetic(0x1000, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
        Annotation(0x2000, EGLConstantType.Class),
        Enum(0x4000, EGLConstantType.Class, EGLConstantType.FieldRef, EGLConstantType.MethodRef),
        ;
        private List<EGLConstantType> _constantTypeList;
        private int _value;

        /**
         * Constructs an int from the access modifier values of the specified constant type
         * 
         * @param initialAccessFlags The access flag values that the modifiers are added to
         * @param constantType The constant type of the access flags
         * @param accessModifierList A list of access modifiers obtained from this enum
         * @return An int containing the bits associated with the access modifiers of the specified
         *         constant type
         */
        static int addAccessFlags(final int initialAccessFlags, final EGLConstantType constantType,
                final EGLAccessModifier... accessModifierList) {
            // The initial flags are kept as given, so bits set earlier survive, and a repeated
            // modifier changes nothing because OR is idempotent.
            int accessFlags = initialAccessFlags;

            // A null varargs array yields the initial flags unchanged.
            if (accessModifierList != null) {
                for (final EGLAccessModifier accessModifier : accessModifierList) {
                    if (accessModifier._constantTypeList.contains(constantType)) {
                        // Example: Public (0x1) and Final (0x10) for a Class give 0x11; adding
                        // Static (0x8) also gives 0x11, since Static does not apply to Class.
                        accessFlags |= accessModifier.getValue();
                    }
                }
            }
            return accessFlags;
        }

        private EGLAccessModifier(final int value, final EGLConstantType... constantTypes) {
            _value = value;
            // The varargs are copied into a fresh list, so the list the flag checks against
            // belongs to this constant.
            _constantTypeList = Lists.newArrayList();
            for (final EGLConstantType constantType : constantTypes) {
                _constantTypeList.add(constantType);
            }
        }

        /**
         * Constructs an int from the access modifier values of the specified constant type
         * 
         * @param constantType The constant type of the access flags
         * @param accessModifierList A list of access modifiers obtained from this enum
         * @return An int containing the bits associated with the access modifiers of the specified
         *         constant type
         */
        static int getAccessFlags(final EGLConstantType constantType, final EGLAccessModifier... accessModifierList) {
            // Starts from zero, so the result holds only the bits of the modifiers that apply to
            // the constant type.
            return addAccessFlags(0, constantType, accessModifierList);
        }

        int getValue() {
            return _value;
        }
    }

    /** The Java types that define how to create a GLClassCreatorField */
    public enum EGLClassCreatorFieldType {
        Int, String
    }

    public enum EGLConstantFieldType {
        /**
         * A null constant type means the entry holds raw bytes rather than an index to another
         * constant.
         */
        ClassIndex(EFieldDataType.U2, EGLConstantType.Class), DoubleBytes(EFieldDataType.U8, null),
        FloatBytes(EFieldDataType.U4, null), IntBytes(EFieldDataType.U4, null), LongBytes(EFieldDataType.U8, null),
        NameAndTypeIndex(EFieldDataType.U2, EGLConstantType.NameAndType),
        TypeDescriptor(EFieldDataType.U2, EGLConstantType.UTF8), UTF8Data(EFieldDataType.UTF8, null),
        UTF8Index(EFieldDataType.U2, EGLConstantType.UTF8),
        ;
        private EGLConstantType _constantType;
        private EFieldDataType _fieldDataType;

        private EGLConstantFieldType(final EFieldDataType fieldDataType, final EGLConstantType constantType) {
            _fieldDataType = fieldDataType;
            _constantType = constantType;
        }

        @Override
        public String toString() {
            // Appends the data width and the constant type an index points to; the type prints as
            // "null" for raw-data fields.
            return super.toString() + " (" + _fieldDataType.toString() + "/" + _constantType + ")";
        }
    }

    /**
     * The constant pool types with their tag values and the classes of the parameters that are
     * expected when creating a constant of each type.
     */
    enum EGLConstantType {
        /**
         * Class and Interface share tag 7, the same pool entry kind, and differ only in how this
         * code uses them.
         */
        Class(7, new Class<?>[] {String.class, String.class}),
        /**
         * The parameter classes for an entry are matched exactly by verifyConstantPars; a type
         * listed as GLReflectException can only be satisfied by passing an exception instance.
         */
        Double(6, new Class<?>[] {Double.class}), FieldRef(9, new Class<?>[] {GLReflectException.class}),
        Float(4, new Class<?>[] {GLReflectException.class}), Integer(3, new Class<?>[] {GLReflectException.class}),
        Interface(7, new Class<?>[] {String.class, String.class}),
        InterfaceMethodRef(11, new Class<?>[] {GLReflectException.class}),
        Long(5, new Class<?>[] {GLReflectException.class}),
        MethodRef(10, new Class<?>[] {String.class, String.class, String.class, String.class}),
        NameAndType(12, new Class<?>[] {String.class, String.class}),
        String(8, new Class<?>[] {GLReflectException.class}),
        UTF8(1, new Class<?>[] {String.class});

        private Class<?>[] _creationParClasses;
        private int _value;

        private EGLConstantType(final int value, final Class<?>[] creationParClasses) {
            _value = value;
            _creationParClasses = creationParClasses;
        }

        int getValue() {
            return _value;
        }

        void verifyConstantPars(final Object[] constantPars) throws GLReflectException {
            // Null parameters are accepted only when the type expects none; otherwise the count
            // must match exactly.
            if (((constantPars == null) && (_creationParClasses.length > 0))
                    || ((constantPars != null) && (constantPars.length != _creationParClasses.length))) {
                throw new GLReflectException(EGLReflectException.InvalidNumberOfConstantPars, toString());
            }
            if (constantPars != null) {
                for (int parIndex = 0; parIndex < constantPars.length; parIndex++) {
                    // The class check uses != rather than isAssignableFrom, so subclasses are
                    // rejected and null entries always fail.
                    if ((constantPars[parIndex] == null) || (constantPars[parIndex].getClass() != _creationParClasses[parIndex])) {
                        // Parameter positions are reported from 1.
                        throw new GLReflectException(EGLReflectException.InvalidParameterType, toString() + " Parameter " + (parIndex + 1) + ":" + constantPars[parIndex]);
                    }
                }
            }
        }
    }

    /**
     * The types of fields, method parameters and return values, with the descriptor character (and
     * class, if any) of each.
     */
    public enum EGLFieldOrMethodType {
        ArrayList(ArrayList.class), Boolean('Z'), Byte('B'), Char('C'), Class('L'), Date(Date.class),
        Double('D'), Float('F'), Int('I'), Long('J'), Short('S'), String(java.lang.String.class), Unknown(null), Void('V');

        private char _baseTypeCharacter;
        private Class<?> _fieldOrMethodClass;

        /**
         * Builds the field descriptor for this type, for example "I", "[Z" or
         * "Ljava/lang/String;".
         * 
         * @return The field descriptor information.
         */
        String buildFieldDescriptor(final String packageName, final String className, final int arrayDimensions) {
            // The result is built as array brackets, then the base character, then an optional
            // class name ending in ";".
            String descriptor = "";

            for (int dimensionCount = 1; dimensionCount <= arrayDimensions; dimensionCount++) {
                descriptor += "[";
            }
            // Class-backed types use 'L', so ArrayList with two dimensions gives
            // "[[Ljava/util/ArrayList;".
            descriptor += _baseTypeCharacter;
            // A type with a fixed class ignores className and packageName.
            if (_fieldOrMethodClass != null) {
                descriptor += _fieldOrMethodClass.getName().replace('.', '/') + ";";
            }
            else if (!GLUtil.isEmpty(className)) {
                descriptor += packageName.replace('.', '/') + "/" + className + ";";
            }
            return descriptor;
        }

        private EGLFieldOrMethodType(final char baseTypeCharacter) {
            _baseTypeCharacter = baseTypeCharacter;
        }

        private EGLFieldOrMethodType(final Class<?> fieldOrMethodClass) {
            // Delegates so every class-backed type gets 'L' before its class is stored.
            this('L');
            _fieldOrMethodClass = fieldOrMethodClass;
        }
    }

    public enum EGLReflectException {
        ClassCreatorIsNull, ClassLoaderError, ConstantIndexesNotInitialized, ConstantManagerIsNull, DuplicateFieldName, FieldNameIsNotSet, FieldNotFound, InvalidConstantName, InstanceCreation, InvalidFieldSetting, InvalidNumberOfConstantPars,
        InvalidParameterType, InvokeError, NullParameter, ParameterIsNull, UnknownConstantType
    }
}
