package com.lanvivia.glbase.glreflect;

import com.lanvivia.glbase.gllib.GLByteArray;

/**
 * The interface that classes that are to be defined within the constant pool of a class need to implement.
 */
public interface IGLConstant
{
	/**
	 * Appender of the constant pool definition to the {@link GLByteArray}.
	 * 
	 * @param byteArray
	 *            the {@link GLByteArray} to write to.
	 * @throws GLReflectException
	 *             on a reflection problem.
	 */
	void appendBytes(final GLByteArray byteArray) throws GLReflectException;
	
	/**
	 * Get the index for the constant entry in the constant table.
	 * 
	 * @return the index for the constant entry.
	 * @throws GLReflectException
	 *             on a reflection problem.
	 */
	int getConstantIndex() throws GLReflectException;
	
}
