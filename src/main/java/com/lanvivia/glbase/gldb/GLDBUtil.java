package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLLibEnums;
import com.lanvivia.glbase.glreflect.GLReflectUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for table definition, SQL text building, SQL execution, sequence allocation and
 * lookup of registered tables and columns. All state is held in static maps shared across the
 * process.
 */
public class GLDBUtil
{
    static
    {
        // Adds this class's name to GLLog's do-not-log prefixes as soon as the class loads, before
        // any helper here runs.
        GLLog.addDoNotLogPrefix(GLDBUtil.class.getName());
    }

    private static final Pattern                     PercentPattern           = Pattern.compile("%");
    private static final Pattern                     QuestionMarkPattern      = Pattern.compile("\\?");

    /**
     * Cache keyed by "table.column". Misses are stored as null values so a repeated miss skips the
     * enum scan. It is created on the first lookup, which is why it is a TreeMap rather than being
     * built here.
     */
    private static Map<String, IGLColumn>            _columnByTableAndColumnNameMap;
    /**
     * One tracker per sequence name, created on the first call to getNextSequenceValue.
     */
    private static Map<String, GLNextValueTracker>   _nextValueTrackerMap;
    /**
     * Filled only by registerTable. getTableUsingColumn looks up a column's runtime class here, so
     * only column enums of registered tables resolve.
     */
    private static Map<Class< ? extends Enum< ? >>, IGLTable> _tableByColumnClassMap = Maps.newHashMap();
    private static Map<String, IGLTable>             _tableByTableNameMap     = Maps.newHashMap();

    /**
     * Characters escaped by convertSQLRegExpToJava after the first compile fails, applied in
     * declaration order. The type on each entry decides where the character is escaped: at the
     * start only, at the end only, or everywhere.
     */
    private enum ERegExpReplacement
    {
        Asterisk("*", "\\*", ERegExpReplacementType.start),
        BackSlash("\\", "\\\\", ERegExpReplacementType.end),
        Bar("|", "\\|", ERegExpReplacementType.start),
        OpenBrace("{", "\\{", ERegExpReplacementType.all),
        OpenBracket("[", "\\[", ERegExpReplacementType.all),
        OpenParen("(", "\\(", ERegExpReplacementType.all),
        Plus("+", "\\+", ERegExpReplacementType.start);

        private ERegExpReplacementType _regExpReplacementType;

        private String                 _replacement;

        private String                 _target;

        private ERegExpReplacement(final String target, final String replacement,
                                   final ERegExpReplacementType regExpReplacementType)
        {
            _target = target;
            _replacement = replacement;
            _regExpReplacementType = regExpReplacementType;
        }

        String getReplacement()
        {
            return _replacement;
        }

        String getTarget()
        {
            return _target;
        }
    }

    /**
     * "all" escapes every occurrence, "end" only a trailing one, and "start" only a leading one.
     */
    private enum ERegExpReplacementType
    {
        all,
        end,
        start
    }

    /**
     * Holds the block of sequence values reserved by the last database update. Values up to
     * _maxValue are handed out from memory without touching the database.
     */
    private static class GLNextValueTracker
    {
        private long _maxValue;

        private long _previousReturnValue;
    }

    /**
     * Length and decimal places default to 0. GLTable receives these zeros and decides what they
     * mean for the data type.
     */
    public static void addColumn(final IGLTable table, final IGLColumn column,
                                 final EGLColumnDataType columnDataType, final boolean allowNulls)
        throws GLDBException
    {
        addColumn(table, column, columnDataType, 0, allowNulls);
    }

    public static void addColumn(final IGLTable table, final IGLColumn column,
                                 final EGLColumnDataType columnDataType, final int length,
                                 final boolean allowNulls) throws GLDBException
    {
        addColumn(table, column, columnDataType, length, 0, allowNulls);
    }

    public static void addColumn(final IGLTable table, final IGLColumn column,
                                 final EGLColumnDataType columnDataType, final int length,
                                 final int decimalPlaces, final boolean allowNulls)
        throws GLDBException
    {
        // Each call builds a new GLTable for the default data source and applies the change
        // straight away, since buildingSQL is false.
        createTable(false, table).addColumn(column, columnDataType, length, decimalPlaces, allowNulls);
    }

    public static void addColumns(final IGLTable table, final GLColumnMetaData... columnMetaDatas)
        throws GLDBException
    {
        createTable(false, table).addColumns(columnMetaDatas);
    }

    public static void alterColumn(final IGLTable table, final IGLColumn column,
                                   final EGLColumnDataType columnDataType,
                                   final boolean allowNulls)
        throws GLDBException
    {
        alterColumn(table, column, columnDataType, 0, allowNulls);
    }

    public static void alterColumn(final IGLTable table, final IGLColumn column,
                                   final EGLColumnDataType columnDataType, final int length,
                                   final boolean allowNulls)
        throws GLDBException
    {
        alterColumn(table, column, columnDataType, length, 0, allowNulls);
    }

