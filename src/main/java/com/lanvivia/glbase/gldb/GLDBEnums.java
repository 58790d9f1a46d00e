/*
 * Groups the constant sets the database layer shares: XML attribute and element names for
 * connection configuration, schema files and SQL text, exception codes, and SQL building blocks.
 * The building-block enums (conjunctions, operators, join types, statement types) each hold the
 * literal SQL text they stand for, and the parameter-type enum pairs a Java class with a
 * java.sql.Types code. Three enums offer a static lookup that hands the string to
 * GLUtil.enumLookup together with their own Unknown entry. The outer class only serves as a
 * namespace and cannot be instantiated.
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

import java.sql.Types;

public final class GLDBEnums {

  public static enum EGLDBConfigAttribute implements IGLXMLAttributeEnum {
    Active,
    AlternateDSName,
    ConnectionTimeoutMillis,
    DBDir,
    Default,
    DerbySystemDir,
    InitialConnections,
    LoadAllTableMetaData,
    LockTimeoutMillis,
    MaxConnections,
    MaxUsesPerConnection,
    Name,
    Password,
    Port,
    ReconnectAttemptSeconds,
    ReconnectIntervalMillis,
    ServerAddress,
    Type,
    User,
    XMLDBSchemaFilename
  }

  public static enum EGLDBConfigElement implements IGLXMLElementEnum {
    ConnectionProperties;

    /**
     * The tag is the constant name unchanged, so the XML element is literally named
     * ConnectionProperties.
     */
    @Override
    public String getTag() {
      return this.name();
    }
  }

  /**
   * The conjunction used to combine conditions in a WHERE clause.
   */
  public static enum EGLDBConj {
    And("and"),
    Or("or"),
    /**
     * Unknown carries '???' as its SQL text and is the entry lookup passes to GLUtil.enumLookup as
     * the default.
     */
    Unknown("???");
    private String _sql;

    private EGLDBConj(final String sql) {
      _sql = sql;
    }

    /**
     * @return The 'and' or 'or' needed for the WHERE clause
     */
    public String getSQL() {
      return _sql;
    }

    public static EGLDBConj lookup(final String lookupString) {
      return GLUtil.enumLookup(EGLDBConj.class, lookupString, Unknown);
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
    WhereClauseIsRequired,
  }

  /**
   * The SQL operator used in a WHERE clause condition.
   * <p>
   * Each 'op' value has a flag indicating if the parameter should be surrounded by single quotes (if
   * it is a string) or not. For example 'In' will generally be used with a comma separated list which
   * should not contain single quotes.
   */
  public static enum EGLDBOp {
    /**
     * Each comparison comes in two forms with identical operator text, and only the quoting flag
     * differs: Equals and EqualsExp both give '=', but only Equals reports true from
     * getUseQuotedStrings.
     */
    Equals("=", true),
    EqualsExp("=", false),
    GreaterThan(">", true),
    GreaterThanExp(">", false),
    GreaterThanOrEqual(">=", true),
    GreaterThanOrEqualExp(">=", false),
    /**
     * Word operators are padded with a space on each side, unlike the symbol operators, so their
     * text can sit directly between a column name and its value.
     */
    In(" in ", false),
    IsNotNull(" is not null ", false),
    /**
     * IsNotNullOrBlank and IsNullOrBlank have the same SQL text and quoting flag as IsNotNull and
     * IsNull, so these constants alone do not tell the pairs apart.
     */
    IsNotNullOrBlank(" is not null ", false),
    IsNull(" is null ", false),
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

    private String _sql;
    private boolean _useQuotedStrings;

    private EGLDBOp(final String sql, final boolean useQuotedStrings) {
      _sql = sql;
      _useQuotedStrings = useQuotedStrings;
    }

    /**
     * @return The SQL operator
     */
    public String getSQL() {
      return _sql;
    }

    public boolean getUseQuotedStrings() {
      return _useQuotedStrings;
    }

    public static EGLDBOp lookup(final String lookupString) {
      return GLUtil.enumLookup(EGLDBOp.class, lookupString, Unknown);
    }
  }

  public static enum EGLJoinType {
    Inner("inner join"),
    Left("left join"),
    /**
     * Outer maps to a full outer join, not to a one-sided outer join.
     */
    Outer("full outer join"),
    Right("right join");

    private String _sql;

    private EGLJoinType(final String sql) {
      _sql = sql;
    }

    public String getSQL() {
      return _sql;
    }
  }

  public static enum EGLSPParDataType {
    /**
     * Money maps to Double and Types.DOUBLE, not to a decimal type.
     */
    Int(Integer.class, Types.INTEGER),
    Money(Double.class, Types.DOUBLE),
    String(java.lang.String.class, Types.VARCHAR);

    private Class<?> _javaClass;
    private int _sqlType;

    private EGLSPParDataType(final Class<?> javaClass, final int sqlType) {
      _javaClass = javaClass;
      _sqlType = sqlType;
    }

    /**
     * These accessors are package-private, so only code in the gldb package can read the class and
     * type code.
     */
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
    Out
  }

  static enum EGLSQLTextAttribute implements IGLXMLAttributeEnum {
    Text
  }

  static enum EGLSQLTextVarType {
    CurrentDate,
    CurrentDateTime,
    Unknown;
    /**
     * This lookup is package-private and, like the public ones, passes Unknown to
     * GLUtil.enumLookup.
     */
    static EGLSQLTextVarType lookup(final String lookupString) {
      return GLUtil.enumLookup(EGLSQLTextVarType.class, lookupString, Unknown);
    }
  }

  public static enum EGLSQLType {
    /**
     * Table and trigger text differ only for Insert ('insert into' versus 'insert'), while Select
     * and Unknown both return '???' as their trigger text.
     */
    Delete("delete", "delete"),
    Insert("insert into", "insert"),
    Select("select", "???"),
    Unknown("???", "???"),
    Update("update", "update");

    private String _tableSQL;
    private String _triggerSQL;

    private EGLSQLType(final String tableSQL, final String triggerSQL) {
      _tableSQL = tableSQL;
      _triggerSQL = triggerSQL;
    }

    /**
     * @return The name for the SQL type with respect to database tables.
     */
    public String getTableSQL() {
      return _tableSQL;
    }

    /**
     * @return The name for the SQL type with respect to database triggers.
     */
    public String getTriggerSQL() {
      return _triggerSQL;
    }
  }

  public static enum EGLSchemaAttribute implements IGLXMLAttributeEnum {
    CanBeNull,
    Columns,
    DataType,
    Label,
    Length,
    Name,
    Null,
    Precision,
    Primary,
    Scale,
    SQLType,
    Type,
    Unique
  }

  public static enum EGLTablePermission {
    All,
    Delete,
    Execute,
    Insert,
    References,
    Select,
    Update
  }

  private GLDBEnums() {
  }
}
