package com.lanvivia.glbase.gldb;

/** <p>This interface is implemented by classes that represent table columns. The interface does not have any methods;
 * it is used to refer to columns in a type safe way.</p>
 */
@SuppressWarnings("nls")
public interface IGLColumn {}
