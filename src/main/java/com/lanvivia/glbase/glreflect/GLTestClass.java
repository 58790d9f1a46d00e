/*
 * Holds an int and a String in public mutable fields; the implicit no-argument constructor is its
 * only constructor.
 */
package com.lanvivia.glbase.glreflect;

public class GLTestClass
{
	public int teamId;
	public String teamName;
}
