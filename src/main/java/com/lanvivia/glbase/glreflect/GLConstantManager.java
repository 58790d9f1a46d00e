package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLByteArray;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLConstantType;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLReflectException;

import java.util.List;
import java.util.Map;

/**************************************************************************
 * Class to keep track of constant pool entries.
 */
@SuppressWarnings("nls")
class GLConstantManager
	{
	/**
	 * One entry per constant type, created on first use. appendBytes and indexConstants both walk
	 * values() in iteration order, so indexing and byte output agree only while no type or
	 * constant is added between the two calls.
	 */
	private final Map<EGLConstantType, GLConstantByType>	_constantByTypeMap;

	/**********************************************************************
	 * Create a constant manager with no constants.
	 */
	GLConstantManager()
		{
		_constantByTypeMap = Maps.newHashMap();
		}

	/**********************************************************************
	 * Add a constant to the pool.
	 * 
	 * @param constantType
	 *            The type of {@link IGLConstant} to add.
	 * @param constantPars
	 *            The parameters to use to find/create the constant.
	 * @return The newly created or existing constant.
	 * @throws GLReflectException
	 */
	IGLConstant addConstant(final EGLConstantType constantType, final Object... constantPars) throws GLReflectException
		{
		return findOrCreateConstant(constantType, constantPars);
		}

	/**********************************************************************
	 * Add all of the entries in the constant pool to the indicated
	 * {@link GLByteArray} in the format that is required for the class
	 * file.
	 * 
	 * @param ba
	 *            The target {@link GLByteArray}.
	 * @throws GLReflectException
	 */
	void appendBytes(final GLByteArray ba) throws GLReflectException
		{
		// The count written is one more than the number of entries, because indexes start at 1
		// (see indexConstants). For example, 5 constants write a count of 6.
		ba.appendInt(2, constantCount() + 1);
		for (final GLConstantByType constantByType : _constantByTypeMap.values())
			constantByType.appendBytes(ba);
		}

	/**********************************************************************
	 * Append the number of constants of one type, followed by the index
	 * value of each of those constants in the same sequence as in the
	 * pool itself.
	 * 
	 * @param ba
	 *            The target {@link GLByteArray}.
	 * @param constantType
	 *            The type of constants to index.
	 * @throws GLReflectException
	 */
	void appendIndexBytes(final GLByteArray ba, final EGLConstantType constantType) throws GLReflectException
		{
		final int constantCount = getNumberOfConstants(constantType);
		ba.appendInt(2, constantCount);
		// The map may have no entry for this type. In that case only a zero count is written, and
		// no lookup is made.
		if (constantCount > 0)
			_constantByTypeMap.get(constantType).createIndexEntries(ba);
		}

	/**********************************************************************
	 * Get the total number of constants in all of the maps.
	 * 
	 * @return The total number of constants.
	 */
	private int constantCount()
		{
		int result = 0;
		for (final GLConstantByType constantByType : _constantByTypeMap.values())
			result += constantByType.getSize();
		return result;
		}

	/**********************************************************************
	 * Find a constant in the constant pool.
	 * 
	 * @param constantType
	 *            The type of the constant to find.
	 * @param constantName
	 *            The name of the defining piece of information.
	 * @return The constant information or null if not found.
	 */
	IGLConstant findConstant(final EGLConstantType constantType, final String constantName)
		{
		IGLConstant result = null;
		// This returns null both for a type that has never been used and for an unknown name.
		final GLConstantByType constantMap = _constantByTypeMap.get(constantType);
		if (constantMap != null)
			result = constantMap.get(constantName);
		return result;
		}

	/**********************************************************************
	 * Find a constant in the constant pool or create one if it does not
	 * exist.
	 * <p>
	 * This is done by finding the right {@link GLConstantByType} object,
	 * and using its {@link GLConstantByType#findOrCreateConstant}
	 * method.
	 * 
	 * @param constantType
	 *            The type of the constant.
	 * @param constantPars
	 *            The parameters to use to find/create the constant.
	 * @return The constant information.
	 * @throws GLReflectException
	 */
	IGLConstant findOrCreateConstant(final EGLConstantType constantType, final Object... constantPars)
		throws GLReflectException
		{
		// A null type is rejected here, before it reaches the map.
		if (constantType == null)
			throw new GLReflectException(EGLReflectException.NullParameter, "Constant type");
		final GLConstantByType constantByType = findOrCreateConstantByType(constantType);
		return constantByType.findOrCreateConstant(constantPars);
		}

	/**********************************************************************
	 * Find the {@link GLConstantByType} object that corresponds to the
	 * indicated {@link EGLConstantType}; if one does not yet exist, then
	 * create one and add it.
	 * 
	 * @param constantType
	 *            The type of constant.
	 * @return The {@link GLConstantByType}.
	 */
	private GLConstantByType findOrCreateConstantByType(final EGLConstantType constantType)
		{
		GLConstantByType result = _constantByTypeMap.get(constantType);
		if (result == null)
			{
			result = new GLConstantByType(this, constantType);
			// This entry is created lazily, on the first constant of its type.
			_constantByTypeMap.put(constantType, result);
			}
		return result;
		}

	/**********************************************************************
	 * Get the number of constants of a particular type.
	 * 
	 * @param constantType
	 *            The type of constant.
	 * @return The number of constants of the indicated type.
	 */
	private int getNumberOfConstants(final EGLConstantType constantType)
		{
		final GLConstantByType constantMap = _constantByTypeMap.get(constantType);
		// A type that has never been used counts as zero.
		return (constantMap == null ? 0 : constantMap.getSize());
		}

	/**********************************************************************
	 * Add an index number to each constant in the constant pool.
	 */
	void indexConstants()
		{
		// Indexes start at 1 and run on across types in map iteration order. Inside a type, the
		// TreeMap gives ascending name order. With 2 Class and 3 UTF8 constants, one type gets 1-2
		// and the other 3-4 or 1-3, depending on the order.
		int nextIndex = 1;
		for (final GLConstantByType constantMap : _constantByTypeMap.values())
			nextIndex = constantMap.indexConstants(nextIndex);
		}

	/**********************************************************************
	 * Get the string representation of this {@link GLConstantManager}.
	 * 
	 * @return A string representation of this {@link GLConstantManager}.
	 */
	@Override
	public String toString()
		{
		return new StringBuilder("Constants-").append(constantCount()).toString();
		}

	/**********************************************************************
	 * Append a detailed string representation of this
	 * {@link GLConstantManager} to a list.
	 * 
	 * @param detailList
	 *            The list to which to append the details.
	 * @param prefix
	 *            A prefix string to prepend to each output line.
	 * @param level
	 *            The indentation level of the output.
	 */
	public void toStringDetail(final List<String> detailList, final String prefix, final int level)
		{
		for (final Map.Entry<EGLConstantType, GLConstantByType> mapEntry : _constantByTypeMap.entrySet())
			{
			// This writes a header line for each type, then the type's entries one level deeper.
			detailList.add(new StringBuilder(String.valueOf(GLUtil.concatString(prefix, level))).append("Constants for ")
					.append(mapEntry.getKey().toString()).append(":").toString());
			mapEntry.getValue().toStringDetail(detailList, prefix, level + 1);
			}
		}

	private class GLConstantByType
		{
		private GLConstantManager			_constantManager;
		private final Map<String, GLConstant>	_constantMap;
		private EGLConstantType					_constantType;

		private GLConstantByType(final GLConstantManager constantManager, final EGLConstantType constantType)
			{
			_constantManager = constantManager;
			_constantType = constantType;
			// The TreeMap keeps the entries of one type sorted by key. Iteration over them is
			// therefore repeatable, independent of insertion order.
			_constantMap = Maps.newTreeMap();
			}

		/**************************************************************
		 * Get the number of entries in the map.
		 * 
		 * @return The number of entries in the map.
		 */
		private int getSize()
			{
			return _constantMap.size();
			}

		/**************************************************************
		 * Append all of the constant entries to a
		 * {@link GLByteArray}.
		 * 
		 * @param byteArray
		 *            The target {@link GLByteArray}.
		 * @throws GLReflectException
		 */
		private void appendBytes(final GLByteArray byteArray) throws GLReflectException
			{
			for (final IGLConstant constant : _constantMap.values())
				constant.appendBytes(byteArray);
			}

		/**************************************************************
		 * Find the unique identifying name of this constant.
		 * 
		 * @param constantPars
		 *            The constant parameters from which the constant
		 *            name will be built.
		 * @return The constant name.
		 * @throws GLReflectException
		 */
		private String buildConstantName(final Object... constantPars)
			throws GLReflectException
			{
			// Parameter count and kinds are checked before any index into constantPars is read.
			_constantType.verifyConstantPars(constantPars);
			String result;
			switch (_constantType)
				{
				case Class:
					final String packageName = constantPars[0].toString();
					final String className = constantPars[1].toString();
					// Class keys use the internal slash form. For example, package "java.lang" and
					// class "String" give "java/lang/String".
					result = new StringBuilder(packageName.replace('.', '/')).append('/').append(className).toString();
					break;

				case Interface:
					final String interfacePackageName = constantPars[0].toString();
					final String interfaceName = constantPars[1].toString();
					result = new StringBuilder(interfacePackageName.replace('.', '/')).append('/')
							.append(interfaceName).toString();
					break;

				case MethodRef:
					final String methodPackageName = constantPars[0].toString();
					final String methodClassName = constantPars[1].toString();
					final String methodName = constantPars[2].toString();
					final String methodType = constantPars[3].toString();
					// MethodRef keys keep the dotted package and append the descriptor directly.
					// For example, "java.lang", "Object", "<init>", "()V" give
					// "java.lang.Object.<init>()V".
					result = new StringBuilder(methodPackageName).append(".").append(methodClassName).append(".")
							.append(methodName).append(methodType).toString();
					break;

				case NameAndType:
					final String nameAndTypeName = constantPars[0].toString();
					final String nameAndTypeType = constantPars[1].toString();
					// The name and descriptor are joined with no separator. For example, "main"
					// and "(I)V" give "main(I)V".
					result = new StringBuilder(nameAndTypeName).append(nameAndTypeType).toString();
					break;

				case UTF8:
					result = constantPars[0].toString();
					break;

				default:
					result = null;
					break;
				}
			// A constant type with no key rule is rejected here, so the creating switch below is
			// not reached for it.
			if (result == null)
				throw new GLReflectException(EGLReflectException.UnknownConstantType, _constantType.toString());
			return result;
			}

		/**************************************************************
		 * Create the portion of the constant pool named index entries
		 * that only contains indices to the entries in this constant
		 * map.
		 * 
		 * @param ba
		 *            The target bytes.
		 * @throws GLReflectException
		 */
		private void createIndexEntries(final GLByteArray ba) throws GLReflectException
			{
			// This walks the same TreeMap order used by indexConstants and appendBytes, so each
			// index matches the entry's position in the pool.
			for (final IGLConstant constant : _constantMap.values())
				ba.appendInt(2, constant.getConstantIndex());
			}

		/**************************************************************
		 * Find the constant with the given constant parameters.
		 * <p>
		 * The constant name is derived from the constants parameters,
		 * which must match one of a fixed list of potential
		 * combinations.
		 * 
		 * @param constantPars
		 *            The parameters to use to find/create the
		 *            constant.
		 * @return The {@link IGLConstant} that was either found or
		 *         created.
		 * @throws GLReflectException
		 */
		private IGLConstant findOrCreateConstant(final Object... constantPars) throws GLReflectException
			{
			GLConstant result;
			// The built name is the lookup key, so identical parameters always return the same
			// instance. This is what removes duplicates from the pool.
			final String constantName = buildConstantName(constantPars);
			result = _constantMap.get(constantName);
			if (result == null)
				{
				switch (_constantType)
					{
					case Class:
						final String packageName = constantPars[0].toString();
						final String className = constantPars[1].toString();
						result = new ClassInfo(_constantManager, constantName, packageName, className);
						break;

					case Interface:
						final String interfacePackageName = constantPars[0].toString();
						final String interfaceName = constantPars[1].toString();
						result = new InterfaceInfo(_constantManager, constantName, interfacePackageName, interfaceName);
						break;

					case MethodRef:
						final String methodPackageName = constantPars[0].toString();
						final String methodClassName = constantPars[1].toString();
						final String methodName = constantPars[2].toString();
						final String methodType = constantPars[3].toString();
						result = new MethodRefInfo(_constantManager, constantName, methodPackageName, methodClassName,
								methodName, methodType);
						break;

					case NameAndType:
						final String nameAndTypeName = constantPars[0].toString();
						final String nameAndTypeType = constantPars[1].toString();
						result = new NameAndTypeInfo(_constantManager, constantName, nameAndTypeName, nameAndTypeType);
						break;

					case UTF8:
						final String string = constantPars[0].toString();
						result = new UTF8Info(_constantManager, constantName, string);
						break;

					default:
						GLLog.critical("Unrecognized constant pool info type:" + _constantType.toString());
						break;
					}
				// A type with no factory case is only logged. Nothing is stored, and null is
				// returned to the caller.
				if (result != null)
					_constantMap.put(constantName, result);
				}
			return result;
			}

		/**************************************************************
		 * Get the specified constant if it exists.
		 * 
		 * @param constantName
		 *            The name of the desired constant.
		 * @return The constant, or null if it is not in the map.
		 */
		private IGLConstant get(final String constantName)
			{
			return _constantMap.get(constantName);
			}

		/**************************************************************
		 * Assign an index to each constant in the pool.
		 * 
		 * @param nextIndex
		 *            The index to assign to the next constant.
		 * @return The next index to use in a call to this method.
		 */
		private int indexConstants(final int nextIndex)
			{
			int result = nextIndex;
			// This returns one past the last index given out, so the next type continues the
			// sequence without gaps.
			for (final GLConstant constant : _constantMap.values())
				constant.setConstantIndex(result++);
			return result;
			}

		/**************************************************************
		 * Get a string representation of this
		 * {@link GLConstantByType} object.
		 * 
		 * @return the string representation.
		 */
		@Override
		public String toString()
			{
			return _constantType.toString();
			}

		/**************************************************************
		 * Create a detailed string representation of this
		 * {@link GLConstantByType} object and add it to a list.
		 * 
		 * @param detailList
		 *            The list to which to append the detailed
		 *            information.
		 * @param prefix
		 *            A prefix string to prepend to each output line.
		 * @param level
		 *            The indentation level.
		 */
		private void toStringDetail(final List<String> detailList, final String prefix, final int level)
			{
			for (final Map.Entry<String, GLConstant> mapEntry : _constantMap.entrySet())
				mapEntry.getValue().toStringDetail(detailList, prefix, level);
			}

		class ClassInfo extends GLConstant
			{
			/**
			 * These hold the original package and name, used only for display.
			 */
			private final String	_className;
			private final UTF8Info	_classUTF8Info;
			private final String	_packageName;

			private ClassInfo(final GLConstantManager constantManager, final String constantName,
					final String packageName, final String className) throws GLReflectException
				{
				super(EGLConstantType.Class, constantManager, constantName);
				_packageName = packageName;
				_className = className;
				// The UTF8 entry is keyed by the same slash-form name, so a Class and its name
				// string share one UTF8 constant. This call can add the UTF8 type to the manager's
				// map while this constructor is still running.
				_classUTF8Info = (UTF8Info)_constantManager.findOrCreateConstant(EGLConstantType.UTF8, constantName);
				}

			@Override
			protected void appendAdditionalBytes(final GLByteArray ba) throws GLReflectException
				{
				ba.appendInt(2, _classUTF8Info.getConstantIndex());
				}

			@Override
			protected String getAdditionalString()
				{
				// This is for display only, in dotted form.
				return new StringBuilder(_packageName).append(".").append(_className).toString();
				}
			}

		private abstract class GLConstant implements IGLConstant
			{
			private int		_constantIndex;
			private final String	_constantName;

			private GLConstant(final EGLConstantType constantType, final GLConstantManager constantManager,
					final String constantName)
				{
				_constantType = constantType;
				_constantManager = constantManager;
				_constantName = constantName;
				// The value -1 marks an entry that has not been indexed yet.
				_constantIndex = -1;
				}

			protected abstract String getAdditionalString();

			protected abstract void appendAdditionalBytes(GLByteArray ba) throws GLReflectException;

			@Override
			public void appendBytes(final GLByteArray ba) throws GLReflectException
				{
				// The entry is written as one tag byte from the type, followed by the subclass's
				// fields.
				ba.appendByte(_constantType.getValue());
				appendAdditionalBytes(ba);
				}

			@Override
			public int getConstantIndex() throws GLReflectException
				{
				// The index stays -1 until indexConstants has run. Appending bytes for a constant
				// created after indexing therefore throws here, rather than writing a bad
				// reference.
				if (_constantIndex < 0)
					throw new GLReflectException(EGLReflectException.ConstantIndexesNotInitialized,
							_constantType.toString());
				return _constantIndex;
				}

			private void setConstantIndex(final int constantIndex)
				{
				_constantIndex = constantIndex;
				}

			@Override
			public String toString()
				{
				return new StringBuilder(_constantType.toString()).append(" ").append(_constantName).append(" - ")
						.append(getAdditionalString()).append(" (").append(_constantIndex).append(")").toString();
				}

			private void toStringDetail(final List<String> detailList, final String prefix, final int level)
				{
				detailList.add(new StringBuilder(String.valueOf(GLUtil.concatString(prefix, level))).append("Index:")
						.append(_constantIndex).append(" Value:").append(getAdditionalString()).toString());
				}
			}

		class InterfaceInfo extends GLConstant
			{
			private final String	_interfaceName;
			private final UTF8Info	_interfaceUTF8Info;
			private final String	_packageName;

			private InterfaceInfo(final GLConstantManager constantManager, final String constantName,
					final String packageName, final String interfaceName) throws GLReflectException
				{
				super(EGLConstantType.Interface, constantManager, constantName);
				_packageName = packageName;
				_interfaceName = interfaceName;
				_interfaceUTF8Info = (UTF8Info)_constantManager.findOrCreateConstant(EGLConstantType.UTF8,
						constantName);
				}

			@Override
			protected void appendAdditionalBytes(final GLByteArray ba) throws GLReflectException
				{
				ba.appendInt(2, _interfaceUTF8Info.getConstantIndex());
				}

			@Override
			protected String getAdditionalString()
				{
				// This is for display only, in dotted form.
				return new StringBuilder(_packageName).append(".").append(_interfaceName).toString();
				}
			}

		class MethodRefInfo extends GLConstant
			{
			private final ClassInfo			_classInfo;
			private final NameAndTypeInfo	_nameAndTypeInfo;

			private MethodRefInfo(final GLConstantManager constantManager, final String constantName,
					final String packageName, final String className, final String methodName, final String type)
				throws GLReflectException
				{
				super(EGLConstantType.MethodRef, constantManager, constantName);
				// Creating a method reference also finds or creates its Class and NameAndType, and
				// through them their UTF8 entries. So a single addConstant call can add up to five
				// constants across three types.
				_classInfo = (ClassInfo)_constantManager.findOrCreateConstant(EGLConstantType.Class, packageName,
						className);
				_nameAndTypeInfo = (NameAndTypeInfo)_constantManager.findOrCreateConstant(EGLConstantType.NameAndType,
						methodName, type);
				}

			@Override
			protected void appendAdditionalBytes(final GLByteArray ba) throws GLReflectException
				{
				// Two 2-byte pool indexes are written, the class first and then the name-and-type.
				// Both must already have been assigned.
				ba.appendInt(2, _classInfo.getConstantIndex());
				ba.appendInt(2, _nameAndTypeInfo.getConstantIndex());
				}

			@Override
			protected String getAdditionalString()
				{
				// This builds a display string only and is not written to the class bytes.
				return new StringBuilder(_classInfo.getAdditionalString()).append("/")
						.append(_nameAndTypeInfo.getAdditionalString()).toString();
				}
			}

		class NameAndTypeInfo extends GLConstant
			{
			/**
			 * The descriptor string and the name string each resolve to their own UTF8 entry, and
			 * both are shared with other users of the same text.
			 */
			private final UTF8Info	_descriptorUTF8Info;
			private final UTF8Info	_nameUTF8Info;

			private NameAndTypeInfo(final GLConstantManager constantManager, final String constantName,
					final String name, final String type) throws GLReflectException
				{
				super(EGLConstantType.NameAndType, constantManager, constantName);
				_nameUTF8Info = (UTF8Info)_constantManager.findOrCreateConstant(EGLConstantType.UTF8, name);
				_descriptorUTF8Info = (UTF8Info)_constantManager.findOrCreateConstant(EGLConstantType.UTF8, type);
				}

			@Override
			protected void appendAdditionalBytes(final GLByteArray ba) throws GLReflectException
				{
				// The name index comes before the descriptor index.
				ba.appendInt(2, _nameUTF8Info.getConstantIndex());
				ba.appendInt(2, _descriptorUTF8Info.getConstantIndex());
				}

			@Override
			protected String getAdditionalString()
				{
				// This is for display only, showing the name and the descriptor.
				return new StringBuilder(_nameUTF8Info.getAdditionalString()).append("/")
						.append(_descriptorUTF8Info.getAdditionalString()).toString();
				}
			}

		private class UTF8Info extends GLConstant
			{
			private final String _string;

			private UTF8Info(final GLConstantManager constantManager, final String constantName, final String string)
				{
				super(EGLConstantType.UTF8, constantManager, constantName);
				_string = string;
				}

			@Override
			protected void appendAdditionalBytes(final GLByteArray ba)
				{
				// This reserves a two-byte length slot. The length is unknown until every char is
				// encoded, so this line keeps the slot's offset for back-patching.
				final int numberOfBytesIndex = ba.appendInt(2, 0);
				for (int stringIndex = 0; stringIndex < _string.length(); stringIndex++)
					{
					// This works on UTF-16 code units. A supplementary character arrives as two
					// surrogate units, and each is encoded separately.
					long c = _string.charAt(stringIndex);
					if (c > 0 && c < 128)
						ba.appendByte(c);
					else if (c == 0 || c >= 128 && c < 2048)
						{
						ba.appendByte(0xC0 + ((c >> 6) & 0x1F));
						ba.appendByte(0x80 + (c & 0x3F));
						}
					else if (c >= 2048 && c < 65536)
						{
						ba.appendByte(0xE0 + ((c >> 12) & 0xF));
						ba.appendByte(0x80 + ((c >> 6) & 0x3F));
						ba.appendByte(0x80 + (c & 0x3F));
						}
					else
						{
						ba.appendByte(0xED);
						ba.appendByte(0x10000 + 0x8A + ((c & 0xF) << 16));
						}
					}
				// This back-fills the two-byte length reserved above with the number of bytes
				// actually written, not the char count. For example, "aé" takes three bytes: 0x61,
				// then 0xC3 0xA9.
				ba.setInt(numberOfBytesIndex, 2, ba.getLength() - numberOfBytesIndex - 2);
				}

			@Override
			protected String getAdditionalString()
				{
				return _string;
				}
			}
		}
	}
