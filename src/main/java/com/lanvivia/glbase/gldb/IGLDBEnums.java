package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

import java.sql.Types;

/** <p>This interface holds <u>public</u> enumerations used by the code in the package it belongs to.</p>
 */
@SuppressWarnings("nls")
public interface IGLDBEnums {
    /** <p>This enumeration defines the attributes used to specify configuration information for a database connection.
     * </p>
     * @see com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBConfigElement
     * @see com.lanvivia.glbase.gldb.GLDataSource
     * @see com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBType
     */
    public static enum EGLDBConfigAttribute implements IGLXMLAttributeEnum {
        /** <p>This attribute is used to indicate how the database connection is considered (active or not).</p> */
        Active,
        /** <p>This attribute is used to provide a datasource name to be used in case of connection failure.</p> */
        AlternateDSName,
        /** <p>This attribute is used to indicate the number of milliseconds that a user can wait for a connection to
         * the database before timing out.</p>
         */
        ConnectionTimeoutMillis,
        /** <p>This attribute is used to indicate whether the datasource is to be used as the default datasource.</p> */
        Default,
        /** <p>This attribute is used to provide the name of the system directory to use for the Derby embedded db.</p>
         */
        DerbySystemDir,
        /** <p>This attribute is used to indicate how many database connections are to be created by default.</p> */
        InitialConnections,
        /** <p>This attribute is used to indicate whether the metadata for all of the database tables should be loaded
         * from the database during startup.</p>
         */
        LoadAllTableMetaData,
        /** <p>This attribute is used to indicate the lock timeout in milliseconds.</p> */
        LockTimeoutMillis,
        /** <p>This attribute is used to indicate how many database connections can be active at one time.</p> */
        MaxConnections,
        /** <p>This attribute is used to indicate how many times a connection can be used/re-used before it is to be
         * closed and a new connection is to be made.</p>
         */
        MaxUsesPerConnection,
        /** <p>This attribute is used to specify a name for the database connection.</p> */
        Name,
        /** <p>This attribute is used to provide the password for the user used to connect to the datasource.</p> */
        Password,
        /** <p>This attribute is used to indicate the port over which connections can be made.</p> */
        Port,
        /** <p>This attribute is used to indicate the maximum number of seconds to spend trying to re-connect before
         * aborting the re-connection process.</p>
         */
        ReconnectAttemptSeconds,
        /** <p>This attribute is used to indicate the number of milliseconds to wait between attempts to re-connect
         * after a connection timeout.</p>
         */
        ReconnectIntervalMillis,
        /** <p>This attribute is used to provide the host or IP address where the database is located.</p> */
        ServerAddress,
        /** <p>This attribute is used to indicate the type of database to be accessed (one of the
         * {@link EGLDBType} items.</p>
         */
        Type,
        /** <p>This attribute is used to provide the user name to be used for the database connection (if needed).</p> */
        User,
        /** <p>This attribute is used to indicate the name of the XML file where the database schema definition is
         * located.</p>
         */
        XMLDBSchemaFilename };

    /** <p>This enumeration defines the elements used to specify configuration information for a database connection.
     * </p>
     */
    public static enum EGLDBConfigElement implements IGLXMLElementEnum {
        /** <p>This element is used to hold generic connection parameters (as opposed to parameters in the form of
         * attributes).</p>
         * @see com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBConfigAttribute
         */
        ConnectionProperties;

        /**
         * The XML tag is exactly the constant name, e.g. "ConnectionProperties".
         */
        @Override
        public String getTag() {
            return name();
        }
    }

    /** <p>This enumeration defines the conjunctions that can appear in an SQL {@code where} clause.</p>
     */
    public static enum EGLDBConj {
        /** <p>This value is used to {@code and} one or more where-clauses together.</p>
         */
        And("and"),
        /** <p>This value is used to {@code or} one or more where-clauses together.</p> */
        Or("or"),
        /** <p>This value is used to indicate that it is not known what conjunction is correct to {@code and} or
         * {@code or} the where-clauses together. It is returned when an unrecognized conjunction is looked up.</p>
         */
        Unknown("???");

        private final String _sql;

        private EGLDBConj(final String s) {
            _sql = s;
        }

        /** <p>This method is used to get the SQL for the enumeration item.</p>
         * @return This method returns the SQL for the enumeration value (i.e. {@code and} or {@code or})</p>
         */
        public String getSQL() {
            return _sql;
        }

