/*
 * Runs a compiled instruction list as a stack machine. execute walks the list from location zero
 * and hands each opcode to a handler, which pops operands from a shared value stack, computes a
 * result and pushes it, or moves the current location for jumps, calls and returns. Built-in
 * functions read and change the XML document given at construction, load one database row into
 * column value variables, call static methods registered through reflection, and block on an event
 * queue that other callers fill through addEvent. Call records return locations on a list seeded
 * with one entry, so a Return with no caller left ends the run. Any exception stops the loop and
 * is logged with the source line of the failing instruction.
 */
package com.lanvivia.glbase.glscript;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.GLDBException;
import com.lanvivia.glbase.gldb.GLDataSource;
import com.lanvivia.glbase.gldb.GLResultSet;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.GLReflectUtil;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the state of one run: the instruction location, the value stack, the return locations, the
 * current event and the variables made by select; handlers share these fields instead of passing
 * values between them.
 */
public class GLExecuter {
  /**
   * The prefix that a column value variable starts with. A value selected from a column is stored
   * in a variable named with this prefix followed by the table name, an underscore and the column
   * name (e.g. "colval_mytable_id"), so that it doesn't conflict with any local variable name.
   */
  static final String                          ColumnNamePrefix;
  /**
   * Shared by every executer and returned by stackPopIntoList when zero items are popped; the
   * handlers that receive it only read it.
   */
  private static final List<GLValue>           EmptyValueList;

  private final GLInstructionList              _instructionList;
  private final GLXML                          _xml;
  private final boolean                        _logToSystemOut;
  private boolean                              _executionLoggingIsOn;
  private final boolean                        _stackLoggingIsOn;
  /**
   * Index of the instruction to run next. Handlers that jump set it directly, and
   * executeNextInstruction adds one only when a handler left it unchanged; Integer.MAX_VALUE ends
   * the loop in execute.
   */
  private int                                  _currentLoc;
  /**
   * Set only by waitForEvent. Until the first event arrives it is null, and the event functions
   * then return an empty string, false or zero.
   */
  private GLScriptEvent                        _currentEvent;
  /**
   * Holds the column value variables made by select; LoadVar reads a variable from here instead of
   * its own value when the name is found.
   */
  private final Map<String, GLVar>             _dynamicVarMap;
  /**
   * Maps a script-side name to the static method registered for it by execReg; a second
   * registration under the same name replaces the first.
   */
  private final Map<String, Method>            _execMethodMap;
  /**
   * Return locations of the active calls, used as a stack whose top is the last entry.
   */
  private final List<Integer>                  _methodStackList;
  private GLInstruction                        _currentInstruction;
  private final BlockingQueue<GLScriptEvent>   _eventQueue;
  private final Stack<GLValue>                 _stack;
  /**
   * The value removed by the most recent pop; stackPop and stackPopIntoList read their results
   * through it, and a Push without parameters pushes it back.
   */
  private GLValue                              _lastPopVar;
  /**
   * Reused by log, which clears it before each message.
   */
  private final StringBuilder                  _tempSB;

  static {
    // Suppress the stack logging of this class by default
    GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glscript.GLExecuter.stack");
    ColumnNamePrefix = "colval_";
    EmptyValueList = Lists.newArrayListWithExpectedSize(0);
  }

  /**
   * The three flags choose whether log output also goes to standard output, whether each executed
   * instruction is logged and whether the stack is dumped after each change.
   */
  public GLExecuter(final GLInstructionList instructionList, final GLXML xml,
      final boolean logToSystemOut, final boolean executionLoggingIsOn,
      final boolean stackLoggingIsOn) {
    _instructionList = instructionList;
    _xml = xml;
    _logToSystemOut = logToSystemOut;
    _executionLoggingIsOn = executionLoggingIsOn;
    _stackLoggingIsOn = stackLoggingIsOn;
    _currentLoc = 0;
    // Case-insensitive order, so a script variable whose name differs only in letter case from the
    // stored column name still finds it.
    _dynamicVarMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    _execMethodMap = Maps.newTreeMap();
    _methodStackList = Lists.newArrayList();
    // Seed entry for the outermost level: the Return that removes it leaves the list empty, which
    // executeReturn treats as the end of the run.
    _methodStackList.add(0);
    // Holds at most ten events waiting to be taken.
    _eventQueue = new ArrayBlockingQueue<GLScriptEvent>(10);
    _stack = new Stack<GLValue>();
    _tempSB = new StringBuilder(200);
  }

  /**
   * May be called from another thread while execute waits in waitForEvent. ArrayBlockingQueue.add
   * throws IllegalStateException when ten events are already waiting.
   */
  public void addEvent(final GLScriptEvent event) {
    _eventQueue.add(event);
  }

