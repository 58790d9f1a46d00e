package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glreflect.GLClassCreator;
import com.lanvivia.glbase.glreflect.GLReflectException;
import com.lanvivia.glbase.glreflect.IGLReflectEnums;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * This class represents the meta-data of a single record (and therefore multiple fields) from a
 * query.
 * 
 */
public class GLResultSetMetaData {
    /**
     * A GLResultSetMetaData object that represents the meta data of a table with no columns
     */
    public static GLResultSetMetaData EmptyGLResultSetMetaData;
    static {
        // A failure here is only logged, so EmptyGLResultSetMetaData stays null and every later
        // use of it would throw a NullPointerException.
        try {
            // Passing null metadata gives zero columns. The database type only reaches the column
            // objects, and here there are none.
            EmptyGLResultSetMetaData =
                    createFromResultSetMetaData(IGLDBEnums.EGLDBType.MySQL, "EmptyResultSetMetaData", null);
        } catch (final Exception e) {
            GLLog.critical("Failure creating empty result set meta data", e);
        }
    }

    /**
     * This is built lazily by createClassCreator and then reused, so the generated class keeps the
     * fields of the first call whatever class name later calls pass.
     */
    private GLClassCreator _classCreator;
    /**
     * The list keeps result-set order, so position n holds column index n + 1.
     */
    private List<GLColumnMetaData> _columnMetaDataList;
    /**
     * The map is keyed case-insensitively (see initialize), so "ID" and "id" count as the same
     * name and the second gets a suffix.
     */
    private Map<String, GLColumnMetaData> _columnMetaDataMap;
    /**
     * This is left null on the XML path, and column objects built from XML receive null.
     */
    private IGLDBEnums.EGLDBType _dbType;
    private final String _name;

    /**
     * Creates an instance of the class from a result set meta data object
     * 
     * @param dbType
     *            the type of database associated with the metadata
     * @param name
     *            what to name the object
     * @param resultSetMetaData
     *            the result set metadata
     * @return the newly created object
     * @throws SQLException
     *             if one occurs
     */
    public static GLResultSetMetaData createFromResultSetMetaData(final IGLDBEnums.EGLDBType dbType,
                                                                 final String name,
                                                                 final ResultSetMetaData resultSetMetaData)
            throws SQLException {
        return new GLResultSetMetaData(dbType, name, resultSetMetaData);
    }

    /**
     * Creates an instance of the class from configuration XML representing a software defined query
     * 
     * @param xmlElement
     *            the XML representing a software defined query
     * @return the newly created object
     */
    public static GLResultSetMetaData createFromXMLQuery(final GLXMLElement xmlElement) {
        final GLResultSetMetaData result = new GLResultSetMetaData(xmlElement);
        return result;
    }

    /**
     * Creates an instance of the class from configuration XML representing a software defined table
     * 
     * @param xmlElement
     *            the XML representing a software defined table
     * @return the newly created object
     */
    public static GLResultSetMetaData createFromXMLTable(final GLXMLElement xmlElement) {
        final GLResultSetMetaData result = new GLResultSetMetaData(xmlElement);
        return result;
    }

    /**
     * Called from the static methods for a software defined results set.
     * 
     * @param element
     *            the XML representing a software define results set
     */
    private GLResultSetMetaData(final GLXMLElement element) {
        _name = element.attributeAsString(IGLDBEnums.EGLDBConfigAttribute.Name);
        // The list is sized from all child elements, not only "Column" ones, so its capacity can
        // run high. That affects nothing but allocation.
        initialize(element.getChildElementMap().size());
        loadColumnInformation(element.getChildElementMap());
    }

    /**
     * Called from the static method that creates an object from actual meta data
     * 
     * @param dbType
     *            the type of database being used
     * @param name
     *            what to name the object
     * @param resultSetMetaData
     *            the result set metadata
     * @throws SQLException
     *             if one occurs
     */
    private GLResultSetMetaData(final IGLDBEnums.EGLDBType dbType,
                                final String name,
                                final ResultSetMetaData resultSetMetaData)
            throws SQLException {
        _dbType = dbType;
        _name = name;
        // A null metadata object gives an empty column set rather than an exception.
        initialize(resultSetMetaData == null ? 0 : resultSetMetaData.getColumnCount());
        loadColumnInformation(resultSetMetaData);
    }

