package com.lanvivia.glbase.glreflect;

/**
 * Marker interface for field access modifiers.
 * 
 */
public interface IGLField
{
}
