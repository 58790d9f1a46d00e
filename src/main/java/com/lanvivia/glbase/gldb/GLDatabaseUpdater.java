package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSchemaAttribute;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds DDL from XML schema elements and runs SQL script files against the default data source.
 */
public final class GLDatabaseUpdater
{
    /**
     * To prevent this class from being instantiated.
     */
    private GLDatabaseUpdater()
    {
    }

    /**
     * Appends the SQL definition of a column, built from the column's
     * XML element.
     * 
     * @param sb
     *            The StringBuilder to append to.
     * @param columnElement
     *            The column element containing the column definitions.
     */
    private static void appendColumnFromXML(final StringBuilder sb, final GLXMLElement columnElement)
    {
        sb.append(columnElement.attributeAsString(EGLSchemaAttribute.Name)).append(" ");
        final String type = columnElement.attributeAsString(EGLSchemaAttribute.Type);
        sb.append(type);
        final int length = columnElement.attributeAsInt(EGLSchemaAttribute.Length);
        final int scale = columnElement.attributeAsInt(EGLSchemaAttribute.Scale);
        final int precision = columnElement.attributeAsInt(EGLSchemaAttribute.Precision);

        if (length > 0)
        {
            sb.append("(").append(length).append(")");
        }
        else
        {
            if (scale > 0 || precision > 0)
            {
                // Written as (precision,scale) in this order. For example, Precision=10 and
                // Scale=2 give "(10,2)". Length takes priority when it is positive.
                sb.append("(").append(precision).append(",").append(scale).append(")");
            }
        }

        // A column may be null unless Null is given as false.
        if (!columnElement.attributeAsBoolean(EGLSchemaAttribute.Null, true))
        {
            sb.append(" not null");
        }
    }

    /**
     * Creates the column definitions as part of the creation of a table.
     * 
     * @param sb
     *            The stringBuilder to which the SQL is to be appended.
     * @param tableElement
     *            The table element containing the column definitions.
     */
    private static void appendColumnsFromXML(final StringBuilder sb, final GLXMLElement tableElement)
    {
        sb.append("(");
        int columnCount = 0;
        for (final GLXMLElement childElement : tableElement.getChildElementMap().values())
        {
            if (childElement.getTag().equalsIgnoreCase("Column"))
            {
                if (columnCount > 0)
                {
                    sb.append(",");
                }
                appendColumnFromXML(sb, childElement);
                ++columnCount;
            }
        }
        sb.append(")");
    }

    /**
     * Each command runs on its own; a failure is logged and the rest still run. Metadata is
     * reloaded once at the end.
     */
    public static void applyUpdatesFromSQLFile(final String sqlFilename)
    {
        final List<String> sqlCommandList = extractSQLCommands(sqlFilename);
        for (final String sqlCommand : sqlCommandList)
        {
            try
            {
                GLLog.debug(new StringBuilder("Execute SQL:").append(sqlCommand).toString());
                GLDBUtil.execSQL(sqlCommand);
            }
            catch (final Exception e)
            {
                GLLog.major(new StringBuilder("SQL execution failed for:").append(sqlCommand).toString(), e);
            }
        }
        try
        {
            // Throws NullPointerException, caught and logged, when no default data source exists.
            GLDataSource.getDefaultDataSource().reloadTableMetaData();
        }
        catch (final Exception e)
        {
            GLLog.major("Reload table metadata failed", e);
        }
    }

    /**
     * Only checks for null; the statement is not converted.
     */
    private static void convertToXMLAlterTable(final String alterTableSQL) throws GLDBException
    {
        if (alterTableSQL == null)
        {
            throw new GLDBException(EGLDBException.ParameterIsNull);
        }
    }

