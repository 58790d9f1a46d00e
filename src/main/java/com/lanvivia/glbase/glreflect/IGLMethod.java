package com.lanvivia.glbase.glreflect;

/**
 * Marker interface for method access modifiers.
 * 
 */
public interface IGLMethod
{
}
