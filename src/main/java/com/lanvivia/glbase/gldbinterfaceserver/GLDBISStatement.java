/*
 * An empty public class that declares no fields or methods.
 */
package com.lanvivia.glbase.gldbinterfaceserver;

public class GLDBISStatement {
}
