/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.lanvivia.glbase.gldb;

public class GLColumnSet
{
}