  /**
   * Runs on the calling thread until the location moves past the last instruction, either by
   * stepping or by the outermost Return setting it to Integer.MAX_VALUE.
   */
  public void execute() {
    try {
      GLLog.debug(_executionLoggingIsOn, "*********** Start of execution ***********");
      int prevSourceLineNumber = -1;
      while (_currentLoc < _instructionList.size()) {
        _currentInstruction = _instructionList.get(_currentLoc);
        if (_currentInstruction.getSourceLineNumber() != prevSourceLineNumber) {
          prevSourceLineNumber = _currentInstruction.getSourceLineNumber();
        }
        executeNextInstruction();
      }
    } catch (final Exception e) { // NOPMD - IGNORE
      GLLog.major("On line:" + _currentInstruction.getSourceLineNumber(), e);
    }
  }

  /**
   * The right operand is popped first because it was pushed last: for "a - b" the stack holds a
   * then b, so b is popped into operand2 and the result is a.subtract(b). Logical or is handled
   * here at the same level as plus and minus.
   */
  private void executeAdd() throws GLScriptException {
    final EGLToken addToken = _currentInstruction.getParValue(0).asToken();
    final GLValue operand2 = stackPop();
    final GLValue operand1 = stackPop();
    GLValue newValue = operand1;
    switch (addToken) {
      case Minus:
        newValue = operand1.subtract(operand2);
        break;

      case Plus:
        newValue = operand1.add(operand2);
        break;

      case BarBar:
        newValue = operand1.or(operand2);
        break;

      default:
        throw new GLScriptException("Invalid expression:" + addToken);
    }
    stackPush(newValue);
  }

  /**
   * Parameter 0 is the target variable and parameter 1 the operator; the right-hand side is popped
   * from the stack. Compound operators combine it with the variable's current value, so with x
   * holding 10, "x -= 3" sets x to 10.subtract(3), which is 7.
   */
  private void executeAssign() throws GLScriptException {
    final GLVar var = _currentInstruction.getParValue(0).asVar();
    final EGLToken assignmentToken = _currentInstruction.getParValue(1).asToken();
    final GLValue oldValue = var.getValue();
    final GLValue operand1 = stackPop();
    GLValue newValue = oldValue;
    switch (assignmentToken) {
      case AsteriskEquals:
        newValue = oldValue.multiply(operand1);
        break;

      case Equals:
        newValue = operand1;
        break;

      case MinusEquals:
        newValue = oldValue.subtract(operand1);
        break;

      case PercentEquals:
        newValue = oldValue.remainder(operand1);
        break;

      case PlusEquals:
        newValue = oldValue.add(operand1);
        break;

      case SlashEquals:
        newValue = oldValue.divide(operand1);
        break;

      default:
        throw new GLScriptException("Invalid assignment operator:" + assignmentToken);
    }
    var.setValue(newValue);
  }

  /**
   * Parameter 0 selects the function and parameter 1 is the number of arguments, which are popped
   * into a list in the order they were written. Functions that yield a value push it; the rest
   * leave the stack as it was.
   */
  private void executeBuiltinFunction() throws GLScriptException {
    final EGLToken builtinFunctionToken = _currentInstruction.getParValue(0).asToken();
    final List<GLValue> parValueList =
        stackPopIntoList(_currentInstruction.getParValue(1).asLong());
    switch (builtinFunctionToken) {
      case AddElement:
        executeBuiltinFunctionAddElement(parValueList);
        break;
        
      case AsBoolean:
        executeBuiltinFunctionAsBoolean(parValueList);
        break;

      case AsNum:
        executeBuiltinFunctionAsNum(parValueList);
        break;

      case AsString:
        executeBuiltinFunctionAsString(parValueList);
        break;

      case EventName:
        executeBuiltinFunctionEventName();
        break;

      case EventValueAsBoolean:
        executeBuiltinFunctionEventValueAsBoolean(parValueList);
        break;

      case EventValueAsNum:
        executeBuiltinFunctionEventValueAsNum(parValueList);
        break;

      case EventValueAsString:
        executeBuiltinFunctionEventValueAsString(parValueList);
        break;

      case Exec:
        executeBuiltinFunctionExec(parValueList);
        break;

      case ExecReg:
        executeBuiltinFunctionExecReg(parValueList);
        break;

      case IndexOf:
        executeBuiltinFunctionIndexOf(false, parValueList);
        break;

      case IndexOfIC:
        executeBuiltinFunctionIndexOf(true, parValueList);
        break;

      case Length:
        executeBuiltinFunctionLength(parValueList);
        break;

      case Log:
        executeBuiltinFunctionLog(parValueList);
        break;

      case LoggingOff:
        executeBuiltinFunctionLoggingOff();
        break;

      case ReplaceAll:
        executeBuiltinFunctionReplace(true, false, parValueList);
        break;

      case ReplaceAllIC:
        executeBuiltinFunctionReplace(true, true, parValueList);
        break;

      case ReplaceFirst:
        executeBuiltinFunctionReplace(false, false, parValueList);
        break;

      case ReplaceFirstIC:
        executeBuiltinFunctionReplace(false, true, parValueList);
        break;

      case Select:
        executeBuiltinFunctionSelect(parValueList);
        break;

      case SetAttribute:
        executeBuiltinFunctionSetAttribute(parValueList);
        break;

      case Sleep:
        executeBuiltinFunctionSleep(parValueList);
        break;

      case Substring:
        executeBuiltinFunctionSubstring(parValueList);
        break;

      case SubstringFrom:
        executeBuiltinFunctionSubstringFrom(parValueList);
        break;

      case SubstringTo:
        executeBuiltinFunctionSubstringTo(parValueList);
        break;

      case WaitForEvent:
        executeBuiltinFunctionWaitForEvent(parValueList);
        break;

      case XMLAsString:
        executeBuiltinFunctionXMLAsString(parValueList);
        break;

      default:
        throw new GLScriptException("Invalid builtin function:" + builtinFunctionToken);
    }
  }