    /**
     * Adds the column meta-data to the list and map that hold all columns
     * 
     * @param columnMetaData
     *            the meta-data about the column
     * @return the object that was passed in
     */
    private GLColumnMetaData addColumnMetaData(final GLColumnMetaData columnMetaData) {
        // The column goes into the list before any renaming, but the list holds the same object,
        // so a rename still shows through the list.
        _columnMetaDataList.add(columnMetaData);
        // Duplicate names, such as the same column pulled from two joined tables, are made unique
        // by suffixing. Three "id" columns become "id", "id2" and "id3". The rename changes the
        // field name on the passed object itself.
        if (_columnMetaDataMap.containsKey(columnMetaData.getFieldName())) {
            final String origFieldName = columnMetaData.getFieldName();
            int fieldNameTag = 2;
            do {
                // The loop keeps counting until a free name turns up. If "id2" already exists as a
                // real column, the next "id" becomes "id3".
                columnMetaData.setFieldName(origFieldName + fieldNameTag++);
            } while (_columnMetaDataMap.containsKey(columnMetaData.getFieldName()));
        }
        // Names are unique by this point, so put never replaces an earlier column.
        _columnMetaDataMap.put(columnMetaData.getFieldName(), columnMetaData);
        return columnMetaData;
    }

    /**
     * Appends the meta-data for a results set in text format to an existing StringBuilder or creates
     * a new StringBuilder
     * 
     * @param sb
     *            the StringBuilder to which the results are to be appended. A new StringBuilder will
     *            be created if this parameter is null
     * @param attributesOpen
     *            a String to put in between the column name and the attributes (optional)
     * @param attributesClose
     *            a String to put after the attributes / before the column delimiter (optional)
     * @param attributesDelimiter
     *            a String to put between attributes (optional)
     * @param columnDelimiter
     *            the String to use as a delimiter between columns (optional)
     * @return the StringBuilder to which the results were appended or the new StringBuilder that was
     *         created
     */
    public StringBuilder appendAllColumnsMetaData(final StringBuilder sb,
                                                  final String attributesOpen,
                                                  final String attributesClose,
                                                  final String attributesDelimiter,
                                                  final String columnDelimiter) {
        final StringBuilder result = sb == null ? new StringBuilder(50) : sb;
        boolean firstColumn = true;
        for (final GLColumnMetaData columnMetaData : _columnMetaDataList) {
            // A null delimiter falls back to ",". The attribute separators get no such default,
            // and StringBuilder writes a null one as the text "null".
            result.append(firstColumn ? "" : columnDelimiter == null ? "," : columnDelimiter);
            result.append(columnMetaData.getFieldName()).append(attributesOpen);
            result.append(columnMetaData.getColumnDataType().toString())
                    .append(attributesDelimiter);
            result.append(columnMetaData.getPrecision()).append(attributesDelimiter);
            result.append(columnMetaData.getScale()).append(attributesDelimiter);
            // Nullability is written as Y or N. Each column's attributes come out in the order
            // type, precision, scale, nullable.
            result.append(columnMetaData.getCanBeNull() ? "Y" : "N").append(attributesClose);
            firstColumn = false;
        }
        return result;
    }

    /**
     * Appends all column names in text format to a new StringBuilder
     * 
     * @param delimiter
     *            the String to use as a delimiter between columns (optional)
     * @return the StringBuilder to which the column names were appended
     */
    public StringBuilder appendColumnNames(final String delimiter) {
        return appendColumnNames(null, delimiter);
    }

    /**
     * Appends all column names in text format to an existing StringBuilder or creates a new
     * StringBuilder
     * 
     * @param sb
     *            the StringBuilder to which the column names are to be appended. A new StringBuilder
     *            will be created if this parameter is null
     * @param delimiter
     *            the String to use as a delimiter between columns (optional)
     * @return the StringBuilder to which the column names were appended or the new StringBuilder
     *         that was created
     */
    public StringBuilder appendColumnNames(final StringBuilder sb, final String delimiter) {
        final StringBuilder result = sb == null ? new StringBuilder(50) : sb;
        boolean firstColumn = true;
        for (final GLColumnMetaData columnMetaData : _columnMetaDataList) {
            result.append(firstColumn ? "" : delimiter == null ? "," : delimiter);
            result.append(columnMetaData.getFieldName());
            firstColumn = false;
        }
        return result;
    }

