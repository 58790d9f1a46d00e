package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.EnumSet;
import java.util.List;

/**
 * This is a class that reads the console for commands. Input is done in a non-buffered raw
 * manner and command-line editing is done, with full command-line history.
 *
 * When started, the specified prompt is written with no carriage return/linefeed. Backspace,
 * Home, End and the left and right arrows edit the current line; the up and down arrows and
 * page up/page down recall previous commands; Return passes the command to the receiver; end of
 * text ends processing.
 * <br/>
 * The list of commands can be displayed by issuing the "HISTORY" command.
 *
 * <br/><br/>
 * Note!! The stty script named in the constructor must live in a writable directory. If it does
 * not exist it is created, containing:
 * <code>/bin/stty $* </dev/tty</code>
 */
public class GLCommandLineProcessor {
  /**
   * Keys that finish the current line. Arrows and page keys count as line ends so the next line
   * can be started with a recalled command.
   */
  private static final EnumSet<EGLVT100Code> EndOfLineSet = EnumSet.of(EGLVT100Code.DownArrow,
      EGLVT100Code.EndOfText, EGLVT100Code.PageDown, EGLVT100Code.PageUp, EGLVT100Code.Return, EGLVT100Code.UpArrow);

  private final IGLCommandLineReceiver _commandLineReceiver;
  private int _inputPos;
  private List<StringBuilder> _inputSBList;
  private int _inputSBListIndex;
  private final String _prompt;
  private final String _sttyScriptFilename;

  public GLCommandLineProcessor(final String prompt, final String sttyScriptFilename,
      final IGLCommandLineReceiver commandLineReceiver) {
    // The carriage return makes each prompt redraw from column 0, overwriting whatever was left on
    // the line.
    _prompt = "\r" + prompt;
    _sttyScriptFilename = sttyScriptFilename;
    _commandLineReceiver = commandLineReceiver;

    // Without a console nothing is read and the constructor returns normally instead of exiting.
    if (System.console() != null) {
      try {
        // Raw mode with echo off delivers each keystroke unbuffered and unechoed, so this class
        // does all echoing and cursor movement itself.
        stty(_sttyScriptFilename, "-echo", "raw");
        final Reader reader = System.console().reader();
        _inputSBList = Lists.newArrayList();
        _inputSBListIndex = 0;
        final char[] chars = new char[1000];
        EGLVT100Code vt100Code = EGLVT100Code.Unknown;
        do {
          final StringBuilder inputSB = initializeInputSB(vt100Code);
          // A recalled command is written without the prompt, and the cursor starts at its end.
          GLLog.toSystemOut(inputSB.length() > 0 ? inputSB : _prompt, null);
          _inputPos = inputSB.length();

          do {
            final int numberOfChars = reader.read(chars);
            vt100Code = processChars(inputSB, chars, numberOfChars);
          } while (!EndOfLineSet.contains(vt100Code));
          GLLog.toSystemOut("\r", null);
          if (vt100Code != EGLVT100Code.EndOfText) {
            processCommand(inputSB, vt100Code);
          }
        } while (vt100Code != EGLVT100Code.EndOfText);
        GLLog.toSystemOut("", GLUtil.LineSeparator);
      } catch (final Exception e) {
        GLLog.toErrorOut("Error attempting to process command line:" + e.getMessage(), GLUtil.LineSeparator);
      } finally {
        // Runs even after an exception, so the terminal is always returned to normal line mode.
        stty(_sttyScriptFilename, "sane", "erase ^h");
      }
      GLUtil.sleepAndExit(100, false);
    }
  }

  /**
   * Run "stty" using the supplied arguments
   *
   * @param sttyScriptFilename The file that calls /bin/stty with the supplied arguments followed by " </dev/tty"
   * @param args               The args to stty
   */
  public static void stty(final String sttyScriptFilename, final String... args) {
    try {
      final File scriptFile = new File(sttyScriptFilename);
      // The script is written only when missing. An existing file is run as it is.
      if (!scriptFile.exists()) {
        scriptFile.createNewFile();
        // The script is made executable for all users, not just the owner.
        scriptFile.setExecutable(true, false);
        final PrintWriter writer = new PrintWriter(scriptFile);
        writer.println("/bin/stty $* </dev/tty");
        writer.close();
      }
      final List<String> commandAndArgList = Lists.newArrayList(args);
      // The script is the command, and the stty args follow it.
      commandAndArgList.add(0, sttyScriptFilename);
      GLProcess.execAndReturnOutput(commandAndArgList);
    } catch (final IOException ioe) {
      GLLog.toErrorOut("Error creating " + sttyScriptFilename + ":" + ioe.getMessage(), GLUtil.LineSeparator);
    }
  }