  /**
   * All arguments but the last name a path of tags and the last is the tag of the new element. For
   * ("a", "b", "c") it finds the first "a", then that element's first child "b", and adds a child
   * "c" under it. With one argument the new element goes under the top element, and nothing is
   * added when the path leads to NullElement.
   */
  private void executeBuiltinFunctionAddElement(final List<GLValue> parValueList) {
    if (!parValueList.isEmpty()) {
      final GLXMLElement element = executeBuiltinFunctionGetElement(parValueList, 1);
      if (element != GLXMLElement.NullElement) {
        final String tag = parValueList.get(parValueList.size() - 1).toString();
        // The constructor already adds the new element to its parent.
        new GLXMLElement(tag, element);
      }
    }
  }

  /**
   * With no arguments it pushes false; otherwise the arguments before the last name the element
   * path and the last names the attribute.
   */
  private void executeBuiltinFunctionAsBoolean(final List<GLValue> parValueList) {
    final boolean attributeValue;
    if (parValueList.size() == 0) {
      attributeValue = false;
    } else {
      final GLXMLElement element = executeBuiltinFunctionGetElement(parValueList, 1);
      final String attributeName = parValueList.get(parValueList.size() - 1).toString();
      attributeValue = element.attributeAsBoolean(attributeName);
    }
    stackPush(new GLValue(attributeValue, EGLToken.Boolean));
  }

  /**
   * Pushes zero without arguments. The BigDecimal read from the attribute is turned into a double,
   * so digits beyond double precision are lost.
   */
  private void executeBuiltinFunctionAsNum(final List<GLValue> parValueList) {
    final BigDecimal attributeValue;
    if (parValueList.size() == 0) {
      attributeValue = BigDecimal.ZERO;
    } else {
      final GLXMLElement element = executeBuiltinFunctionGetElement(parValueList, 1);
      final String attributeName = parValueList.get(parValueList.size() - 1).toString();
      attributeValue = element.attributeAsDec(attributeName);
    }
    stackPush(new GLValue(attributeValue.doubleValue(), EGLToken.Num));
  }

  /**
   * Pushes an empty string without arguments; otherwise the same path and attribute layout as
   * asBoolean.
   */
  private void executeBuiltinFunctionAsString(final List<GLValue> parValueList) {
    final String attributeValue;
    if (parValueList.size() == 0) {
      attributeValue = "";
    } else {
      final GLXMLElement element = executeBuiltinFunctionGetElement(parValueList, 1);
      final String attributeName = parValueList.get(parValueList.size() - 1).toString();
      attributeValue = element.attributeAsString(attributeName);
    }
    stackPush(new GLValue(attributeValue, EGLToken.String));
  }

  private void executeBuiltinFunctionEventName() {
    stackPush(new GLValue(_currentEvent == null ? "" : _currentEvent.getName(), EGLToken.String));
  }

  /**
   * Takes exactly one argument, the name of the value in the current event.
   */
  private void executeBuiltinFunctionEventValueAsBoolean(final List<GLValue> parValueList)
      throws GLScriptException {
    if (parValueList.size() != 1) {
      throw new GLScriptException("Invalid number of parameters in 'eventValueAsBoolean'");
    }
    final String valueName = parValueList.get(parValueList.size() - 1).toString();
    final boolean eventValue =
        _currentEvent == null ? false : _currentEvent.asBoolean(valueName);
    stackPush(new GLValue(eventValue, EGLToken.Boolean));
  }

  private void executeBuiltinFunctionEventValueAsNum(final List<GLValue> parValueList)
      throws GLScriptException {
    if (parValueList.size() != 1) {
      throw new GLScriptException("Invalid number of parameters in 'eventValueAsNum'");
    }
    final String valueName = parValueList.get(parValueList.size() - 1).toString();
    final BigDecimal eventValue =
        _currentEvent == null ? BigDecimal.ZERO : _currentEvent.asDec(valueName);
    stackPush(new GLValue(eventValue.doubleValue(), EGLToken.Num));
  }

