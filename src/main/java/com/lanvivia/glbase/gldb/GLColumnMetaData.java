package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBType;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSchemaAttribute;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * The GLColumnMetaData class has information about a column in a database
 * table.
 */
public class GLColumnMetaData
{
    private final boolean _canBeNull;
    private final EGLColumnDataType _columnDataType;
    private int _columnIndex;
    private String _context;
    private final EGLDBType _dbType;
    private String _fieldName;
    private String _label;
    private final String _name;
    private long _precision;
    private long _scale;
    private String _sqlType;
    private final String _tableName;

    /**
     * Construct the GLColumnMetaData object.
     *
     * @param table
     *            The table that the column belongs to.
     * @param column
     *            The column.
     * @param columnDataType
     *            The column's data type.
     * @param precision
     *            The column's precision.
     * @param scale
     *            The column's scale.
     * @param canBeNull
     *            True if the column can be null, otherwise false.
     */
    public GLColumnMetaData(final IGLTable table,
                            final IGLColumn column,
                            final EGLColumnDataType columnDataType,
                            final long precision,
                            final long scale,
                            final boolean canBeNull)
    {
        // The database type comes from the default data source, so this constructor needs one to
        // be configured; use the explicit dbType constructor otherwise.
        this(GLDataSource.getDefaultDataSource().getDBType().getDBType(),
             table,
             column,
             columnDataType,
             precision,
             scale,
             canBeNull);
    }

    /**
     * Construct the GLColumnMetaData object. This constructor can be used if
     * the column cannot be associated with a data source.
     *
     * @param dbType
     *            The database type.
     * @param table
     *            The table that the column belongs to.
     * @param column
     *            The column.
     * @param columnDataType
     *            The column's data type.
     * @param precision
     *            The column's precision.
     * @param scale
     *            The column's scale.
     * @param canBeNull
     *            True if the column can be null.
     */
    public GLColumnMetaData(final EGLDBType dbType,
                            final IGLTable table,
                            final IGLColumn column,
                            final EGLColumnDataType columnDataType,
                            final long precision,
                            final long scale,
                            final boolean canBeNull)
    {
        //
        // Constructor used when there is no database schema metadata available
        // or to construct an object for something like a function column. 
        _dbType = dbType;  
        // Table and column are kept only as their string forms, so later renames of the enum-like
        // objects are not seen here.
        _tableName = table.toString();
        _name = column.toString();
        _columnDataType = columnDataType;
        _precision = precision;
        _scale = scale;
        _canBeNull = canBeNull;
        //
        // If nothing is specified for a DECIMAL datatype set it to a 
        // maximum size because schema metadata cannot be generated without
        // both a precision and a scale.
        if ((columnDataType == EGLColumnDataType.Decimal) && (_precision == 0) && (_scale == 0))
        {
            // A Decimal given as 0,0 becomes 19,4 so getSQL always has both a precision and a
            // scale for the DDL; an explicit 0 scale with nonzero precision is kept.
            _precision = 19;
            _scale = 4;
        }
    }

    /**
     * Builds the metadata from a schema XML element; the context is the table name and the field
     * name is left unset.
     */
    GLColumnMetaData(final EGLDBType dbType,
                     final String tableName,
                     final int columnIndex,
                     final GLXMLElement columnMetaDataXMLElement)
    {
        _dbType = dbType;
        _tableName = tableName;
        _context = _tableName;
        _columnIndex = columnIndex;
        _canBeNull = columnMetaDataXMLElement.attributeAsBoolean(EGLSchemaAttribute.CanBeNull);
        final String dataType = columnMetaDataXMLElement.attributeAsString(EGLSchemaAttribute.DataType);
        // valueOf throws IllegalArgumentException if the DataType attribute does not name an
        // EGLColumnDataType constant exactly.
        _columnDataType = EGLColumnDataType.valueOf(dataType);
        _label = columnMetaDataXMLElement.attributeAsString(EGLSchemaAttribute.Label);
        _name = columnMetaDataXMLElement.attributeAsString(EGLSchemaAttribute.Name);
        _precision = columnMetaDataXMLElement.attributeAsLong(EGLSchemaAttribute.Precision);
        _scale = columnMetaDataXMLElement.attributeAsLong(EGLSchemaAttribute.Scale);
        _sqlType = columnMetaDataXMLElement.attributeAsString(EGLSchemaAttribute.SQLType);
        // A blank or missing label falls back to the column name so getLabel never returns blank
        // for XML-built columns.
        if (StringUtils.isBlank(_label))
        {
            _label = _name;
        }
    }