  /**
   * Return a command string entered previously, and set {@link #_inputSBListIndex} for that
   * string.
   *
   * @param vt100Code The previous VT100 code
   * @return StringBuilder Initialized with a previous command-line if the arrow keys have
   *         been used, otherwise empty
   */
  private StringBuilder initializeInputSB(final EGLVT100Code vt100Code) {
    final StringBuilder result = new StringBuilder();
    final int prevInputSBListIndex = _inputSBListIndex;
    switch (vt100Code) {
    case UpArrow:
      _inputSBListIndex--;
      break;
    case PageUp:
      _inputSBListIndex -= 10;
      break;
    case DownArrow:
      _inputSBListIndex++;
      break;
    case PageDown:
      _inputSBListIndex += 10;
      break;
    default:
      break;
    }
    // Clamp only when a history key moved the index. For example, with 3 entries and the index at
    // 3, PageUp gives -7 and is clamped to 0, while DownArrow gives 4 and is clamped to 2.
    if (_inputSBListIndex != prevInputSBListIndex) {
      if (_inputSBList.size() == 0) {
        _inputSBListIndex = 0;
      } else {
        if (_inputSBListIndex >= _inputSBList.size()) {
          _inputSBListIndex = _inputSBList.size() - 1;
        } else if (_inputSBListIndex < 0) {
          _inputSBListIndex = 0;
        }
        // The entry is copied, so editing a recalled line leaves the stored history unchanged.
        result.append(_inputSBList.get(_inputSBListIndex));
      }
    }
    return result;
  }

  /**
   * Process chars that came from the console reader
   *
   * @param inputSB       The StringBuilder
   * @param chars         The chars read from the console
   * @param numberOfChars The number of chars read
   * @return VT100Code
   */
  private EGLVT100Code processChars(final StringBuilder inputSB, final char[] chars, final int numberOfChars) {
    final EGLVT100Code vt100Code = EGLVT100Code.lookupUsingASCIICodes(chars, numberOfChars);
    switch (vt100Code) {
    case Backspace:
      if (_inputPos > 0) {
        inputSB.deleteCharAt(_inputPos - 1);
        GLLog.toSystemOut("\b \b", null);
        _inputPos--;
        // The remaining text is reprinted with a trailing space to blank the old last character,
        // then the cursor is backed up over the tail.
        GLLog.toSystemOut(inputSB.substring(_inputPos) + " \b", null);
        for (int i = 0; i < inputSB.length() - _inputPos; i++)
          GLLog.toSystemOut("\b", null);
      }
      break;
    case End:
      for (int i = 0; i < inputSB.length() - _inputPos; i++)
        GLLog.toSystemOut(EGLVT100Code.RightArrow.getASCIICodesAsString(0), null);
      _inputPos = inputSB.length();
      break;
    case Home:
      for (int i = 0; i < _inputPos; i++)
        GLLog.toSystemOut("\b", null);
      _inputPos = 0;
      break;
    case LeftArrow:
      if (_inputPos > 0) {
        _inputPos--;
        GLLog.toSystemOut("\b", null);
      }
      break;
    case PrintableCharacter:
      // Only the first char read is inserted.
      inputSB.insert(_inputPos, chars[0]);
      // The tail is redrawn from the insertion point, then the cursor steps back to sit just after
      // the new char.
      GLLog.toSystemOut(inputSB.substring(_inputPos), null);
      _inputPos++;
      for (int i = 0; i < inputSB.length() - _inputPos; i++)
        GLLog.toSystemOut("\b", null);
      break;
    case RightArrow:
      if (_inputPos < inputSB.length()) {
        _inputPos++;
        GLLog.toSystemOut(EGLVT100Code.RightArrow.getASCIICodesAsString(0), null);
      }
      break;
    default:
      break;
    }
    return vt100Code;
  }

  /**
   * Process a complete command string. If Return was pressed on a non-blank line, the command string will be
   * processed. Otherwise the current line is erased from the console
   *
   * @param inputSB     The StringBuilder with the command
   * @param vt100Code   The VT100Code
   */
  private void processCommand(final StringBuilder inputSB, final EGLVT100Code vt100Code) {
    final String input = inputSB.toString().trim();
    // A line ended by a history key, or a blank Return, is wiped: the cursor moves to the end,
    // then every char is erased.
    if (vt100Code != EGLVT100Code.Return || input.length() <= 0) {
      for (int i = 0; i < inputSB.length() - _inputPos; i++)
        GLLog.toSystemOut(EGLVT100Code.RightArrow.getASCIICodesAsString(0), null);
      for (int i = 0; i < inputSB.length(); i++)
        GLLog.toSystemOut("\b \b", null);
      return;
    }
    GLLog.toSystemOut("", GLUtil.LineSeparator);
    // HISTORY is matched ignoring case and after trimming, and is never added to the history
    // itself.
    if (input.equalsIgnoreCase("history")) {
      for (final StringBuilder sb : _inputSBList) {
        GLLog.toSystemOut(sb, GLUtil.LineSeparator);
      }
      return;
    }
    // The receiver gets the untrimmed text.
    _commandLineReceiver.processCommand(inputSB.toString());
    // The builder is stored as it is. It is not reused, because a new one is made for each line.
    _inputSBList.add(inputSB);
    // The index is set one past the newest entry, so the next UpArrow recalls the latest command.
    _inputSBListIndex = _inputSBList.size();
  }
}