    public static void alterColumn(final IGLTable table, final IGLColumn column,
                                   final EGLColumnDataType columnDataType, final int length,
                                   final int decimalPlaces, final boolean allowNulls)
        throws GLDBException
    {
        createTable(false, table).alterColumn(column, columnDataType, length, decimalPlaces, allowNulls);
    }

    /**
     * Returns the key columns ordered by primary key sequence, starting at 1. Columns with a
     * sequence of 0 or less are left out. Gaps in the numbering are skipped. Columns that share a
     * sequence are all added, in enum declaration order. Every enum constant must implement
     * IGLColumnWithMetaData, or the cast fails.
     */
    public static List<IGLColumnWithMetaData> buildPrimaryKeyColumnList(final Class< ? extends Enum< ? >> columnEnumClass)
    {
        final List<IGLColumnWithMetaData> result = Lists.newArrayList();
        int maxPrimaryKeySeq = 0;
        for (final Enum< ? > column : columnEnumClass.getEnumConstants())
        {
            if (((IGLColumnWithMetaData)column).getPrimaryKeySeq() > maxPrimaryKeySeq)
            {
                maxPrimaryKeySeq = ((IGLColumnWithMetaData)column).getPrimaryKeySeq();
            }
        }
        // Scans all constants once for each sequence number, so the cost is the number of columns
        // times the highest sequence.
        for (int primaryKeySeq = 1; primaryKeySeq <= maxPrimaryKeySeq; primaryKeySeq++)
        {
            for (final Enum< ? > column : columnEnumClass.getEnumConstants())
            {
                if (((IGLColumnWithMetaData)column).getPrimaryKeySeq() == primaryKeySeq)
                {
                    result.add((IGLColumnWithMetaData)column);
                }
            }
        }
        return result;
    }

    /**
     * Clears the passed buffer first, so any earlier content is lost. The text ends at "values (",
     * and the caller appends the values and the closing parenthesis.
     */
    public static Appendable buildInsertInto(final StringBuffer sql, final IGLTable table, final IGLColumn... columns)
    {
        sql.setLength(0);
        // Table and column names come from toString() of the enums.
        sql.append("insert into ").append(table.toString()).append(" (");
        boolean firstColumn = true;
        for (final IGLColumn column : columns)
        {
            if (!firstColumn)
            {
                sql.append(",");
            }
            sql.append(column.toString());
            firstColumn = false;
        }
        sql.append(") values (");
        return sql;
    }

    /**
     * Converts a SQL regular expression String into a Java regular expression
     * Pattern.
     *
     * @param sqlRegExp <code>String</code>
     * The SQL regular expression String.
     *
     * @return <code>Pattern</code> The Java regular expression Pattern built
     * from the passed SQL regular expression String.
     */
    public static Pattern convertSQLRegExpToJava(final String sqlRegExp)
    {
        // Example: "ab?[cd]e%" first becomes "ab.[cd]e.*" and then "ab.(cd)?+e.*".
        Pattern result = null;
        // The SQL wildcard "?" matches one character and "%" matches any run of characters, hence
        // "." and ".*". Both are replaced before the bracket step so that brackets cannot bring in
        // new ones.
        String regExp = QuestionMarkPattern.matcher(sqlRegExp).replaceAll(".");
        regExp = PercentPattern.matcher(regExp).replaceAll(".*");
        boolean bracketsFound;
        int nextOpeningBracketIndex = 0;
        int nextClosingBracketIndex;
        // each "[...]" section becomes an optional possessive group "(...)?+"
        do
        {
            bracketsFound = false;
            // The search resumes one past the "(" that replaced the previous bracket, so already
            // converted groups are not scanned again.
            nextOpeningBracketIndex = regExp.indexOf('[', nextOpeningBracketIndex);
            if (nextOpeningBracketIndex >= 0)
            {
                nextClosingBracketIndex = regExp.indexOf(']', nextOpeningBracketIndex);
                // A "[" with no later "]" is left as it is, and the loop ends. If the pattern does
                // not compile, the OpenBracket entry escapes it later.
                if (nextClosingBracketIndex > nextOpeningBracketIndex)
                {
                    bracketsFound = true;
                    String newRegExp = regExp.substring(0, nextOpeningBracketIndex) + "(" +
                                       regExp.substring(nextOpeningBracketIndex + 1, nextClosingBracketIndex) + ")?+";
                    if (nextClosingBracketIndex < regExp.length() - 1)
                    {
                        newRegExp += regExp.substring(nextClosingBracketIndex + 1);
                    }
                    regExp = newRegExp;
                    nextOpeningBracketIndex++;
                }
            }
        }
        while (bracketsFound);
        boolean patternSyntaxException = false;
        try
        {
            result = Pattern.compile(regExp);
        }
        catch (final PatternSyntaxException pse)
        {
            patternSyntaxException = true;
        }
        // Only a failed first compile leads to escaping, so patterns that already compile keep any
        // special characters with their regex meaning.
        if (patternSyntaxException)
        {
            // escape the special characters that made the pattern invalid and compile again
            for (final ERegExpReplacement regExpReplacement : ERegExpReplacement.values())
            {
                switch (regExpReplacement._regExpReplacementType)
                {
                case all:
                    int targetIndex = 0;
                    do
                    {
                        // Searching resumes after the inserted replacement, so the backslash just
                        // added is not found again and the loop ends.
                        targetIndex = regExp.indexOf(regExpReplacement.getTarget(), targetIndex);
                        if (targetIndex >= 0)
                        {
                            regExp = regExp.substring(0, targetIndex) +
                                     regExpReplacement.getReplacement() +
                                     regExp.substring(targetIndex + regExpReplacement.getTarget().length());
                            targetIndex += regExpReplacement.getReplacement().length();
                        }
                    }
                    while (targetIndex >= 0);
                    break;
                case end:
                    // A single trailing backslash would escape nothing and makes the pattern
                    // invalid. Doubling it turns it into a literal.
                    if (regExp.endsWith(regExpReplacement.getTarget()))
                    {
                        regExp = regExp.substring(0, regExp.length() - regExpReplacement.getTarget().length()) +
                                 regExpReplacement.getReplacement();
                    }
                    break;
                case start:
                    // A leading "*", "+" or "|" has nothing to apply to, so only that first
                    // position is escaped.
                    if (regExp.startsWith(regExpReplacement.getTarget()))
                    {
                        if (regExp.length() == regExpReplacement.getTarget().length())
                        {
                            regExp = regExpReplacement.getReplacement();
                        }
                        else
                        {
                            regExp = regExpReplacement.getReplacement() +
                                     regExp.substring(regExpReplacement.getTarget().length());
                        }
                    }
                    break;
                }
            }
            // Not guarded. If the escaped text still does not compile, the PatternSyntaxException
            // reaches the caller.
            result = Pattern.compile(regExp);
            GLLog.major("Pattern syntax error in:" + sqlRegExp + " changed to:" + regExp);
        }
        return result;
    }