    /**
     * Creates the GLClassCreator object associated with the meta-data
     * 
     * @param className
     *            the name that the class should be given
     * @return the newly create class creator
     * @throws GLDBException
     *             if one is thrown
     */
    GLClassCreator createClassCreator(final String className)
            throws GLDBException {
        try {
            if (_classCreator == null) {
                // The generated class always extends java.lang.Object and lives in the gldb
                // package. Only the class name varies.
                _classCreator =
                        new GLClassCreator("com.lanvivia.glbase.gldb", className, "java.lang",
                                "Object", true, true, IGLReflectEnums.EGLAccessModifier.Public);
                // Fields are added in map order, which is case-insensitive alphabetical rather
                // than column order. That does not matter, because set() works by name.
                for (final GLColumnMetaData columnMetaData : _columnMetaDataMap.values()) {
                    _classCreator.addField(columnMetaData.getFieldName(), columnMetaData
                            .getColumnDataType().getFieldOrMethodType());
                }
            }
        } catch (final GLReflectException re) {
            throw new GLDBException(IGLDBEnums.EGLDBException.ClassCreatorError, re);
        }
        return _classCreator;
    }

    /**
     * Creates the object associated with a single record. Its fields can then be filled with data
     * 
     * @return the object that represents a single record
     * @throws GLDBException
     *             if one is thrown
     */
    public Object createRecordObject()
            throws GLDBException {
        // createClassCreator must have been called first. This method does not create the class
        // itself.
        if (_classCreator == null) {
            GLLog.major("Class creator is null");
            throw new GLDBException(IGLDBEnums.EGLDBException.ClassCreatorIsNull);
        }
        try {
            final Object result = _classCreator.instance();
            return result;
        } catch (final GLReflectException re) {
            throw new GLDBException(IGLDBEnums.EGLDBException.ClassCreatorError, re);
        }
    }

    /**
     * Fills in the fields in a record object from the current record at the position of the
     * resultSet
     * 
     * @param resultSet
     *            the result set with the data to fill the record object with
     * @param recordObject
     *            the object that represents a record in a results set
     * @throws GLDBException
     *             if one is thrown
     */
    public void fillRecordObject(final GLResultSet resultSet,
                                 final Object recordObject)
            throws GLDBException {
        try {
            // This relies on _classCreator having been created; if it has not, this throws a
            // NullPointerException, not a GLDBException. Values are read by each column's own
            // index, so renamed duplicates still line up with their source columns.
            for (final GLColumnMetaData columnMetaData : _columnMetaDataList) {
                _classCreator.set(recordObject, columnMetaData.getFieldName(),
                        resultSet.asObject(columnMetaData.getColumnIndex()));
            }
        } catch (final GLReflectException re) {
            throw new GLDBException(IGLDBEnums.EGLDBException.ClassCreatorError, re);
        }
    }

    /**
     * Gets the column meta-data at a particular column index (1-relative)
     * 
     * @param columnIndex
     *            the index of the column - 1-relative
     * @return the meta-data of the column requested or null if the index is out of range of the
     *         number of columns
     */
    public GLColumnMetaData getColumnMetaData(final int columnIndex) {
        final GLColumnMetaData result;
        // The index is 1-based, matching JDBC. Index 0 and anything past the count give null
        // rather than an exception.
        if ((columnIndex < 1) || (columnIndex > _columnMetaDataList.size())) {
            result = null;
        } else {
            result = _columnMetaDataList.get(columnIndex - 1);
        }
        return result;
    }

    /**
     * Gets the column meta-data for a column name
     * 
     * @param columnName
     *            the name of the column
     * @return the meta-data of the column requested or null if the column name cannot be found
     */
    public GLColumnMetaData getColumnMetaData(final String columnName) {
        // The lookup ignores case because of the map's comparator. A renamed duplicate is found
        // only by its suffixed name, such as "id2".
        return _columnMetaDataMap.get(columnName);
    }

    /**
     * Gets the meta data for the columns in the results set in an Iterable format
     * 
     * @return the column meta-data
     */
    public List<GLColumnMetaData> getColumnMetaDataList() {
        // This returns the live internal list, so changes made by a caller would bypass the name
        // map.
        return _columnMetaDataList;
    }