        /** <p>This static method is used to get the {@link EGLDBConj} value associated with the input lookup string.
         * </p>
         * @param lookupString This parameter identifies the enumeration value to return (i.e. {@code and} or {@code or}
         * </p>
         * @return This method returns whichever {@link EGLDBConj} item corresponds to the input lookup string. If no
         *  such value exists, {@link #Unknown} is returned.</p>
         */
        public static EGLDBConj lookup(final String lookupString) {
            // Unmatched strings map to Unknown, whose SQL "???" is invalid in a query rather than
            // silently becoming and/or.
            return GLUtil.enumLookup(EGLDBConj.class, lookupString, EGLDBConj.Unknown);
        }
    }

    public static enum EGLDBException {
        ClassCreatorError,
        ClassCreatorIsNull,
        ColumnValuesAreRequired,
        ConnectionCloseError,
        CreateConnectionError,
        EOF,
        ErrorGettingConnectionObject,
        ErrorInDataConversion,
        ErrorPreparingStoredProc,
        ErrorSettingStoredProcPars,
        ExecSQLError,
        IncorrectNumberOfParameters,
        InvalidCallingClass,
        InvalidConnection,
        InvalidResultParIndex,
        InvalidResultSetState,
        InvalidSQL,
        InvalidSQLRequest,
        MissingDataSourceDefinitions,
        MissingSelectParameter,
        MissingTableName,
        ParameterIsNull,
        PreparedStatementError,
        QueryIsAlreadyOpen,
        QueryIsNotOpen,
        ReconnectInterrupted,
        SQL,
        SQLInvalidState,
        StatementCloseError,
        StatementExecutionError,
        StoredProcError,
        StoredProcParameterError,
        UndefinedResultParameter,
        UnhandledDatabaseType,
        UnhandledStoredProcParType,
        UnimplementedOperation,
        UninitializedDatabaseConnection,
        UnknownTable,
        UseSQLPool,
        WhereClauseIsRequired;
    }

    /** <p>This enumeration defines the comparison operators that can appear in an SQL {@code where} clause.</p>
     */
    public static enum EGLDBOp {
        /**
         * The second argument marks whether string operands are quoted. The "Exp" variants compare
         * against an expression, so they leave it unquoted.
         */
        Equals("=", true),
        EqualsExp("=", false),
        GreaterThan(">", true),
        GreaterThanExp(">", false),
        GreaterThanOrEqual(">=", true),
        GreaterThanOrEqualExp(">=", false),
        /**
         * Spaces pad the word operators so they can be concatenated directly between operands.
         */
        In(" in ", false),
        IsNotNull(" is not null ", false),
        /**
         * Shares its SQL with IsNotNull, so any blank check must come from code that tests the
         * constant itself, not from getSQL.
         */
        IsNotNullOrBlank(" is not null ", false),
        IsNull(" is null ", false),
        /**
         * Shares its SQL with IsNull, so callers must tell the two apart by the constant, not by
         * its SQL text.
         */
        IsNullOrBlank(" is null ", false),
        LessThan("<", true),
        LessThanExp("<", false),
        LessThanOrEqual("<=", true),
        LessThanOrEqualExp("<=", false),
        Like(" like ", true),
        NotEqual("<>", true),
        NotEqualExp("<>", false),
        NotLike(" not like ", true),
        Unknown("???", true);

        private final String  _sql;
        private final boolean _useQuotedStrings;

        private EGLDBOp(final String s, final boolean useQuotedStrings) {
            _sql = s;
            _useQuotedStrings = useQuotedStrings;
        }

        /**
         * <p>This method is used to get the SQL for the enumeration item.</p>
         *
         * @return This method returns the SQL for the enumeration value (i.e. "=" or "&lt;".</p>
         */
        public String getSQL() {
            return _sql;
        }

        /**
         * @return This method returns {@code true} if string values need to be quoted.
         */
        public boolean getUseQuotedStrings() {
            return _useQuotedStrings;
        }

        /**
         * <p>This static method is used to get the {@link EGLDBOp} value associated with the input lookup string.</p>
         *
         * @param lookupString This parameter identifies the enumeration value to return (i.e. ">=").
         *                     </p>
         * @return This method returns whichever {@link EGLDBOp} item corresponds to the input lookup string. If no such
         * value exists, a "???" value is returned.</p>
         */
        public static EGLDBOp lookup(final String lookupString) {
            return GLUtil.enumLookup(EGLDBOp.class, lookupString, Unknown);
        }
    }

    /** <p>This enumeration defines the database types supported by this module.</p>
     * @see com.lanvivia.glbase.gldb.GLDataSource
     */
    public static enum EGLDBType {
        /** <p>This value indicates the use of a Derby embedded database.</p> */
        Derby,
        /** <p>This value indicates the use of a Google App Engine database.</p> */
        GAE,
        /** <p>This value indicates the use of an MS SQL (sometimes just SQL) database.</p> */
        MSSQL,
        /** <p>This value indicates the use of a MySQL database.</p> */
        MySQL,
        /** <p>This value indicates the use of an Oracle database.</p> */
        Oracle,
        /** <p>This value indicates the use of (an in memory) XML database.</p> */
        XML;