    public static void createIndex(final IGLTable table, final String indexName, final boolean isUnique,
                                   final IGLColumn... columns) throws GLDBException
    {
        final GLTable glTable = createTable(false, table);
        glTable.createIndex(indexName, isUnique, columns);
    }

    public static void createPrimaryKey(final IGLTable table, final IGLColumn... columns) throws GLDBException
    {
        createTable(false, table).createPrimaryKey(columns);
    }

    /**
     * Creates a GLTable object for the given IGLTable using the default data source's database type.
     *
     * @param table
     * <code>IGLTable</code>
     * @return
     * <code>GLTable</code>
     * @throws GLDBException
     */
    public static GLTable createTable(final boolean buildingSQL, final IGLTable table) throws GLDBException
    {
        return new GLTable(GLDataSource.getDefaultDataSource().getDBType().getDBType(), buildingSQL, (String)null, table,
                           new StringBuilder(1000));
    }

    /**
     * Creates a GLTable in building mode, then adds the comma-delimited column definitions and
     * creates the table. When dropBefore is true, the table is dropped first.
     */
    public static GLTable createTableFromSQL(final IGLTable table, final boolean dropBefore,
                                             final String commaDelimitedColumns)
        throws GLDBException
    {
        final GLTable result = createTable(true, table);
        result.addColumnsFromSQLAndCreate(dropBefore, commaDelimitedColumns);
        return result;
    }