  private void executeBuiltinFunctionEventValueAsString(final List<GLValue> parValueList)
      throws GLScriptException {
    if (parValueList.size() != 1) {
      throw new GLScriptException("Invalid number of parameters in 'eventValueAsString'");
    }
    final String valueName = parValueList.get(0).toString();
    final String eventValue = _currentEvent == null ? "" : _currentEvent.asString(valueName);
    stackPush(new GLValue(eventValue, EGLToken.String));
  }

  /**
   * The first argument is the script name given to execReg; an optional second argument is passed
   * as the one String parameter of the static method, which receives null when it is left out. Any
   * further arguments are ignored. Whatever the method returns is pushed as a string value.
   */
  private void executeBuiltinFunctionExec(final List<GLValue> parValueList)
      throws GLScriptException {
    if (parValueList.size() == 0) {
      throw new GLScriptException(
          "Invalid parameters in 'exec' (the first parameter is the name of the external function)");
    }
    final String scriptMethodName = parValueList.get(0).toString();
    final Method method = _execMethodMap.get(scriptMethodName);
    if (method == null) {
      throw new GLScriptException(
          "Exec method not found: " + scriptMethodName + " (methods must be registered using 'execReg' before they can be used)");
    }
    final Object methodResult;
    try {
      methodResult =
          method.invoke(null, parValueList.size() == 1 ? null : parValueList.get(1).toString());
    } catch (final Exception e) {
      throw new GLScriptException("Execution of " + scriptMethodName + " failed (" +
          e.getMessage() + ")");
    }
    stackPush(new GLValue(methodResult, EGLToken.String));
  }

  /**
   * Takes the script name and a full name such as "com.x.Util.run", which is split at its last two
   * periods into package "com.x", class "Util" and method "run". The method must take a single
   * String parameter.
   */
  private void executeBuiltinFunctionExecReg(final List<GLValue> parValueList)
      throws GLScriptException {
    if (parValueList.size() != 2) {
      throw new GLScriptException("Invalid number of parameters in 'execReg'");
    }
    final String scriptMethodName = parValueList.get(0).toString();
    final String fullMethodName = parValueList.get(1).toString();
    final int methodPeriodIndex = fullMethodName.lastIndexOf('.');
    // Rejects a name that starts with its last period, ends with it, or has no period at all.
    if (methodPeriodIndex <= 0 || methodPeriodIndex == fullMethodName.length() - 1) {
      throw new GLScriptException("Invalid method name in 'execReq'");
    }
    final String methodName = fullMethodName.substring(methodPeriodIndex + 1);
    final int classPeriodIndex = fullMethodName.lastIndexOf('.', methodPeriodIndex - 1);
    // Rejects a full name with no package part, or with two periods next to each other before the
    // method name.
    if (classPeriodIndex <= 0 || classPeriodIndex == methodPeriodIndex - 1) {
      throw new GLScriptException("Invalid method name in 'execReq'");
    }
    final String className = fullMethodName.substring(classPeriodIndex + 1, methodPeriodIndex);
    final String packageName = fullMethodName.substring(0, classPeriodIndex);
    final Method method =
        GLReflectUtil.getDeclaredMethod(packageName, className, methodName, String.class);
    if (method == null) {
      throw new GLScriptException("Failed to find the method:" + packageName + "." + className +
          "." + methodName);
    }
    _execMethodMap.put(scriptMethodName, method);
  }

  /**
   * Finds the element named by the leading arguments, leaving out the last lastIndexOffset of
   * them. For setAttribute's ("a", "b", "attr", "v") with offset 2 there are two levels: the
   * document's first "a", then its first child "b". When no levels remain the top element is
   * returned.
   */
  private GLXMLElement executeBuiltinFunctionGetElement(final List<GLValue> parValueList,
      final int lastIndexOffset) {
    GLXMLElement element;
    final int numberOfLevels = parValueList.size() - lastIndexOffset;
    if (numberOfLevels > 0) {
      element = _xml.getFirstElementUsingTag(parValueList.get(0).toString());
      for (int elementTagIndex = 1; elementTagIndex < numberOfLevels; elementTagIndex++) {
        final String elementTag = parValueList.get(elementTagIndex).toString();
        element = element.getFirstChildElementUsingTag(elementTag);
      }
    } else {
      element = _xml.getTopElement();
    }
    return element;
  }

  /**
   * Pushes the position of the second argument inside the first, or -1 when absent. The optional
   * third argument is the start position, and String.indexOf treats a negative start as zero. With
   * ignoreCase both strings are lowercased first, so indexOfIC("Hello", "L") pushes 2.
   */
  private void executeBuiltinFunctionIndexOf(final boolean ignoreCase,
      final List<GLValue> parValueList) {
    final String searchInString =
        ignoreCase ? parValueList.get(0).toString().toLowerCase() : parValueList.get(0).toString();
    final String searchValue =
        ignoreCase ? parValueList.get(1).toString().toLowerCase() : parValueList.get(1).toString();
    final int fromIndex;
    if (parValueList.size() > 2) {
      fromIndex = (int)parValueList.get(2).asLong();
    } else {
      fromIndex = 0;
    }
    stackPush(new GLValue(searchInString.indexOf(searchValue, fromIndex), EGLToken.Num));
  }