        /** <p>This static method is used to get the {@link EGLDBType} value associated with the input lookup string.
         * </p>
         * @param lookupString This parameter identifies the enumeration value to return (i.e. MySQL, Oracle, etc.)
         * </p>
         * @return This method returns whichever {@link EGLDBType} item corresponds to the input lookup string. If no
         * such value exists, {@link #MSSQL} is returned.</p>
         */
        public static EGLDBType lookup(final String lookupString) {
            // Unrecognised names fall back to MSSQL rather than failing, so a misspelled type
            // silently selects MSSQL.
            return GLUtil.enumLookup(EGLDBType.class, lookupString, MSSQL);
        }
    }

    public static enum EGLJoinType {
        Inner("inner join"),
        Left("left join"),
        Outer("full outer join"),
        Right("right join");

        private final String _sql;

        private EGLJoinType(final String s) {
            _sql = s;
        }

        public String getSQL() {
            return _sql;
        }
    }

    /** <p>This enumeration defines the attributes for the elements used to define database schema information.</p>
     */
    public static enum EGLSchemaAttribute implements IGLXMLAttributeEnum {
        /** <p>This attribute specifies whether the table metadata being used indicates whether this column can be null
         * ({@code true}) or not ({@code false}).</p>
         */
        CanBeNull,
        /** <p>This attribute contains a comma-separated list of columns that are part of an index.</p>
         */
        Columns,
        /** <p>This attribute provides the data type (ex. varchar, int, etc.) for the column.</p> */
        DataType,
        Label,
        /** <p>This attribute provides the length of the column in bytes (for columns of type character and numeric).
         * </p>
         */
        Length,
        /** <p>This attribute is used to provide the name of the element that it applies to. This is usually the
         * name of the column/field.</p>
         */
        Name,
        /** <p>This attribute is used to indicate whether the field is allowed to contain a null value or not.</p> */
        Null,
        /** <p>This attribute is used to indicate the precision for the field.</p> */
        Precision,
        /** <p>This attribute is used to indicate whether the column is part of the table's primary key or not.</p> */
        Primary,
        /** <p>This attribute is used to indicate the scale (number of digits after the decimal point) for the field.
         * </p>
         */
        Scale,
        /** <p>This attribute is used to indicate the SQL type of the field.</p> */
        SQLType,
        Type,
        /** <p>This attribute is used to indicate that the contents of a column/field must be unique or not.</p> */
        Unique;
    }

    public static enum EGLSPParDataType {
        /**
         * Pairs the Java class used for a parameter value with the java.sql.Types code used to
         * register it. Money maps to DOUBLE.
         */
        Int(Integer.class, Types.INTEGER),
        Money(Double.class, Types.DOUBLE),
        String(String.class, Types.VARCHAR);

        private final Class<?> _javaClass;
        private final int      _sqlType;

        private EGLSPParDataType(final Class<?> javaClass, final int sqlType) {
            _javaClass = javaClass;
            _sqlType = sqlType;
        }

        Class<?> getJavaClass() {
            return _javaClass;
        }

        int getSQLType() {
            return _sqlType;
        }
    }

    public static enum EGLSPParDirection {
        In,
        InOut,
        Out;
    }

    public static enum EGLSQLTextAttribute implements IGLXMLAttributeEnum {
        Text;
    }

    public static enum EGLSQLTextVarType {
        CurrentDate,
        CurrentDateTime,
        Unknown;

        static EGLSQLTextVarType lookup(final String lookupString) {
            return GLUtil.enumLookup(EGLSQLTextVarType.class, lookupString, Unknown);
        }
    }

    public static enum EGLSQLType {
        Delete("delete", "delete"),
        Insert("insert into", "insert"),
        /**
         * Select has no trigger form, so its trigger SQL is the "???" placeholder.
         */
        Select("select", "???"),
        Unknown("???", "???"),
        Update("update", "update");

        private final String _tableSQL;
        private final String _triggerSQL;

        private EGLSQLType(final String tableSQL, final String triggerSQL) {
            _tableSQL = tableSQL;
            _triggerSQL = triggerSQL;
        }

        public String getTableSQL() {
            return _tableSQL;
        }

        public String getTriggerSQL() {
            return _triggerSQL;
        }
    }

    public static enum EGLTablePermission {
        All,
        Delete,
        Execute,
        Insert,
        References,
        Select,
        Update;
    }
}
