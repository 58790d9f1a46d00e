package com.lanvivia.glbase.gldb;

/**
 * A NextValue stored proc provides the means to create unique monotonically increasing integers using unique keys.
 */
public class GLNextValueStoredProc extends GLStoredProc {
  private enum ENextValueSPPar implements IGLStoredProcPar {
    Increment, NextValue, NextValueKey
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Constructor
   */
  public GLNextValueStoredProc() {
    super("NextValueProc");
    // Parameters are added in the order their values are passed to execStoredProc: key, increment,
    // then the output value.
    addPar(ENextValueSPPar.NextValueKey, IGLDBEnums.EGLSPParDataType.String, IGLDBEnums.EGLSPParDirection.In);
    addPar(ENextValueSPPar.Increment, IGLDBEnums.EGLSPParDataType.Int, IGLDBEnums.EGLSPParDirection.In);
    addPar(ENextValueSPPar.NextValue, IGLDBEnums.EGLSPParDataType.Int, IGLDBEnums.EGLSPParDirection.Out);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Creates the stored procedure
   */
  @Override
  public void createStoredProc() throws GLDBException {
    createStoredProc(null);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Creates the stored procedure
   */
  public void createStoredProc(final GLDataSource dataSource) throws GLDBException {
    final StringBuffer sql = new StringBuffer(200);

    sql.append("create procedure NextValueProc\n");
    sql.append("  @nextValueKey varchar(100),\n");
    sql.append("  @increment int,\n");
    sql.append("  @nextValue int output\n");
    sql.append("as\n");
    sql.append("update NextValue\n");
    // Returns the value before the increment, and a null column counts as 0. When no row has the
    // key, nothing is updated and @nextValue keeps its input value.
    sql.append("   set @nextValue = isnull(NextValue, 0), NextValue = NextValue + @increment\n");
    sql.append(" where NextValueKey = @NextValueKey\n");
    sql.append("return @nextValue");
    GLDBUtil.execSQL(dataSource, sql);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Return the next sequential value for nextValueKey, incrementing it by increment
   *
   * @param nextValueKey The key for the next value being seeked
   * @param increment    The amount to add to the next value which is saved to the database
   * @return the next sequential value for nextValueKey, incrementing it by increment
   */
  public long nextValue(final String nextValueKey, final int increment) throws GLDBException {
    return nextValue(null, nextValueKey, increment);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Return the next sequential value for nextValueKey, incrementing it by increment
   *
   * @param nextValueKey The key for the next value being seeked
   * @param increment    The amount to add to the next value which is saved to the database
   * @return the next sequential value for nextValueKey, incrementing it by increment
   */
  public long nextValue(final GLDataSource dataSource, final String nextValueKey, final int increment)
    throws GLDBException {
    long result = -1;
    GLCallableStatement callableStatement = null;
    // At most two calls. If the first finds no row, it inserts one, and the second call reads it.
    for (int numberOfAttempts = 0; (numberOfAttempts < 2) && (result < 0); numberOfAttempts++) {
      callableStatement = GLDataSource.execStoredProc(dataSource, this, nextValueKey, increment, -2);
      if (callableStatement == null) {
        throw new GLDBException(IGLDBEnums.EGLDBException.StoredProcError, "Failed to create/execute:" + toString());
      }
      try {
        result = callableStatement.asLong(ENextValueSPPar.NextValue);
        // A negative value means no NextValue row exists for this key yet.
        if (result < 0) { // Add a new entry
          final StringBuilder sb = new StringBuilder(200);

          sb.append("insert into NextValue (");
          sb.append("  NextValueID, NextValueKey, NextValue");
          sb.append(") ");
          // Seeds the counter from the key's own table. For example, key "Order" with a highest
          // OrderID of 41 starts NextValue at 42.
          sb.append("select isnull(max(NextValueID), 0) + 1, " + quoteLiteral(nextValueKey) + ", ");
          sb.append("       isnull(max(" + quoteIdentifier(nextValueKey + "ID") + "), 0) + 1");
          sb.append("  from NextValue");
          sb.append("  full join " + quoteIdentifier(nextValueKey) + " on " + quoteIdentifier(nextValueKey + "ID") +
                    " = NextValueID");

          int insertResult = GLDBUtil.execSQL(dataSource, sb);
          // If the seeding insert adds no rows, the counter starts at 1.
          if (insertResult <= 0) { // Fall back to an entry that starts at 1
            sb.setLength(0);
            sb.append("insert into NextValue (");
            sb.append("  NextValueID, NextValueKey, NextValue");
            sb.append(") ");
            sb.append("select isnull(max(NextValueID), 0) + 1, " + quoteLiteral(nextValueKey) + ", 1");
            sb.append("  from NextValue");
            insertResult = GLDBUtil.execSQL(dataSource, sb);
          }
        }
      }
      finally {
        // Closed after every attempt, even when an insert throws.
        callableStatement.close();
      }
    }
    return (result);
  }

  //------------------------------------------------------------------------------------------------------------------
  private static String quoteLiteral(final String value) {
    // Doubles embedded single quotes, so it's becomes 'it''s'.
    return "'" + value.replace("'", "''") + "'";
  }

  //------------------------------------------------------------------------------------------------------------------
  private static String quoteIdentifier(final String name) {
    // Doubles closing brackets, so a]b becomes [a]]b].
    return "[" + name.replace("]", "]]") + "]";
  }
}
