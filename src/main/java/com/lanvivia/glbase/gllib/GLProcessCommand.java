package com.lanvivia.glbase.gllib;

import com.lanvivia.glbase.gllib.IGLLibEnums.EGLProcessCommandType;

/**
 * Defines a command for interacting with a running process.
 */
public class GLProcessCommand
{
	/**
	 * Create a command to send "input" to a process, with or without a carriage return appended to it.
	 * @param input
	 * @param sendNewLineChar true=send a carriage return after input
	 */
	public static GLProcessCommand createSendInput(final String input, final boolean sendNewLineChar)
	{
		// Only this factory sets the input; the other commands leave it null.
		return new GLProcessCommand(EGLProcessCommandType.SendInput, null, 0, input, sendNewLineChar);
	} // method

	/**
	 * Create a command to wait for "numberOfLines" of output.
	 * @param numberOfLines
	 */
	public static GLProcessCommand createWaitForNewlines(final int numberOfLines)
	{
		// numberOfLines is stored as given; zero or negative values are not checked here.
		return new GLProcessCommand(EGLProcessCommandType.WaitForNewLines, null, numberOfLines, null, false);
	} // method

	/**
	 * Create a command to wait for a string to appear in the output.
	 * @param expectedOutput
	 */
	public static GLProcessCommand createWaitForOutput(final String expectedOutput)
	{
		return new GLProcessCommand(EGLProcessCommandType.WaitForOutput, expectedOutput, 0, null, false);
	} //method

	private final String                 _expectedOutput;
	private final boolean                _includeNewline;
	private final String                 _input;
	private final int                    _numberOfLines;
	private final EGLProcessCommandType _processCommandType;

	/**
	 * Private constructor. Enforce creation via specific createXXX() methods.
	 * @param processCommandType
	 * @param expectedOutput
	 * @param numberOfLines
	 * @param input
	 * @param includeNewline
	 */
	private GLProcessCommand(final EGLProcessCommandType processCommandType, final String expectedOutput,
	                         final int numberOfLines, final String input, final boolean includeNewline)
	{
		super();
		_processCommandType = processCommandType;
		_expectedOutput = expectedOutput;
		_numberOfLines = numberOfLines;
		_input = input;
		_includeNewline = includeNewline;
	} // constructor

	/**
	 * @param line
	 * @return true=the specified line contains the expected output (case-insensitive)
	 */
	public boolean getExpectedOutputMatches(final String line)
	{
		// Throws NullPointerException if line is null, or if this command was not built by
		// createWaitForOutput, since only that factory sets the expected output.
		return line.toLowerCase().contains(_expectedOutput.toLowerCase());
	} // method

	/**
	 * @return input string for a process, with a carriage return appended to it if requested
	 */
	public String getInput()
	{
		// Appends "\r" only, not "\r\n". For a command not built by createSendInput, _input is
		// null and the result is the text "null".
		return _input + (_includeNewline ? "\r" : "");
	} // method

	/**
	 * @return number of newlines to wait for
	 */
	public int getNumberOfLines()
	{
		return _numberOfLines;
	} // method

	/**
	 * @return command type
	 */
	public EGLProcessCommandType getProcessCommandType()
	{
		return _processCommandType;
	} // method
} // class
