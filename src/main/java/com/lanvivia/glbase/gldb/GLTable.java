/*
 * Builds DDL text for one table and runs each statement against every data source listed at
 * construction, in list order, returning and optionally recording a short summary of each change.
 * The _newTable flag switches column adds between two modes: buffered into _columnMetaDataList
 * until create() builds a single "create table" statement, or sent at once as "alter table ...
 * add". create() picks its column text from the buffered list first, then the metadata enum, then
 * raw SQL, and then clears _newTable so later adds become live alters. Drop and re-create steps
 * tolerate "already done" failures by matching fragments of the exception message text.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;

import java.util.List;

@SuppressWarnings("nls")
public class GLTable {
    /**
     * A one-slot array whose only element is null, so constructors without a data source name pass
     * a single null name to GLDataSource.getDataSource.
     */
    private static final String[]      DefaultDataSourceNames = new String[1];
    /**
     * Column definitions buffered by addColumns while _newTable is true; create() turns them into
     * the column list of its statement.
     */
    private final List<GLColumnMetaData> _columnMetaDataList;
    /**
     * Raw column-list SQL that create() uses only when no columns are buffered and no metadata
     * enum is set.
     */
    private String                     _columnSQL;
    private IGLColumnWithMetaData      _columnWithMetaDataEnum;
    private final List<GLDataSource>   _dataSourceList;
    /**
     * Database type handed to each GLColumnMetaData built by addColumn and alterColumn; the
     * per-data-source type is used separately in create() and for primary key names.
     */
    private final IGLDBEnums.EGLDBType _dbType;
    /**
     * True means column adds are buffered for create(); create() sets it false once the table
     * exists.
     */
    private boolean                    _newTable;
    private final IGLTable             _table;
    /**
     * Caller-owned log buffer that outputResult appends summaries to; it may be null.
     */
    private final StringBuilder        _resultSB;

    /**
     * Takes the database type from the default data source and uses the single null data source
     * name.
     */
    public GLTable(final boolean newTable, final IGLTable table, final StringBuilder resultSB) throws GLDBException {
        this(GLDataSource.getDefaultDataSource().getDBType().getDBType(), newTable, DefaultDataSourceNames, table, resultSB);
    }

    public GLTable(final IGLDBEnums.EGLDBType dbType, final boolean newTable, final IGLTable table, final StringBuilder resultSB)
        throws GLDBException {
        this(dbType, newTable, DefaultDataSourceNames, table, resultSB);
    }

    public GLTable(final boolean newTable, final String dataSourceName, final IGLTable table, final StringBuilder resultSB)
        throws GLDBException {
        this(GLDataSource.getDefaultDataSource().getDBType().getDBType(), newTable, new String[] { dataSourceName }, table, resultSB);
    }

    public GLTable(final IGLDBEnums.EGLDBType dbType, final boolean newTable, final String dataSourceName, final IGLTable table,
        final StringBuilder resultSB) throws GLDBException {
        this(dbType, newTable, new String[] { dataSourceName }, table, resultSB);
    }

    public GLTable(final boolean newTable, final String[] dataSourceNames, final IGLTable table, final StringBuilder resultSB)
        throws GLDBException {
        this(GLDataSource.getDefaultDataSource().getDBType().getDBType(), newTable, dataSourceNames, table, resultSB);
    }

    /**
     * Resolves each data source name once, in array order; every statement here later runs against
     * these data sources in that same order.
     */
    public GLTable(final IGLDBEnums.EGLDBType dbType, final boolean newTable, final String[] dataSourceNames, final IGLTable table,
        final StringBuilder resultSB) throws GLDBException {
        _dbType = dbType;
        _newTable = newTable;
        _dataSourceList = Lists.newArrayList();
        for (final String dataSourceName : dataSourceNames) {
            _dataSourceList.add(GLDataSource.getDataSource(dataSourceName));
        }
        _table = table;
        _resultSB = resultSB;
        _columnMetaDataList = Lists.newArrayList();
    }

    /**
     * Precision and scale both default to 0.
     */
    public void addColumn(final IGLColumn column, final EGLColumnDataType columnDataType, final boolean canBeNull)
        throws GLDBException {
        addColumn(column, columnDataType, 0, canBeNull);
    }

    public void addColumn(final IGLColumn column, final EGLColumnDataType columnDataType, final long precision,
        final boolean canBeNull) throws GLDBException {
        addColumn(column, columnDataType, precision, 0, canBeNull);
    }

    /**
     * Builds the metadata with this table's _dbType and _table, then takes the same path as
     * addColumns.
     */
    public void addColumn(final IGLColumn column, final EGLColumnDataType columnDataType, final long precision, final long scale,
        final boolean canBeNull) throws GLDBException {
        addColumns(new GLColumnMetaData(_dbType, _table, column, columnDataType, precision, scale, canBeNull));
    }

    /**
     * Returns the accumulated summary, for example "Add column T.c [meta]. " per column; in
     * buffered mode nothing runs and the result stays empty.
     */
    public String addColumns(final GLColumnMetaData... columnMetaDatas) throws GLDBException {
        String result = "";
        for (final GLColumnMetaData columnMetaData : columnMetaDatas) {
            if (!_newTable) {
                final String sql = new StringBuilder("alter table ").append(_table).append(" add ").append(columnMetaData.getSQL())
                    .toString();
                for (final GLDataSource dataSource : _dataSourceList) {
                    try {
                        GLDataSource.execSQL(dataSource, sql);
                    }
                    catch (final GLDBException dbe) {
                        // Only a duplicate-column message is ignored; any other failure propagates
                        // and stops the remaining data sources and columns.
                        if (!dbe.getMessage().contains("Column names in each table must be unique")) {
                            throw dbe; // Our adds must be idempotent
                        }
                    }
                }
                result = new StringBuilder(result).append("Add column ").append(_table).append(".").append(columnMetaData.getName())
                    .toString();
                result = new StringBuilder(result).append(" [").append(columnMetaData).append("]. ").toString();
            }
            else {
                _columnMetaDataList.add(columnMetaData);
            }
        }
        // Runs even when the result is empty, so buffered adds pass an empty string to
        // outputResult.
        outputResult(result);
        return result;
    }

    /**
     * If columns were already buffered through addColumns, create() uses them instead of this
     * enum.
     */
    public void addColumnsFromMetaDataAndCreate(final boolean dropBeforeCreating, final IGLColumnWithMetaData columnWithMetaDataEnum)
        throws GLDBException {
        _columnWithMetaDataEnum = columnWithMetaDataEnum;
        create(dropBeforeCreating);
    }

    /**
     * If columns were already buffered or a metadata enum was set earlier, create() uses those
     * instead of this SQL.
     */
    public void addColumnsFromSQLAndCreate(final boolean dropBeforeCreating, final String columnSQL) throws GLDBException {
        _columnSQL = columnSQL;
        create(dropBeforeCreating);
    }

    public void alterColumn(final IGLColumn column, final EGLColumnDataType columnDataType, final boolean canBeNull)
        throws GLDBException {
        alterColumn(column, columnDataType, 0, canBeNull);
    }

    public void alterColumn(final IGLColumn column, final EGLColumnDataType columnDataType, final long precision,
        final boolean canBeNull) throws GLDBException {
        alterColumn(column, columnDataType, precision, 0, canBeNull);
    }

    public void alterColumn(final IGLColumn column, final EGLColumnDataType columnDataType, final long precision, final long scale,
        final boolean canBeNull) throws GLDBException {
        alterColumns(new GLColumnMetaData(_dbType, _table, column, columnDataType, precision, scale, canBeNull));
    }

    /**
     * Unlike the add path, nothing is tolerated here; the first failing data source throws and
     * later columns are not altered.
     */
    public String alterColumns(final GLColumnMetaData... columnMetaDatas) throws GLDBException {
        String result = "";
        for (final GLColumnMetaData columnMetaData : columnMetaDatas) {
            final String sql = new StringBuilder("alter table ").append(_table).append(" alter column ")
                .append(columnMetaData.getSQL()).toString();
            for (final GLDataSource dataSource : _dataSourceList) {
                GLDataSource.execSQL(dataSource, sql);
            }
            result = new StringBuilder(result).append("Alter column ").append(_table).append(".").append(columnMetaData.getName())
                .toString();
            result = new StringBuilder(result).append(" [").append(columnMetaData).append("]. ").toString();
        }
        outputResult(result);
        return result;
    }

    /**
     * With dropBeforeCreating the drop runs on every data source before any create, and drop()
     * already ignores a missing table.
     */
    public String create(final boolean dropBeforeCreating) throws GLDBException {
        if (dropBeforeCreating) {
            drop();
        }
        String sql = new StringBuilder("create table ").append(_table).append(" (").toString();
        // The column source is chosen in a fixed precedence: buffered metadata, then the metadata
        // enum, then _columnSQL.
        if ((_columnMetaDataList != null) && (_columnMetaDataList.size() > 0)) {
            sql = new StringBuilder(sql).append(createColumnSQLFromColumnMetaDataList()).toString();
        }
        else if (_columnWithMetaDataEnum != null) {
            sql = new StringBuilder(sql).append(createColumnSQLFromColumnwithMetaDataEnum()).toString();
        }
        else {
            sql = new StringBuilder(sql).append(_columnSQL).toString();
        }
        sql = new StringBuilder(sql).append(")").toString();
        for (final GLDataSource dataSource : _dataSourceList) {
            // The same generic SQL is rewritten per data source by its own database type, so mixed
            // database types each get their own data type spelling.
            GLDataSource.execSQL(dataSource, dataSource.getDBType().convertColumnDataTypesInSQL(sql));
        }
        final String result = new StringBuilder("Create table ").append(_table).append(". ").toString();
        outputResult(result);
        // Clearing the flag makes later addColumns calls issue live alter statements instead of
        // buffering.
        _newTable = false;
        return result;
    }

    /**
     * Joins each buffered column's SQL with commas and no spaces: two columns whose SQL is s1 and
     * s2 give "s1,s2"; an empty list gives "".
     */
    private String createColumnSQLFromColumnMetaDataList() {
        String result = "";
        boolean firstColumn = true;
        for (final GLColumnMetaData columnMetaData : _columnMetaDataList) {
            result = new StringBuilder(result).append(firstColumn ? "" : ",")
                .append(columnMetaData.getSQL()).toString();
            firstColumn = false;
        }
        return result;
    }

    private String createColumnSQLFromColumnwithMetaDataEnum() {
        return null;
    }

    /**
     * Drops any existing index of that name first, so calling this again replaces the index
     * instead of failing.
     */
    public String createIndex(final String indexName, final boolean unique, final IGLColumn... columns) throws GLDBException {
        String result = new StringBuilder("Create index ").append(_table).append(".").append(indexName).append(" (").toString();
        // Names longer than 30 characters are cut to their first 30; a 34-character name keeps
        // characters 0 through 29, and both the drop and the create use this shortened name.
        final String localIndexName = indexName.length() > 30 ? indexName.substring(0, 30) : indexName;
        String sql = new StringBuilder("drop index ").append(_table).append(".").append(localIndexName).toString();
        for (final GLDataSource dataSource : _dataSourceList) {
            try {
                GLDataSource.execSQL(dataSource, sql);
            }
            catch (final GLDBException dbe) {
                // Only a "does not exist" style message is ignored, so a first-time create does
                // not fail on the drop.
                if (!dbe.getMessage().contains("it does not exist")) {
                    throw dbe;
                }
            }
        }
        sql = new StringBuilder("create ").append(unique ? "unique " : "").append("index ")
            .append(localIndexName).append(" on ").append(_table).append("(").toString();
        boolean firstTime = true;
        for (final IGLColumn column : columns) {
            sql = new StringBuilder(sql).append(firstTime ? "" : ",").append(column).toString();
            // The summary lists the columns alongside the SQL, for example "Create index T.idx
            // (a,b). ", and shows the full, untruncated index name.
            result = new StringBuilder(result).append(firstTime ? "" : ",").append(column).toString();
            firstTime = false;
        }
        sql = new StringBuilder(sql).append(")").toString();
        for (final GLDataSource dataSource : _dataSourceList) {
            GLDataSource.execSQL(dataSource, sql);
        }
        result = new StringBuilder(result).append("). ").toString();
        outputResult(result);
        return result;
    }

    /**
     * With no columns, returns a notice without running any SQL or calling outputResult.
     */
    public String createPrimaryKey(final IGLColumn... columns) throws GLDBException {
        if ((columns == null) || (columns.length == 0)) {
            return new StringBuilder("No primary key is defined for table:").append(_table).toString();
        }

        String result = new StringBuilder("Create primary key on ").append(_table).append(" (").toString();
        // The constraint name is "XPK" followed by the table text, cut to 30 characters; a table
        // whose text is ORDERS gives XPKORDERS, 9 characters, kept whole.
        String primaryKeyName = new StringBuilder("XPK").append(_table).toString();
        primaryKeyName = primaryKeyName.length() > 30 ? primaryKeyName.substring(0, 30) : primaryKeyName;
        for (final GLDataSource dataSource : _dataSourceList) {
            try {
                // The drop uses the name reported by each data source's database type through
                // getPrimaryKeyName, not the XPK name built above.
                final String sql = dataSource.getDBType().getDropPrimaryKeySQL(_table, getPrimaryKeyName(dataSource));
                GLDataSource.execSQL(dataSource, sql);
            }
            catch (final GLDBException dbe) {
                // Either message fragment is treated as "no key to drop"; any other failure
                // propagates.
                if (!dbe.getMessage().contains("is not a constraint") && !dbe.getMessage().contains("Can't DROP")) {
                    throw dbe;
                }
            }
        }
        String sql = new StringBuilder("alter table ").append(_table).append(" add constraint ").append(primaryKeyName)
            .append(" primary key (").toString();
        boolean firstTime = true;
        for (final IGLColumn column : columns) {
            sql = new StringBuilder(sql).append(firstTime ? "" : ",").append(column).toString();
            result = new StringBuilder(result).append(firstTime ? "" : ",").append(column).toString();
            firstTime = false;
        }
        sql = new StringBuilder(sql).append(")").toString();
        for (final GLDataSource dataSource : _dataSourceList) {
            GLDataSource.execSQL(dataSource, sql);
        }
        result = new StringBuilder(result).append("). ").toString();
        outputResult(result);
        return result;
    }

    /**
     * Builds a summary such as "Drop columns T.a,T.b. " for two names or "Drop column T.a. " for
     * one; an empty argument list yields just ". ".
     */
    public String dropColumns(final String... columnNames) throws GLDBException {
        String result = "";
        for (final String columnName : columnNames) {
            final String sql = new StringBuilder("alter table ").append(_table).append(" drop column ").append(columnName).toString();
            for (final GLDataSource dataSource : _dataSourceList) {
                try {
                    GLDataSource.execSQL(dataSource, sql);
                }
                catch (final GLDBException dbe) {
                    // A column already gone is ignored, so repeating a drop succeeds.
                    if (!dbe.getMessage().contains("does not exist")) {
                        throw dbe;
                    }
                }
            }
            if (result.isEmpty()) {
                result = new StringBuilder("Drop column").append(columnNames.length > 1 ? "s " : " ").toString();
            }
            else {
                result = new StringBuilder(result).append(",").toString();
            }
            result = new StringBuilder(result).append(_table).append(".").append(columnName).toString();
        }
        result = new StringBuilder(result).append(". ").toString();
        outputResult(result);
        return result;
    }

    /**
     * The summary follows the column pattern, for example "Drop indexes T.i1,T.i2. "; unlike
     * createIndex, these names are used as given, with no 30-character cut.
     */
    public String dropIndexes(final String... indexNames) throws GLDBException {
        String result = "";
        for (final String indexName : indexNames) {
            final String sql = new StringBuilder("drop index ").append(_table).append(".").append(indexName).toString();
            for (final GLDataSource dataSource : _dataSourceList) {
                try {
                    GLDataSource.execSQL(dataSource, sql);
                }
                catch (final GLDBException dbe) {
                    if (!dbe.getMessage().contains("does not exist")) {
                        throw dbe;
                    }
                }
            }
            if (result.isEmpty()) {
                result = new StringBuilder("Drop index").append(indexNames.length > 1 ? "es " : " ").toString();
            }
            else {
                result = new StringBuilder(result).append(",").toString();
            }
            result = new StringBuilder(result).append(_table).append(".").append(indexName).toString();
        }
        result = new StringBuilder(result).append(". ").toString();
        outputResult(result);
        return result;
    }

    public String drop() throws GLDBException {
        final String sql = new StringBuilder("drop table ").append(_table).toString();
        for (final GLDataSource dataSource : _dataSourceList) {
            try {
                GLDataSource.execSQL(dataSource, sql);
            }
            catch (final GLDBException dbe) {
                // Either message fragment counts as a missing table, which lets create(true) run
                // against a table that does not exist yet.
                if (!dbe.getMessage().contains("it does not exist") && !dbe.getMessage().contains("Unknown table")) {
                    throw dbe;
                }
            }
        }
        final String result = new StringBuilder("Drop table ").append(_table).append(". ").toString();
        outputResult(result);
        return result;
    }

    /**
     * Uses the per-data-source primary key name, so each data source may drop a differently named
     * constraint.
     */
    public String dropPrimaryKey() throws GLDBException {
        for (final GLDataSource dataSource : _dataSourceList) {
            try {
                final String sql = new StringBuilder("alter table ").append(_table).append(" drop constraint ")
                    .append(getPrimaryKeyName(dataSource)).toString();
                GLDataSource.execSQL(dataSource, sql);
            }
            catch (final GLDBException dbe) {
                if (!dbe.getMessage().contains("does not exist")) {
                    throw dbe; // Our drops must be idempotent
                }
            }
        }
        final String result = new StringBuilder("Drop primary key for ").append(_table).append(". ").toString();
        outputResult(result);
        return result;
    }

    /**
     * Delegates entirely to the data source's database type, passing this table.
     */
    public String getPrimaryKeyName(final GLDataSource dataSource) throws GLDBException {
        return dataSource.getDBType().getPrimaryKeyName(dataSource, _table);
    }

    /**
     * Joins the permissions with commas from their enum names, so Select and Insert for role r
     * give "grant Select,Insert on T to r". It runs through GLDBUtil.execSQL rather than the data
     * source list used elsewhere.
     */
    public void grantPermissions(final String role, final IGLDBEnums.EGLTablePermission... tablePermissions) throws GLDBException {
        String permissions = "";
        for (final IGLDBEnums.EGLTablePermission permission : tablePermissions) {
            permissions = new StringBuilder(permissions).append(permissions.isEmpty() ? "" : ",")
                .append(permission).toString();
        }
        GLDBUtil.execSQL(new StringBuilder("grant ").append(permissions).append(" on ").append(_table).append(" to ").append(role)
            .toString());
    }

    private void outputResult(final String result) {
        // Output happens only when the buffer is non-null and already holds text; the same summary
        // then goes to standard out, the minor log and the buffer.
        if ((_resultSB != null) && (_resultSB.length() > 0)) {
            GLLog.toSystemOut(result, GLUtil.LineSeparator);
            GLLog.minor(result);
            _resultSB.append(result);
        }
    }

    @Override
    public String toString() {
        // Every SQL statement here gets its table name from _table.toString() through
        // StringBuilder.append, the same text returned here.
        return _table.toString();
    }
}