    private static void convertToXMLColumnDef(final StringBuilder sb, final List<String> tokenList)
    {
        // <Column Name='Col1' DataType='String' Precision='20'
        // CanBeNull='N' SQLType='varchar(20)'/>
        sb.append("<Column Name='").append(tokenList.get(0)).append("'");
        // The second token is the SQL type, e.g. "varchar(20)" or "decimal(10,2)"; its base name
        // gives the data type and the numbers in parentheses the precision and scale.
        final String sqlType = tokenList.size() > 1 ? tokenList.get(1) : "";
        final int parenIndex = sqlType.indexOf('(');
        final String[] sizes = parenIndex < 0 ? new String[0]
                : sqlType.substring(parenIndex + 1).replace(")", "").split(",");
        final EGLColumnDataType dataType = EGLColumnDataType.lookupSchemaType(parenIndex < 0 ? sqlType
                : sqlType.substring(0, parenIndex));
        sb.append(" DataType='").append(dataType.toString()).append("'");
        final String precision = sizes.length > 0 ? sizes[0].trim() : "";
        final String scale = sizes.length > 1 ? sizes[1].trim() : "";
        if (!precision.isEmpty())
        {
            sb.append(" Precision='").append(precision).append("'");
        }
        if (!scale.isEmpty())
        {
            sb.append(" Scale='").append(scale).append("'");
        }
        // Four or more tokens are taken as a NOT NULL constraint. For example, "id int not null"
        // gives CanBeNull='N'.
        sb.append(" CanBeNull='").append(tokenList.size() < 4 ? "Y" : "N").append("'");
        sb.append(" SQLType='").append(sqlType).append("'/>");
    }

    private static String convertToXMLCreateTable(final String createTableSQL)
    {
        // Splits on whitespace, so "create table t (" must have the parenthesis as its own token.
        final Scanner scanner = new Scanner(createTableSQL);
        final StringBuilder sql = new StringBuilder(300);
        // Skips "create table", then reads the table name
        scanner.next();
        scanner.next();
        sql.append("<Table Name='").append(scanner.next()).append("'>");

        scanner.next(); // Skips the opening parenthesis

        final List<String> tokenList = Lists.newArrayList();
        boolean finished = false;
        // A closing ")" ends the column list and flushes the tokens collected since the last
        // comma.
        while (scanner.hasNext() && !finished)
        {
            String token = scanner.next();
            finished = token.equals(")");
            // A trailing comma marks the end of one column definition; it is removed before the
            // token is stored.
            final boolean eol = token.charAt(token.length() - 1) == ',';
            if (eol)
            {
                token = token.substring(0, token.length() - 1);
            }
            // A closing ")" attached to the last token also ends the column list.
            final boolean attached = !finished && token.endsWith(")")
                    && StringUtils.countMatches(token, ')') > StringUtils.countMatches(token, '(');
            if (attached)
            {
                token = token.substring(0, token.length() - 1);
            }
            if (!finished)
            {
                tokenList.add(token);
            }
            if (eol || finished || attached)
            {
                GLLog.debug(new StringBuilder("<").append(tokenList).append(">").toString());
                convertToXMLColumnDef(sql, tokenList);
                tokenList.clear();
            }
            finished = finished || attached;
        }
        sql.append("</Table>");
        return sql.toString();
    }