  /**
   * Pushes the number of characters in the string form of its first argument.
   */
  private void executeBuiltinFunctionLength(final List<GLValue> parValueList) {
    final String value = parValueList.get(0).toString();
    stackPush(new GLValue(value.length(), EGLToken.Num));
  }

  /**
   * Joins the string forms of all arguments with no separator, so log("n=", 3) writes "n="
   * followed by the string form of 3.
   */
  private void executeBuiltinFunctionLog(final List<GLValue> parValueList) {
    _tempSB.setLength(0);
    for (final GLValue parValue : parValueList) {
      _tempSB.append(parValue.toString());
    }
    GLLog.minor(_tempSB);
    if (_logToSystemOut) {
      GLLog.toSystemOut(_tempSB, GLUtil.LineSeparator);
    }
  }

  /**
   * Stops the per-instruction debug logging for the rest of the run.
   */
  private void executeBuiltinFunctionLoggingOff() {
    _executionLoggingIsOn = false;
  }

  /**
   * The second argument is a regular expression, and the replacement follows Matcher syntax, so
   * "$" and "\" in it are special. replaceAll("a1b2", "[0-9]", "#") pushes "a#b#"; the first-only
   * form pushes "a#b2".
   */
  private void executeBuiltinFunctionReplace(final boolean replaceAll, final boolean ignoreCase,
      final List<GLValue> parValueList) {
    final String target = parValueList.get(0).toString();
    final String regex = parValueList.get(1).toString();
    final String replacement = parValueList.get(2).toString();
    final Matcher matcher = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(
        target);
    final String newValue =
        replaceAll ? matcher.replaceAll(replacement) : matcher.replaceFirst(replacement);
    stackPush(new GLValue(newValue, EGLToken.String));
  }

  /**
   * Needs a table name and a where clause, with an optional order-by clause; with fewer than two
   * arguments it does nothing. Only the first row is read: each column becomes a string variable
   * named by the prefix, table and column, so column "id" of table "orders" is stored as
   * "colval_orders_id". Nothing is pushed on the stack.
   */
  private void executeBuiltinFunctionSelect(final List<GLValue> parValueList) {
    if (parValueList.size() > 1) {
      final String tableName = parValueList.get(0).toString();
      final String whereClause = parValueList.get(1).toString();
      String orderByClause = null;
      if (parValueList.size() > 2) {
        orderByClause = parValueList.get(2).toString();
      }
      try {
        String sql = "select * from " + tableName + " where " + whereClause;
        if (orderByClause != null) {
          sql += " order by " + orderByClause;
        }
        final String varNamePrefix = ColumnNamePrefix + tableName + "_";
        // Remove all column value variables from a previous select statement
        for (final Iterator<String> iterator = _dynamicVarMap.keySet().iterator(); iterator.hasNext();) {
          final String varName = iterator.next();
          if (varName.startsWith(varNamePrefix)) {
            iterator.remove();
          }
        }
        // Column indexes used with this result set start at 1.
        final GLResultSet resultSet = GLResultSet.create(sql);
        try {
          if (resultSet.next()) {
            int columnIndex = 1;
            for (final String columnName : resultSet.getColumnNameIterable()) {
              executeBuiltinFunctionSelectSetColumnValue(varNamePrefix + columnName,
                  resultSet.asString(columnIndex));
              columnIndex++;
            }
          } else {
            // There is no row in the database that meets the select criteria, so set the variables
            // of all the table's columns to an empty string.
            for (final String columnName : GLDataSource.getTableResultSetMetaData(tableName)
                .getColumnNames()) {
              executeBuiltinFunctionSelectSetColumnValue(varNamePrefix + columnName, "");
            }
          }
        } finally {
          resultSet.close();
        }
      } catch (final GLDBException dbe) {
        GLLog.major("Error in select" + " - table:" + tableName +
            " where:" + whereClause, dbe);
      }
    }
  }

  /**
   * Creates a new string variable for each column and replaces any entry already stored under the
   * same name.
   */
  private void executeBuiltinFunctionSelectSetColumnValue(final String varName, final String dbValue) {
    final GLVar var = new GLVar(varName, EGLToken.String);
    final GLValue value = new GLValue(dbValue, EGLToken.String);
    var.setValue(value);
    _dynamicVarMap.put(varName, var);
  }