    /**
     * The trigger body comes from a static method "trigger_<triggerName>" on the class
     * "Trigger<table>" in GLUtil.getPackageName(). That method is handed an empty List<String> and
     * fills it with SQL lines.
     */
    public static void createTrigger(final IGLTable table, final String triggerName,
                                     final IGLDBEnums.EGLSQLType... triggerTypes)
        throws GLDBException
    {
        // Example: for table "Order" and triggerName "Insert", this gives trigger
        // "OrderInsertTrigger", class "TriggerOrder" and method "trigger_Insert".
        final String fullTriggerName = table.toString() + triggerName + "Trigger";
        final String triggerClassName = "Trigger" + table.toString();
        final String triggerMethodName = "trigger_" + triggerName;
        Throwable savedThrowable = null;
        // Logging is lowered to Minor on this thread while the trigger is built. The finally block
        // restores it, even on failure.
        final IGLLibEnums.EGLLogLevel savedLogLevel = GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Minor);
        try
        {
            final Method triggerMethod = GLReflectUtil.getDeclaredMethod(GLUtil.getPackageName(),
                                                                   triggerClassName, triggerMethodName);
            if (triggerMethod != null)
            {
                final List<String> sqlList = Lists.newArrayList();
                triggerMethod.invoke(null, new Object[] { sqlList });
                String sql = "create trigger " + fullTriggerName + " on " + table.toString() + "\r\n";
                sql += " for ";
                boolean commaNeeded = false;
                for (final IGLDBEnums.EGLSQLType triggerType : triggerTypes)
                {
                    // The trigger types are joined with commas, as in "for insert,update".
                    sql += (commaNeeded ? "," : "") + triggerType;
                    commaNeeded = true;
                }
                sql += " as \r\n";
                for (final String sqlLine : sqlList)
                {
                    sql += sqlLine + "\r\n";
                }
                // Any existing trigger with the same name is dropped first so the create does not
                // clash. dropTrigger ignores the case where none exists.
                dropTrigger(fullTriggerName);
                execSQL(sql);
            }
            else
            {
                GLLog.toSystemOut("Failed to find the method:" +
                                  triggerClassName + "." + triggerMethodName, GLUtil.LineSeparator);
                savedThrowable = new GLDBException(IGLDBEnums.EGLDBException.StatementExecutionError);
            }
        }
        catch (final Exception e)
        {
            if (e instanceof InvocationTargetException)
            {
                // A failure inside the reflected method arrives wrapped, so the exception it
                // actually threw is unwrapped.
                savedThrowable = ((InvocationTargetException)e).getTargetException();
            }
            else
            {
                savedThrowable = e;
            }
        }
        finally
        {
            GLLog.setThreadLogLevel(savedLogLevel);
        }
        // The exception is thrown only after the finally block has restored the log level. The
        // cause attached is the saved throwable's getCause(), not the saved throwable itself.
        if (savedThrowable != null)
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.StatementExecutionError,
                                    "Error creating trigger:" + fullTriggerName, savedThrowable.getCause());
        }
    }

    public static void dropColumns(final IGLTable table, final String... columnNames) throws GLDBException
    {
        createTable(false, table).dropColumns(columnNames);
    }

    public static void dropIndexes(final IGLTable table, final String... indexNames) throws GLDBException
    {
        createTable(false, table).dropIndexes(indexNames);
    }

    public static void dropPrimaryKey(final IGLTable table) throws GLDBException
    {
        try
        {
            createTable(false, table).dropPrimaryKey();
        }
        catch (final GLDBException dbe)
        {
            // An error whose message contains "is not a" is ignored, so dropping a key from a
            // table without one does nothing. Any other error is rethrown.
            if (!dbe.getMessage().contains("is not a"))
            {
                throw dbe;
            }
        }
    }

    /**
     * Drops a table if it exists.
     *
     * @param dataSource
     *            <code>GLDataSource</code> The datasource contains the
     *            tables.
     * @param tableName
     *            <code>String</code> The name of the table to be dropped.
     *
     * @throws GLDBException
     */
    public static void dropTable(final GLDataSource dataSource, final String tableName) throws GLDBException
    {
        // The level is raised to Critical so the expected "table missing" error is not logged as a
        // failure. It is restored in finally.
        final IGLLibEnums.EGLLogLevel saveLogLevel = GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Critical);
        try
        {
            GLDataSource.execSQL(dataSource, "drop table " + tableName);
        }
        catch (final GLDBException dbe)
        {
            // The two message texts cover the wording different databases use for a missing table.
            // Only these are ignored.
            if (dbe.getMessage().contains("does not exist") || dbe.getMessage().contains("Unknown table"))
            {
                return;
            }
            throw dbe;
        }
        finally
        {
            GLLog.setThreadLogLevel(saveLogLevel);
        }
    }

    public static void dropTrigger(final String triggerName) throws GLDBException
    {
        try
        {
            execSQL("drop trigger " + triggerName);
        }
        catch (final GLDBException dbe)
        {
            // A missing trigger, or a message saying the name "is a table", is ignored so that
            // createTrigger can always drop before it creates.
            if (!dbe.getMessage().contains("does not exist") && !dbe.getMessage().contains("is a table"))
            {
                throw dbe;
            }
        }
    }

    /**
     * Executes the passed SQL statement and returns the result of the execution.
     * <p>
     * @param sql <code>CharSequence</code> The SQL statement to execute.
     * <p>
     * @throws GLDBException
     */
    public static int execSQL(final CharSequence sql) throws GLDBException
    {
        return execSQL(true, sql);
    }

    /**
     * Executes the passed SQL statement and returns the result of the execution.
     * <p>
     * @param writeToLog boolean
     * When true the SQL is written to the log.
     * @param sql <code>CharSequence</code> The SQL statement to execute.
     * <p>
     * @throws GLDBException
     */
    public static int execSQL(final boolean writeToLog, final CharSequence sql) throws GLDBException
    {
        // A null data source is passed to GLDataSource.execSQL, which decides which source to use.
        return execSQL(writeToLog, (GLDataSource)null, sql);
    }

    /**
     * Executes the passed SQL statement and returns the result of the execution.
     * <p>
     * @param dataSourceName <code>String</code> The name of the data source to use.
     * @param sql <code>CharSequence</code> The SQL statement to execute.
     * <p>
     * @throws GLDBException
     */
    public static int execSQL(final String dataSourceName, final CharSequence sql) throws GLDBException
    {
        return execSQL(true, dataSourceName, sql);
    }

    /**
     * Executes the passed SQL statement and returns the result of the execution.
     * <p>
     * @param writeToLog boolean
     * When true the SQL is written to the log.
     * @param dataSourceName <code>String</code> The name of the data source to use.
     * @param sql <code>CharSequence</code> The SQL statement to execute.
     * <p>
     * @throws GLDBException
     */
    public static int execSQL(final boolean writeToLog, final String dataSourceName, final CharSequence sql)
        throws GLDBException
    {
        return execSQL(writeToLog, GLDataSource.getDataSource(dataSourceName), sql);
    }

    /**
     * Executes the passed SQL statement and returns the result of the execution.
     * <p>
     * @param dataSource <code>GLDataSource</code> The data source object to use.
     * @param sql <code>CharSequence</code> The SQL statement to execute.
     * <p>
     * @throws GLDBException
     */
    public static int execSQL(final GLDataSource dataSource, final CharSequence sql) throws GLDBException
    {
        return execSQL(true, dataSource, sql);
    }

    /**
     * Executes the passed SQL statement and returns the result of the execution.
     * <p>
     * @param writeToLog boolean
     * When true the SQL is written to the log.
     * @param dataSource <code>GLDataSource</code> The data source object to use.
     * @param sql <code>CharSequence</code> The SQL statement to execute.
     * <p>
     * @throws GLDBException
     */
    public static int execSQL(final boolean writeToLog, final GLDataSource dataSource, final CharSequence sql)
        throws GLDBException
    {
        // Returns GLDataSource.execSQL's result. The -1 is returned only if no exception escapes
        // and the call never assigns a value.
        int result = -1;
        try
        {
            if (writeToLog)
            {
                // Runs of spaces and newlines are collapsed to one space so that multi-line SQL
                // fits on one log line. Other whitespace, such as "\r" or tabs, is kept.
                GLLog.infoSummary(sql.toString().replaceAll("[ \n]+", " "));
            }
            result = GLDataSource.execSQL(dataSource, sql);
        }
        catch (final GLDBException dbe)
        {
            throw dbe;
        }
        catch (final Exception ioe)
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.SQL, ioe);
        }
        return result;
    }

    /**
     * Formats a millisecond or date/time string value as a database DateTime value for use in SQL.
     * <p>
     * @param dateTimeStringOrMillis <code>Object</code>
     * If a <code>Number</code> is passed, then it's longValue is used, otherwise
     * the object's toString method value is used.
     * @param includeQuotes <code>boolean</code>
     * When true, the formatted dateTime is quoted.
     * <p>
     * @return <code>String</code> The formatted value.
     */
    public static String formatDateForSQL(final Object dateTimeStringOrMillis, final boolean includeQuotes)
    {
        return formatDateForSQL(null, dateTimeStringOrMillis, includeQuotes);
    }

    /**
     * Formats a millisecond or date/time string value as a database DateTime value for use in SQL.
     * <p>
     * @param dataSource <code>GLDataSource</code> The data source object to use.
     * If null, then the default data source is used.
     * @param dateTimeStringOrMillis <code>Object</code>
     * If a <code>Number</code> is passed, then it's longValue is used, otherwise
     * the object's toString method value is used.
     * @param includeQuotes <code>boolean</code>
     * When true, the formatted dateTime is quoted.
     * <p>
     * @return <code>String</code> The formatted value.
     */
    public static String formatDateForSQL(final GLDataSource dataSource, final Object dateTimeStringOrMillis,
                                          final boolean includeQuotes)
    {
        // The value must not be null: non-Number values are converted with toString(). Number
        // values are passed to the database type as milliseconds.
        final GLDataSource ds = dataSource == null ? GLDataSource.getDefaultDataSource() : dataSource;
        String result;
        if (dateTimeStringOrMillis instanceof Number)
        {
            result = ds.getDBType().formatDateForSQL(((Number)dateTimeStringOrMillis).longValue(), includeQuotes);
        }
        else
        {
            result = ds.getDBType().formatDateForSQL(dateTimeStringOrMillis.toString(), includeQuotes);
        }
        return result;
    }

    /**
     * Converts the passed value to a format valid for being included in a SQL statement
     * and appends the result to the passed <code>Appendable</code>.
     * <p>
     * @param buf <code>Appendable</code> The object to which the formatted value should be
     * appended. When null, a new <code>StringBuilder</code> is created and returned.
     * @param value <code>Object</code> The value to be formatted.
     * <p>
     * @return <code>Appendable</code> The passed <code>Appendable</code>, or the newly created
     * one when none was passed, containing the formatted value.
     */
    public static Appendable formatForSQL(final Appendable buf, final Object value)
    {
        return formatForSQL(buf, null, value, true);
    }

    /**
     * Converts the passed value to a format valid for being included in a SQL statement
     * and appends the result to the passed <code>Appendable</code>.
     * <p>
     * @param buf <code>Appendable</code> The object to which the formatted value should be
     * appended. When null, a new <code>StringBuilder</code> is created and returned.
     * @param value <code>Object</code> The value to be formatted.
     * @param useQuotedStrings <code>boolean</code> indicates if quoted strings should be used or not
     * <p>
     * @return <code>Appendable</code> The passed <code>Appendable</code>, or the newly created
     * one when none was passed, containing the formatted value.
     */
    public static Appendable formatForSQL(final Appendable buf, final Object value, final boolean useQuotedStrings)
    {
        return formatForSQL(buf, null, value, useQuotedStrings);
    }

    /**
     * Converts the passed value to a format valid for being included in a SQL statement
     * and appends the result to the passed <code>Appendable</code>.
     * <p>
     * @param buf <code>Appendable</code> The object to which the formatted value should be
     * appended. When null, a new <code>StringBuilder</code> is created and returned.
     * @param dataSource <code>GLDataSource</code> The data source object to use. 
     * If null, then the default data source is used.  
     * @param value <code>Object</code> The value to be formatted.
     * <p>
     * @return <code>Appendable</code> The passed <code>Appendable</code>, or the newly created
     * one when none was passed, containing the formatted value.
     */
    public static Appendable formatForSQL(final Appendable buf, final GLDataSource dataSource, final Object value)
    {
        return formatForSQL(buf, dataSource, value, true);
    }

    /**
     * Converts the passed value to a format valid for being included in a SQL statement
     * and appends the result to the passed <code>Appendable</code>.
     * <p>
     * @param buf <code>Appendable</code> The object to which the formatted value should be
     * appended. When null, a new <code>StringBuilder</code> is created and returned.
     * @param dataSource <code>GLDataSource</code> The data source object to use. 
     * If null, then the default data source is used.  
     * @param value <code>Object</code> The value to be formatted.
     * @param useQuotedStrings <code>boolean</code> indicates if quoted strings should be used or not
     * <p>
     * @return <code>Appendable</code> The passed <code>Appendable</code>, or the newly created
     * one when none was passed, containing the formatted value.
     */
    public static Appendable formatForSQL(final Appendable buf, final GLDataSource dataSource,
                                          final Object value, final boolean useQuotedStrings)
    {
        // With no buffer passed, a new StringBuilder is created and returned. The caller must use
        // the return value to get the text.
        final Appendable result = buf == null ? new StringBuilder(30) : buf;
        GLDataSource ds = dataSource;
        if (ds == null)
        {
            ds = GLDataSource.getDefaultDataSource();
        }
        final GLDBType dbType = ds.getDBType();
        try
        {
            if (value == null)
            {
                result.append("null");
            }
            else if (value instanceof CharSequence)
            {
                // Empty or whitespace-only strings become SQL null, not an empty string literal.
                if (StringUtils.isBlank((CharSequence)value))
                {
                    result.append("null");
                }
                else
                {
                    String s = value.toString();
                    // When quoting, each delimiter inside the value is replaced with the database
                    // type's escaped form. Otherwise a quote in the value would end the literal
                    // early. Without quoting, the text is appended unchanged.
                    if (useQuotedStrings && s.contains(dbType.getStringDelimiter()))
                    {
                        s = s.replace(dbType.getStringDelimiter(), dbType.getEscapedStringDelimiter());
                    }
                    if (useQuotedStrings)
                    {
                        result.append(dbType.getStringDelimiter());
                    }
                    result.append(s);
                    if (useQuotedStrings)
                    {
                        result.append(dbType.getStringDelimiter());
                    }
                }
            }
            else if (value instanceof Date)
            {
                // The original dataSource, which may be null, is passed on, and formatDateForSQL
                // falls back to the default itself. The useQuotedStrings flag also controls date
                // quoting.
                result.append(formatDateForSQL(dataSource, ((Date)value).getTime(), useQuotedStrings));
            }
            else if (value instanceof Calendar)
            {
                result.append(formatDateForSQL(dataSource, ((Calendar)value).getTimeInMillis(), useQuotedStrings));
            }
            else
            {
                // Numbers, booleans and other types are appended through toString() with no
                // quoting or escaping.
                result.append(value.toString());
            }
        }
        catch (final IOException ioe)
        {
            GLLog.major("Append failed for SQL formatting", ioe);
        }
        return result;
    }

    public static IGLColumn getColumnUsingTableAndColumnName(final String tableName, final String columnName)
    {
        IGLColumn result;
        // The first call only creates the cache, so the lookup below always runs the table scan.
        if (_columnByTableAndColumnNameMap == null)
        {
            _columnByTableAndColumnNameMap = Maps.newTreeMap();
            result = null;
        }
        else
        {
            result = _columnByTableAndColumnNameMap.get(tableName + "." + columnName);
        }
        if (result == null)
        {
            // On a miss, every column of the table is cached. Later lookups on the same table then
            // need no further scans.
            final IGLTable table = getTableUsingTableName(tableName);
            if (table != null)
            {
                final Class< ? extends Enum< ? >> columnEnumClass = table.getColumnEnumClass();
                for (final Enum< ? > enumConstant : columnEnumClass.getEnumConstants())
                {
                    _columnByTableAndColumnNameMap.put(tableName + "." + enumConstant.toString(),
                                                       (IGLColumn)enumConstant);
                }
                result = _columnByTableAndColumnNameMap.get(tableName + "." + columnName);
            }
            if (result == null)
            {
                // The miss is stored as null, which the TreeMap allows. Later calls for the same
                // name get null from get() and scan again, so this entry does not prevent a
                // rescan.
                _columnByTableAndColumnNameMap.put(tableName + "." + columnName, null);
            }
        }
        return result;
    }

    /**
     * Gets the next value from a sequence table.
     * <p>
     * @param sequenceName
     *         <code>String</code>
     *         Should be unique for the table. To support multiple sequence values for a table, this should reflect
     *         the column involved.
     * @param table
     *         <code>IGLTable</code>
     *         The table for which the sequence number will be used.
     * @param column
     *         <code>IGLColumn</code>
     *         The column for which the sequence number will be set.
     * @param whereCondition
     *         <code>CharSequence</code>
     *         A SQL where condition that will be added to the "where" clause. Should be blank or null
     *         if no SQL where condition should be used.
     * @param incrementValue
     *         <code>int</code>
     *         The increment value that will be used.
     * <p>
     * @return <code>long</code>
     * A negative value is returned if the next sequence value had not been obtained.
     * <p>
     * @throws GLDBException
     */
    public static long getNextSequenceValue(final String sequenceName, final IGLTable table, final IGLColumn column,
                                            final CharSequence whereCondition, final int incrementValue)
        throws GLDBException
    {
        long result = -1;
        final IGLLibEnums.EGLLogLevel saveLogLevel = GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Minor);
        try
        {
            // The map is created lazily without a lock. After it exists, access to it is
            // synchronized on the map itself.
            if (_nextValueTrackerMap == null)
            {
                _nextValueTrackerMap = Maps.newHashMap();
            }
            GLNextValueTracker nextValueTracker;
            synchronized (_nextValueTrackerMap)
            {
                nextValueTracker = _nextValueTrackerMap.get(sequenceName);
                if (nextValueTracker == null)
                {
                    nextValueTracker = new GLNextValueTracker();
                    _nextValueTrackerMap.put(sequenceName, nextValueTracker);
                }
            }
            // Locking per tracker lets different sequences be allocated at the same time, while
            // calls for the same sequence run one at a time.
            synchronized (nextValueTracker)
            {
                // A new block is fetched only once the last value handed out has reached the
                // block's maximum. New trackers start at 0/0, so the first call always fetches.
                if (nextValueTracker._previousReturnValue >= nextValueTracker._maxValue)
                {
                    // Worked example with incrementValue 10 and a stored value of 100: this call
                    // returns 100, the column becomes 110 and _maxValue becomes 109. The next nine
                    // calls return 101 to 109 from memory, and the call after that fetches again.
                    // With incrementValue 1, every call goes to the database.
                    int numberOfAttempts = 0;
                    do
                    {
                        numberOfAttempts++;
                        final GLSQL selectSQL = GLSQL.select();
                        selectSQL.from(table);
                        // The where condition selects which row holds this sequence. With no
                        // condition, the first row the select returns is used.
                        if (!StringUtils.isBlank(whereCondition))
                        {
                            selectSQL.whereAnd(0, whereCondition, 0);
                        }
                        selectSQL.open();
                        try
                        {
                            if (selectSQL.next())
                            {
                                final long nextValue = selectSQL.asLong(column);
                                final GLSQL updateSQL = GLSQL.update(table);
                                updateSQL.setValue(column, nextValue + incrementValue);
                                if (!StringUtils.isBlank(whereCondition))
                                {
                                    updateSQL.whereAnd(1, whereCondition, 1);
                                }
                                // The update only applies if the column still holds the value just
                                // read. If another process moved it first, zero rows change and
                                // the loop reads again, up to 100 times.
                                updateSQL.whereAnd(column, IGLDBEnums.EGLDBOp.Equals, nextValue);
                                if (updateSQL.execute() > 0)
                                {
                                    result = nextValue;
                                    nextValueTracker._previousReturnValue = result;
                                    nextValueTracker._maxValue = nextValue + incrementValue - 1;
                                }
                            }
                        }
                        finally
                        {
                            selectSQL.close();
                        }
                    }
                    while (result < 0 && numberOfAttempts < 100);
                }
                else
                {
                    nextValueTracker._previousReturnValue++;
                    result = nextValueTracker._previousReturnValue;
                }
            }
            // A negative result is logged and returned, not thrown. Callers must check for it.
            if (result < 0)
            {
                GLLog.major("Failure getting the next value for sequence:" + sequenceName);
            }
        }
        finally
        {
            GLLog.setThreadLogLevel(saveLogLevel);
        }
        return result;
    }

    public static GLResultSetMetaData getTableMetaData(final String dataSourceName, final IGLTable table) throws GLDBException
    {
        // The condition "1 = 2" matches no rows, so only the column metadata of the table is
        // fetched. A null dataSourceName is passed to GLSQL.from by the overload below.
        final GLSQL sql = GLSQL.select();
        sql.from(table, dataSourceName);
        sql.whereAnd(0, "1 = 2", 0);
        sql.open();
        try
        {
            // The metadata is read before close() runs in finally.
            return sql.getResultSet().getMetaData();
        }
        finally
        {
            sql.close();
        }
    }

    public static GLResultSetMetaData getTableMetaData(final IGLTable table) throws GLDBException
    {
        return getTableMetaData(null, table);
    }

    /**
     * Returns null when the column's enum class was never registered.
     */
    public static IGLTable getTableUsingColumn(final IGLColumn column)
    {
        return _tableByColumnClassMap.get(column.getClass());
    }

    /**
     * Returns the table registered under the given name, or null if not found.
     * @param tableName <code>String</code>
     *
     * @return <code>IGLTable</code> or null
     */
    public static IGLTable getTableUsingTableName(final String tableName)
    {
        return _tableByTableNameMap.get(tableName);
    }

    /**
     * Creates a string containing a SQL null function call.
     * <p>
     * @param column <code>IGLColumn</code> The column object used in the function.
     * @param altValue <code>Object</code> The value used when the column is null.
     * <p>
     * @return <code>String</code> A string containing the SQL null function.
     * <p>
     * @see GLDBType#getIsNull
     */
    public static String isNull(final IGLColumn column, final Object altValue)
    {
        return isNull(column.toString(), altValue);
    }

    /**
     * Creates a string containing a SQL null function call.
     * <p>
     * @param columnOrFunction <code>String</code> The column name or function used in the function.
     * @param altValue <code>Object</code> The value used when the column is null.
     * <p>
     * @return <code>String</code> A string containing the SQL null function.
     * <p>
     * @see GLDBType#getIsNull
     */
    public static String isNull(final String columnOrFunction, final Object altValue)
    {
        return isNull(null, columnOrFunction, altValue);
    }

    /**
     * Creates a string containing a SQL null function call.
     * <p>
     * @param dataSource <code>GLDataSource</code> The data source object to use.
     * If null, then the default data source is used. 
     * @param column <code>IGLColumn</code> The column object used in the function.
     * @param altValue <code>Object</code> The value used when the column is null.
     * <p>
     * @return <code>String</code> A string containing the SQL null function.
     * <p>
     * @see GLDBType#getIsNull
     */
    public static String isNull(final GLDataSource dataSource, final IGLColumn column, final Object altValue)
    {
        return isNull(dataSource, column.toString(), altValue);
    }

    /**
     * Creates a string containing a SQL null function call.
     * <p>
     * @param dataSource <code>GLDataSource</code> The data source object to use.
     * If null, then the default data source is used. 
     * @param columnOrFunction <code>String</code> The column name or function used in the function.
     * @param altValue <code>Object</code> The value used when the column is null.
     * <p>
     * @return <code>String</code> A string containing the SQL null function.
     * <p>
     * @see GLDBType#getIsNull
     */
    public static String isNull(final GLDataSource dataSource, final String columnOrFunction, final Object altValue)
    {
        // The null function text depends on the database type, so it is left to
        // GLDBType.getIsNull.
        final GLDataSource ds = dataSource == null ? GLDataSource.getDefaultDataSource() : dataSource;
        return ds.getDBType().getIsNull(columnOrFunction, altValue);
    }

    /**
     * Registers the table under its column enum class and under its toString() name. A later table
     * with the same class or name replaces the earlier one. Neither map is synchronized, so tables
     * should be registered before lookups run concurrently.
     */
    public static void registerTable(final IGLTable table)
    {
        _tableByColumnClassMap.put(table.getColumnEnumClass(), table);
        _tableByTableNameMap.put(table.toString(), table);
    }

    /**
     * Only static members, so no instances are created.
     */
    private GLDBUtil()
    {
    }
}