    /**
     * Converts the create table commands of a SQL file to Table elements.
     * 
     * @return The Table elements, one after the other.
     */
    public static StringBuilder convertToXMLFromSQL(final String sqlFilename) throws GLDBException
    {
        final List<String> sqlCommandList = extractSQLCommands(sqlFilename);
        final StringBuilder result = new StringBuilder(300);

        for (final String sqlCommand : sqlCommandList)
        {
            final ESQLCommandType sqlCommandType = ESQLCommandType.determineTypeFromSQL(sqlCommand);
            switch (sqlCommandType)
            {
                case CreateTable:
                    result.append(convertToXMLCreateTable(sqlCommand));
                    break;
                case AlterTable:
                    convertToXMLAlterTable(sqlCommand);
                    break;
                default:
                {
                    GLLog.major(new StringBuilder("SQL command cannot be converted:").append(sqlCommand).toString());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Creates table indexes as part of a table creation.
     * 
     * @param tableName
     *            The name of the table whose indexes are being created.
     * @param tableElement
     *            The table element containing the index definitions.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    private static void createIndexesFromTableXML(final String tableName, final GLXMLElement tableElement)
            throws GLDBException
    {
        for (final GLXMLElement childElement : tableElement.getChildElementMap().values())
        {
            if (childElement.getTag().equalsIgnoreCase("Index"))
            {
                createIndexFromXML(tableName, childElement);
            }
        }
    }

    /**
     * Creates a table index as part of a table creation.
     * 
     * @param tableName
     *            The name of the table whose index is being created.
     * @param indexElement
     *            The index element containing the column definitions.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    private static void createIndexFromXML(final String tableName, final GLXMLElement indexElement)
            throws GLDBException
    {
        final StringBuilder sql = new StringBuilder();
        if (indexElement.attributeAsBoolean(EGLSchemaAttribute.Primary))
        {
            // Primary keys are added with ALTER TABLE, so the table must already exist.
            sql.append("alter table ").append(tableName).append(" add primary key");
        }
        else
        {
            sql.append("create ");
            if (indexElement.attributeAsBoolean(EGLSchemaAttribute.Unique))
            {
                sql.append("unique ");
            }
            sql.append("index ").append(indexElement.attributeAsString(EGLSchemaAttribute.Name));
            sql.append(" on ").append(tableName);
        }
        sql.append(" (").append(indexElement.attributeAsString(EGLSchemaAttribute.Columns)).append(")");
        GLDBUtil.execSQL(sql);
    }

    /**
     * Creates a table for a database, based upon a table definition in
     * an XML configuration file.
     * 
     * @param tableElement
     *            The table element containing the table definitions.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    public static void createTableFromXML(final GLXMLElement tableElement) throws GLDBException
    {
        final StringBuilder sql = new StringBuilder();
        final String tableName = tableElement.attributeAsString(EGLSchemaAttribute.Name);
        sql.append("create table ").append(tableName);
        appendColumnsFromXML(sql, tableElement);
        // Indexes come after the table because they refer to it.
        GLDBUtil.execSQL(sql);
        createIndexesFromTableXML(tableName, tableElement);
    }

    /**
     * Extracts the individual SQL commands from a file.
     * 
     * @param sqlFilename
     *            The filename from which the SQL is to be extracted.
     * @return List of Strings, where each String is a single SQL
     *         command.
     */
    private static List<String> extractSQLCommands(final String sqlFilename)
    {
        final List<String> result = Lists.newArrayList();
        final StringBuilder sb = loadSQLFile(sqlFilename);
        // " go " delimits batches when it appears after position 0; otherwise commands are split
        // on semicolons. The argument is a regex, which is plain for both values.
        final String commandDelimiter = sb.indexOf(" go ") > 0 ? " go " : ";";
        for (final String s : sb.toString().split(commandDelimiter))
        {
            // Blank pieces are dropped, for example the text after a trailing semicolon.
            if (!s.trim().isEmpty())
            {
                result.add(s.trim());
            }
        }
        return result;
    }

    /**
     * Loads the contents of a SQL file: Eliminates excessive spaces,
     * that is, any double-spaces is replaced by a single space, and the
     * line feeds are eliminated, that is, concatenate all input lines
     * to one long line; lines that are line comments are skipped.
     * 
     * @param sqlFilename
     *            The filename to be read from.
     * @return A StringBuilder instance containing the contents of the
     *         file.
     */
    public static StringBuilder loadSQLFile(final String sqlFilename)
    {
        final StringBuilder result = new StringBuilder(2000);
        try
        {
            final BufferedReader sqlReader = new BufferedReader(new FileReader(sqlFilename));
            boolean eof = false;
            while (!eof)
            {
                final String sqlLine = sqlReader.readLine();
                eof = sqlLine == null;
                if (!eof && !sqlLine.trim().startsWith("--"))
                {
                    int spacesIndex = 0;
                    while (spacesIndex >= 0)
                    {
                        // Collapses double spaces in the text collected so far before the next
                        // line is added. Doubles inside the final line are never collapsed.
                        spacesIndex = result.indexOf("  ");
                        if (spacesIndex >= 0)
                        {
                            result.delete(spacesIndex, spacesIndex + 1);
                        }
                    }
                    // The space stands in for the newline, so tokens on adjacent lines stay
                    // separated.
                    result.append(sqlLine).append(" "); // Concatenates
                    // the individual lines, separated by a space
                }
            }
            sqlReader.close();
        }
        catch (final IOException ioe)
        {
            GLLog.major(new StringBuilder("Error processing SQL file:").append(sqlFilename).toString(), ioe);
        }
        return result;
    }

    private enum ESQLCommandType
    {
        /**
         * Matched by a case-insensitive prefix; Unknown's "???" only matches SQL that literally
         * starts with it.
         */
        AlterTable("alter table"), CreateTable("create table"), Unknown("???");

        public static ESQLCommandType determineTypeFromSQL(final String sql)
        {
            ESQLCommandType result = Unknown;
            for (final ESQLCommandType sqlCommandType : values())
            {
                final String sqlString = sqlCommandType._sqlString;
                if (sql.length() >= sqlString.length() && sql.substring(0, sqlString.length()).equalsIgnoreCase(
                        sqlString))
                {
                    result = sqlCommandType;
                    break;
                }
            }
            return result;
        }

        private String _sqlString;

        private ESQLCommandType(final String sqlString)
        {
            _sqlString = sqlString;
        }
    }
}