  /**
   * The last two arguments are the attribute name and value, and any arguments before them name
   * the element path. When that path is not found, it is rebuilt from the top element, taking the
   * first child with each tag and creating it when missing: for ("cfg", "db", "host", "x") it
   * makes cfg and db where needed, then sets host to "x".
   */
  private void executeBuiltinFunctionSetAttribute(final List<GLValue> parValueList) {
    if (parValueList.size() > 1) {
      GLXMLElement element = executeBuiltinFunctionGetElement(parValueList, 2);
      if (element == GLXMLElement.NullElement && parValueList.size() > 2) {
        element = _xml.getTopElement();
        for (int parValueIndex = 0; parValueIndex < parValueList.size() - 2; parValueIndex++) {
          final String tag = parValueList.get(parValueIndex).toString();
          GLXMLElement childElement = element.getFirstChildElementUsingTag(tag);
          if (childElement == GLXMLElement.NullElement) {
            childElement = new GLXMLElement(tag, element);
          }
          element = childElement;
        }
      }
      if (element != GLXMLElement.NullElement) {
        final String attributeName = parValueList.get(parValueList.size() - 2).toString();
        final String attributeValue = parValueList.get(parValueList.size() - 1).toString();
        element.setAttribute(attributeName, attributeValue);
      }
    }
  }

  /**
   * Takes exactly one argument, the pause in milliseconds, and blocks the executing thread for
   * that long.
   */
  private void executeBuiltinFunctionSleep(final List<GLValue> parValueList)
      throws GLScriptException {
    if (parValueList.size() != 1) {
      throw new GLScriptException("Invalid number of parameters in 'sleep'");
    }
    final int sleepMillis = parValueList.get(0).asInt();
    GLUtil.sleep(sleepMillis);
  }

  /**
   * Clamps the start to 0 and the end to the length and yields an empty string when start is not
   * below end, so it never throws on indexes. ("abcdef", 2, 4) pushes "cd", ("abc", -1, 10) pushes
   * "abc" and ("abc", 5) pushes "".
   */
  private void executeBuiltinFunctionSubstring(final List<GLValue> parValueList) {
    final String targetString = parValueList.get(0).toString();
    int beginIndex = (int)parValueList.get(1).asLong();
    if (beginIndex < 0) {
      beginIndex = 0;
    }
    int endIndex;
    if (parValueList.size() > 2) {
      endIndex = (int)parValueList.get(2).asLong();
      if (endIndex > targetString.length()) {
        endIndex = targetString.length();
      }
    } else {
      endIndex = targetString.length();
    }
    final String substring;
    if (beginIndex >= endIndex) {
      substring = "";
    } else {
      substring = targetString.substring(beginIndex, endIndex);
    }
    stackPush(new GLValue(substring, EGLToken.String));
  }

  /**
   * Yields the text from the first occurrence of the search value, moved by the optional offset.
   * ("key=value", "=", 1) finds "=" at 3, adds 1 and pushes "value". Not found or starting past
   * the end gives ""; a start of zero or below gives the whole string.
   */
  private void executeBuiltinFunctionSubstringFrom(final List<GLValue> parValueList) {
    final String targetString = parValueList.get(0).toString();
    final String searchValue = parValueList.get(1).toString();
    final int offset = parValueList.size() > 2 ? (int)parValueList.get(2).asLong() : 0;
    final String substring;
    int beginIndex = targetString.indexOf(searchValue);
    if (beginIndex == -1) {
      substring = "";
    } else {
      beginIndex += offset;
      if (beginIndex >= targetString.length()) {
        substring = "";
      } else if (beginIndex <= 0) {
        substring = targetString;
      } else {
        substring = targetString.substring(beginIndex);
      }
    }
    stackPush(new GLValue(substring, EGLToken.String));
  }

  /**
   * Yields the text up to the first occurrence of the search value, moved by the optional offset.
   * ("key=value", "=") ends at 3 and pushes "key". Not found or ending at or past the length gives
   * the whole string; an end of zero or below gives "".
   */
  private void executeBuiltinFunctionSubstringTo(final List<GLValue> parValueList) {
    final String targetString = parValueList.get(0).toString();
    final String searchValue = parValueList.get(1).toString();
    final int offset = parValueList.size() > 2 ? (int)parValueList.get(2).asLong() : 0;
    final String substring;
    int endIndex = targetString.indexOf(searchValue);
    if (endIndex == -1) {
      substring = targetString;
    } else {
      endIndex += offset;
      if (endIndex >= targetString.length()) {
        substring = targetString;
      } else if (endIndex <= 0) {
        substring = "";
      } else {
        substring = targetString.substring(0, endIndex);
      }
    }
    stackPush(new GLValue(substring, EGLToken.String));
  }

  /**
   * Blocks until addEvent queues an event and makes it current. If the thread is interrupted, the
   * previous event stays current. Nothing is pushed.
   */
  private void executeBuiltinFunctionWaitForEvent(final List<GLValue> parValueList) {
    try {
      _currentEvent = _eventQueue.take();
    } catch (final InterruptedException e) { // NOPMD - ignore
    }
  }

  /**
   * Every argument is part of the element path; with none it pushes the whole top element as text.
   */
  private void executeBuiltinFunctionXMLAsString(final List<GLValue> parValueList) {
    final GLXMLElement element = executeBuiltinFunctionGetElement(parValueList, 0);
    stackPush(new GLValue(element.toString(), EGLToken.String));
  }