    /**
     * Gets the column names of the columns in the results set in an Iterable format. These are just
     * the actual column names or aliases - not the qualified table.column name
     * 
     * @return an Iterable of the column names
     */
    public Iterable<String> getColumnNames() {
        final List<String> result = Lists.newArrayListWithExpectedSize(getNumberOfColumns());
        for (final GLColumnMetaData columnMetaData : _columnMetaDataList) {
            result.add(columnMetaData.getFieldName());
        }
        return result;
    }

    /**
     * Gets the column data type for an individual column
     * 
     * @param columnIndex
     *            the index of the column - 1-relative
     * @return the column data type or EGLColumnDataType.Unknown if the column index isn't valid
     */
    public EGLColumnDataType getColumnDataType(final int columnIndex) {
        final GLColumnMetaData columnMetaData = getColumnMetaData(columnIndex);
        return columnMetaData == null ? EGLColumnDataType.Unknown : columnMetaData
                .getColumnDataType();
    }

    /**
     * Gets the column data type for an individual column
     * 
     * @param columnName
     *            the name of the column
     * @return the column data type or EGLColumnDataType.Unknown if the column name isn't valid
     */
    public EGLColumnDataType getColumnDataType(final String columnName) {
        final GLColumnMetaData columnMetaData = getColumnMetaData(columnName);
        return columnMetaData == null ? EGLColumnDataType.Unknown : columnMetaData
                .getColumnDataType();
    }

    /**
     * Gets the qualified column names of the columns in the results set in an Iterable format. These
     * are the qualified table.column name for each column. The column name as used in the query is
     * used for qualified names that do not have an explicit table associated with them
     * 
     * @return an Iterable of the qualified column names
     */
    public Iterable<String> getQualifiedColumnNames() {
        final List<String> result = Lists.newArrayListWithExpectedSize(getNumberOfColumns());
        for (final GLColumnMetaData columnMetaData : _columnMetaDataList) {
            result.add(columnMetaData.getQualifiedName());
        }
        return result;
    }

    /**
     * Gets the name of the meta data object
     * 
     * @return the name of the meta data
     */
    public String getName() {
        return _name;
    }

    /**
     * Gets the number of columns in the results set
     * 
     * @return the number of columns in the results set
     */
    public int getNumberOfColumns() {
        return _columnMetaDataList.size();
    }

    /**
     * Initializes an instance of the class
     * 
     * @param columnCount
     *            the number of columns in the results set
     */
    private void initialize(final int columnCount) {
        _columnMetaDataList = Lists.newArrayListWithExpectedSize(columnCount);
        // Column names are matched without regard to case. This comparator is what drives the
        // duplicate renaming in addColumnMetaData.
        _columnMetaDataMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Loads the column meta-data from the configuration file's definition of the columns. Called for
     * a software defined results set.
     * 
     * @param columnElementMap
     *            the XML data from the configuration file representing the column definitions
     */
    private void loadColumnInformation(final Multimap<String, GLXMLElement> columnElementMap) {
        int columnIndex = 1;
        // Only children tagged "Column", in any case, become columns. Other children are skipped
        // and do not use up an index.
        for (final GLXMLElement columnElement : columnElementMap.values()) {
            if (columnElement.getTag().equalsIgnoreCase("Column")) {
                addColumnMetaData(new GLColumnMetaData(_dbType, _name, columnIndex++, columnElement));
            }
        }
    }

    /**
     * Loads the column information from an actual result set's meta data information
     * 
     * @param metaData
     *            the meta-data associated with a results set
     * @throws SQLException
     *             if one is thrown
     */
    private void loadColumnInformation(final ResultSetMetaData metaData)
            throws SQLException {
        if (metaData != null) {
            // Column indexes run from 1 to the count inclusive, as JDBC requires.
            for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
                addColumnMetaData(new GLColumnMetaData(_dbType, _name, columnIndex, metaData));
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(300);
        for (final GLColumnMetaData columnMetaData : _columnMetaDataList) {
            // Columns are separated by ";". Because the check is on result.length(), a column
            // whose toString() is empty would make the next one appear without a leading ";".
            result.append((result.length() == 0 ? "" : ";") + columnMetaData.toString());
        }
        return result.toString();
    }
}
