package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes an individual column in a table
 * 
 */
public class GLSchemaColumn {
    /**
     * The name of the column
     */
    private final String _columnName;
    /** the data type of the column */
    private EGLColumnDataType _dataType;
    /** is the column marked as an identity */
    private boolean _identity;
    /** the column precision */
    private int _precision;
    /** is the column part of the primary key */
    private boolean _primaryKey;
    /** is the column prevented from having null values */
    private boolean _required;
    /** The column scale */
    private int _scale;

    /**
     * The constructor
     * 
     * @param columnName
     *            the name of the column
     */
    GLSchemaColumn(final String columnName) {
        _columnName = columnName;
    }

    /**
     * Gets the name of the column
     * 
     * @return the name of the column
     */
    public String getColumnName() {
        return _columnName;
    }

    /**
     * Gets the column's data type
     * 
     * @return the column's data type
     */
    public EGLColumnDataType getDataType() {
        return _dataType;
    }

    /**
     * Gets the precision of the column
     * 
     * @return the column's precision
     */
    public int getPrecision() {
        return _precision;
    }

    /**
     * Tests whether the column is in the primary key
     * 
     * @return true if the column is in a primary key, false otherwise
     */
    public boolean getPrimaryKey() {
        return _primaryKey;
    }

    /**
     * Tests whether the column can hold null values or not
     * 
     * @return true means that the column can't contain null values
     */
    public boolean getRequired() {
        return _required;
    }

    /**
     * Gets the scale of the column
     * 
     * @return the scale of the column
     */
    public int getScale() {
        return _scale;
    }

    /**
     * Returns the create SQL for the column definition using the database type of the default data
     * source
     * 
     * @return the SQL definition of the column
     */
    public String getSQL() {
        return getSQL(GLDataSource.getDefaultDataSource().getDBType().getDBType());
    }

    /**
     * Returns the create SQL for the column definition for the given database type
     * 
     * @param dbType
     *            what type of database to generate the SQL for
     * @return the SQL definition of the column
     */
    public String getSQL(final IGLDBEnums.EGLDBType dbType) {
        final String result =
                _columnName + " " + _dataType.getDDL(dbType, _precision, _scale)
                        + (_identity ? " identity" : (_required ? " not null" : " null"));
        return result;
    }

    /**
     * Parses a column description from the SQL text
     * 
     * @param sql
     *            the SQL text that the column description is to be parsed out of
     * @param typeIndex
     *            the index in the SQL text to start parsing with
     * @return the position after the comma or closing parenthesis that ends the column description
     */
    int parseColumn(final String sql, final int typeIndex) {
        int result = typeIndex;
        // Leading spaces are skipped. If the text ends before a non-space appears, this throws
        // StringIndexOutOfBoundsException.
        while (sql.charAt(result) == ' ') {
            result++;
        }
        final String dataType = GLSchemaLoader.parseNextIdentifier(sql, result);
        _dataType = EGLColumnDataType.lookupSchemaType(dataType);
        result += dataType.length();
        // At most one space is allowed between the type and "(".
        result += sql.charAt(result) == ' ' ? 1 : 0;
        if (sql.charAt(result) == '(') {
            result++;
            int endIndex = GLUtil.indexOfAny(sql, result, ',', ')');
            if (endIndex > 0) {
                // For "decimal(10, 2)" the precision is 10, and the scale below is 2. For
                // "varchar(50)" only the precision is set.
                _precision = GLUtil.stringToInt(sql.substring(result, endIndex).trim());
                if (sql.charAt(endIndex) == ',') {
                    result = endIndex + 1;
                    endIndex = sql.indexOf(')', result);
                    _scale = GLUtil.stringToInt(sql.substring(result, endIndex).trim());
                }
                result = endIndex + 1;
            }
        }
        // The scan moves to the first i, n, comma or ")". It will also stop at those letters
        // inside other words, such as the "n" of "default n...".
        result = GLUtil.indexOfAny(sql, result, 'i', 'I', 'n', 'N', ',', ')');
        char ch = sql.charAt(result);
        if ((ch == 'i') || (ch == 'I')) {
            _identity = StringUtils.startsWithIgnoreCase(sql.substring(result), "identity");
        } else if ((ch == 'n') || (ch == 'N')) {
            ch = sql.charAt(result + 1);
            // An "n" followed by "o" is read as "not null", so the column is required. Any other
            // "n", such as in "null", leaves it nullable.
            _required = (ch == 'o') || (ch == 'O');
        }
        // The result points just past the comma or ")" that ends this column. For the last column,
        // that is past the table's closing parenthesis.
        result = GLUtil.indexOfAny(sql, result, ',', ')') + 1;
        return result;
    }

    /**
     * Sets whether the column is apart of the primary key or not
     * 
     * @param primaryKey
     *            the primary key indicator
     */
    void setPrimaryKey(final boolean primaryKey) {
        _primaryKey = primaryKey;
    }

    /**
     * Converts the column to a string format
     */
    @Override
    public String toString() {
        String result = _columnName + " " + _dataType.toString();
        if (_precision > 0) {
            result += "(" + _precision;
            if (_scale > 0) {
                result += "," + _scale;
            }
            result += ")";
        }
        result += " " + (_required ? "not null" : "null");
        return result;
    }
}