  /**
   * Parameter 0 is the called method and parameter 1 the argument count. Arguments are given to
   * the method's parameter variables in order; extra arguments are ignored, and fewer arguments
   * than parameters make get throw, which ends the run.
   */
  private void executeCall() throws GLScriptException {
    final GLMethod method = _currentInstruction.getParValue(0).asMethod();
    final List<GLValue> parValueList =
        stackPopIntoList(_currentInstruction.getParValue(1).asLong());
    for (int parIndex = 0; parIndex < method.getParameterVarList().size(); parIndex++) {
      method.getParameterVarList().get(parIndex).setValue(parValueList.get(parIndex));
    }
    // The method's Return comes back to the instruction after this call.
    _methodStackList.add(_currentLoc + 1);
    _currentLoc = method.getLoc();
  }

  /**
   * Ordering operators use compareTo of the left operand with the right. Matches needs the whole
   * left string to match the right one as a regular expression; MatchesIC lowercases both first,
   * so "ABC" matchesIC "a.c" is true.
   */
  private void executeCompare() throws GLScriptException {
    final EGLToken comparatorToken = _currentInstruction.getParValue(0).asToken();
    final GLValue operand2 = stackPop();
    final GLValue operand1 = stackPop();
    boolean newValue = false;
    final int compareToResult = operand1.compareTo(operand2);
    switch (comparatorToken) {
      case EqualsEquals:
        newValue = compareToResult == 0;
        break;

      case ExclamationMarkEquals:
        newValue = compareToResult != 0;
        break;

      case GreaterThan:
        newValue = compareToResult > 0;
        break;

      case GreaterThanOrEqualTo:
        newValue = compareToResult >= 0;
        break;

      case LessThan:
        newValue = compareToResult < 0;
        break;

      case LessThanOrEqualTo:
        newValue = compareToResult <= 0;
        break;

      case Matches:
        newValue = operand1.toString().matches(operand2.toString());
        break;

      case MatchesIC:
        newValue =
            operand1.toString().toLowerCase().matches(operand2.toString().toLowerCase());
        break;

      default:
        throw new GLScriptException("Invalid comparison operator:" + comparatorToken);
    }
    stackPush(new GLValue(newValue, EGLToken.Boolean));
  }

  /**
   * Parameter 0 is the absolute target index in the instruction list.
   */
  private void executeGoto() {
    _currentLoc = _currentInstruction.getParValue(0).asInt();
  }

  /**
   * Always pops the condition, and jumps only when it is false; otherwise execution steps on to
   * the next instruction.
   */
  private void executeIfFalse() {
    final GLValue operand1 = stackPop();
    if (operand1.asBoolean() == false) {
      _currentLoc = _currentInstruction.getParValue(0).asInt();
    }
  }

  /**
   * Always pops the condition, and jumps only when it is true.
   */
  private void executeIfTrue() {
    final GLValue operand1 = stackPop();
    if (operand1.asBoolean()) {
      _currentLoc = _currentInstruction.getParValue(0).asInt();
    }
  }

  /**
   * Parameter 0 is the number of set entries, pushed after the tested value, so for "x in (1, 2,
   * 3)" the stack holds x, 1, 2, 3 and the count is 3. The result is true at the first entry that
   * compares equal to x.
   */
  private void executeIn() {
    final List<GLValue> setEntryValueList =
        stackPopIntoList(_currentInstruction.getParValue(0).asLong());
    final GLValue operand1 = stackPop();
    boolean newValue = false;
    for (final GLValue setEntryValue : setEntryValueList) {
      newValue = setEntryValue.compareTo(operand1) == 0;
      if (newValue) {
        break;
      }
    }
    stackPush(new GLValue(newValue, EGLToken.Boolean));
  }

  /**
   * Parameter 0 selects increment or decrement and parameter 1 is the variable, which is changed
   * in place by one; nothing is pushed.
   */
  private void executeIncDec() throws GLScriptException {
    final EGLToken incDecToken = _currentInstruction.getParValue(0).asToken();
    final GLVar var = _currentInstruction.getParValue(1).asVar();
    final GLValue value = var.getValue();
    GLValue newValue = value;
    switch (incDecToken) {
      case MinusMinus:
        newValue = value.subtract(GLValue.One);
        break;

      case PlusPlus:
        newValue = value.add(GLValue.One);
        break;

      default:
        throw new GLScriptException("Invalid increment/decrement operator:" + incDecToken);
    }
    var.setValue(newValue);
  }

  /**
   * The value pushed is the instruction's second parameter.
   */
  private void executeLoadConstant() {
    stackPush(_currentInstruction.getParValue(1));
  }

  private void executeLoadVar() throws GLScriptException {
    GLVar var = _currentInstruction.getParValue(0).asVar();
    /**
     * If this var is a dynamic column value variable that was set by a 'select', use the value
     * from that select. Otherwise the variable's own value is used.
     */
    if (var.getName().startsWith(ColumnNamePrefix) && _dynamicVarMap.containsKey(var.getName())) {
      // Names starting with the prefix that no select has set fall through and use the variable's
      // own value.
      var = _dynamicVarMap.get(var.getName());
    }
    stackPush(var.getValue());
  }