    /**
     * Builds the metadata from a JDBC result set; columnIndex is 1-based, as JDBC requires.
     */
    GLColumnMetaData(final EGLDBType dbType,
                     final String context,
                     final int columnIndex,
                     final ResultSetMetaData resultSetMetaData) throws SQLException
    {
        _dbType = dbType;
        _context = context;
        _columnIndex = columnIndex;
        _name = resultSetMetaData.getColumnName(_columnIndex);
        // Only columnNoNulls counts as not nullable, so columnNullableUnknown is treated as
        // nullable.
        _canBeNull = resultSetMetaData.isNullable(_columnIndex) != ResultSetMetaData.columnNoNulls;
        _columnDataType = EGLColumnDataType.lookupSQLType(resultSetMetaData.getColumnType(_columnIndex));
        _label = resultSetMetaData.getColumnLabel(_columnIndex);
        _precision = resultSetMetaData.getPrecision(_columnIndex);
        _scale = resultSetMetaData.getScale(_columnIndex);
        // The JDBC type code is stored in decimal text form, so for a type code of 12 this holds
        // "12".
        _sqlType = Integer.toString(resultSetMetaData.getColumnType(_columnIndex));
        _tableName = resultSetMetaData.getTableName(_columnIndex);
        // The field name is derived from the label, so a label such as "t.id" gives the field name
        // "t_id".
        setFieldName(_label);
        // Unknown types are only logged; construction still succeeds and the column keeps the
        // Unknown data type.
        if (_columnDataType == EGLColumnDataType.Unknown)
        {
            GLLog.major("Unhandled column data type:" +
                        resultSetMetaData.getColumnType(_columnIndex) +
                        " for column:" +
                        _name +
                        " in " +
                        _context);
        }
    }

    /**
     * @return True if the column can be null.
     */
    public boolean getCanBeNull()
    {
        return _canBeNull;
    }

    /**
     * @return The column index in the result set metadata.
     */
    public int getColumnIndex()
    {
        return _columnIndex;
    }

    /**
     * @return The name of the field that is used to access this column.
     */
    public String getFieldName()
    {
        return _fieldName;
    }

    /**
     * @return The column's data type.
     */
    public EGLColumnDataType getColumnDataType()
    {
        return _columnDataType;
    }

    /**
     * @return The column's label.
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * @return The column's name.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return The column's precision.
     */
    public long getPrecision()
    {
        return _precision;
    }

    /**
     * Get the qualified column name. A qualified name has the table name
     * prefixing the column name.
     *
     * @return The qualified name.
     */
    public String getQualifiedName()
    {
        // A null table name yields "null.name", as for columns built without a result set table.
        return _tableName + "." + _name;
    }

    /**
     * @return The column's scale.
     */
    public long getScale()
    {
        return _scale;
    }

    /**
     * @return The SQL DDL (data definition language) string representing this
     *         column.
     */
    public String getSQL()
    {
        String result = _name;
        result += " ";
        // The DDL text depends on the database type, so the same column can produce different SQL
        // per dbType.
        result += _columnDataType.getDDL(_dbType, _precision, _scale);
        result += _canBeNull ? " null" : " not null";
        return result;
    }

    /**
     * @return The SQL type code associated with the column.
     */
    public String getSQLType()
    {
        return _sqlType;
    }

    /**
     * @return The name of the table the column belongs to.
     */
    public String getTableName()
    {
        return _tableName;
    }

    void setFieldName(final String fieldName)
    {
        // Dots are replaced with underscores so a qualified label can be used as a field name; a
        // null argument throws NullPointerException.
        _fieldName = fieldName.replace('.', '_');
    }

    @Override
    public String toString()
    {
        // The table name is preferred and the context is used only when the table name is blank;
        // with neither, no prefix is written.
        String columnPrefix = StringUtils.isBlank(_tableName) ? _context : _tableName;
        columnPrefix = StringUtils.isBlank(columnPrefix) ? "" : columnPrefix + ".";
        final StringBuilder result = new StringBuilder(columnPrefix);
        result.append(_name)
                .append(" ")
                .append(_columnDataType.toString())
                .append("(")
                .append(_precision)
                .append(",")
                .append(_scale)
                .append(")")
                .append(_canBeNull ? " null" : " not null")
                .append(" [Label:")
                .append(_label)
                .append(" Field name:")
                .append(_fieldName)
                .append("]");
        return result.toString();
    }
}