  private void executeMult() throws GLScriptException {
    final EGLToken multToken = _currentInstruction.getParValue(0).asToken();
    final GLValue operand2 = stackPop();
    final GLValue operand1 = stackPop();
    GLValue newValue = operand1;
    switch (multToken) {
      case Asterisk:
        newValue = operand1.multiply(operand2);
        break;

      case Percent:
        newValue = operand1.remainder(operand2);
        break;

      case Slash:
        newValue = operand1.divide(operand2);
        break;

      case AmpersandAmpersand:
        newValue = operand1.and(operand2);
        break;

      default:
        throw new GLScriptException("Invalid expression:" + multToken);
    }
    stackPush(newValue);
  }

  private void executeNegate() {
    final GLValue operand1 = stackPop();
    stackPush(operand1.negate());
  }

  /**
   * The location is saved first so that a handler which jumped is not moved on by one afterwards.
   * Opcodes with no case here do nothing and execution steps to the next instruction.
   */
  private void executeNextInstruction() throws GLScriptException {
    final long saveCurrentLoc = _currentLoc;
    GLLog.debug(_executionLoggingIsOn, _currentInstruction);
    switch (_currentInstruction.getOpCode()) {
      case Add:
        executeAdd();
        break;

      case Assign:
        executeAssign();
        break;

      case BuiltinFunction:
        executeBuiltinFunction();
        break;

      case Call:
        executeCall();
        break;

      case Compare:
        executeCompare();
        break;

      case Goto:
        executeGoto();
        break;

      case IfFalse:
        executeIfFalse();
        break;

      case IfTrue:
        executeIfTrue();
        break;

      case In:
        executeIn();
        break;

      case IncDec:
        executeIncDec();
        break;

      case LoadConstant:
        executeLoadConstant();
        break;

      case LoadVar:
        executeLoadVar();
        break;

      case Mult:
        executeMult();
        break;

      case Negate:
        executeNegate();
        break;

      case Pop:
        executePop();
        break;

      case Push:
        executePush();
        break;

      case Return:
        executeReturn();
        break;

      default:
        break;
    }
    if (_currentLoc == saveCurrentLoc) {
      _currentLoc++;
    }
  }

  /**
   * Stack.pop throws EmptyStackException when the stack is empty, which ends the run in execute.
   */
  private void executePop() {
    _lastPopVar = _stack.pop();
  }

  /**
   * With no parameters it pushes back the value removed by the last pop.
   */
  private void executePush() throws GLScriptException {
    final GLValue value;
    if (_currentInstruction.getParValueList() == null) {
      value = _lastPopVar;
    } else {
      // A method's end pushes the value of its "result" variable.
      value = _currentInstruction.getParValue(0).asVar().getValue();
    }
    _stack.push(value);
  }

  /**
   * With the seeded list [0], a call adds 8 to make [0, 8]; its Return removes 8 and jumps there.
   * A later Return removes the 0, leaves the list empty and sets the location past every
   * instruction, which ends the run.
   */
  private void executeReturn() {
    final int returnLoc = _methodStackList.remove(_methodStackList.size() - 1);
    if (_methodStackList.size() == 0) {
      _currentLoc = Integer.MAX_VALUE;
    } else {
      _currentLoc = returnLoc;
    }
  }

  /**
   * Logs every entry when stack logging is on, index 0 being the bottom of the stack.
   */
  private void stackDump() {
    if (_stackLoggingIsOn) {
      if (_stack.size() == 0) {
        GLLog.debug(_stackLoggingIsOn, "Stack is empty");
      } else {
        for (int i = 0; i < _stack.size(); i++) {
          GLLog.debug(_stackLoggingIsOn, "Stack " + i + ":" + _stack.get(i));
        }
      }
    }
  }

  /**
   * Pops one value and logs the stack after the change.
   */
  private GLValue stackPop() {
    executePop();
    stackDump();
    return _lastPopVar;
  }

  /**
   * Each popped value goes to the front of the list, so the list keeps push order: a stack ending
   * in a, b, c popped with a count of 3 gives [a, b, c]. A count of zero returns the shared empty
   * list.
   */
  private List<GLValue> stackPopIntoList(final long numberOfItemsToPop) {
    List<GLValue> result = Lists.newArrayListWithExpectedSize((int)numberOfItemsToPop);
    if (numberOfItemsToPop == 0L) {
      result = EmptyValueList;
    } else {
      result = Lists.newArrayList();
      for (int i = 0; i < numberOfItemsToPop; i++) {
        executePop();
        result.add(0, _lastPopVar);
      }
    }
    stackDump();
    return result;
  }

  /**
   * Pushes a value and logs the stack after the change.
   */
  private void stackPush(final GLValue value) {
    _stack.push(value);
    stackDump();
  }
}
