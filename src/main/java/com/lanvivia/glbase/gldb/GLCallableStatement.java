/*
 * Wraps a JDBC CallableStatement for one stored procedure on one connection. The constructor
 * prepares the call through the connection and registers each non-In parameter as an output
 * parameter. execute or executeQuery then binds the given values by position and runs the call.
 * Afterwards the as* methods read output parameters, and getResultSet returns the rows from
 * executeQuery. If the driver reports the procedure could not be found, the procedure is created
 * and the call is retried once. close releases the result set and the connection; the JDBC
 * statement itself is closed by closeJDBCCallableStatement.
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSPParDirection;
import com.lanvivia.glbase.gllib.GLUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GLCallableStatement {

   private CallableStatement _callableStatement;
   private final GLConnection _connection;
   private ResultSet _resultSet;
   private final GLStoredProc _storedProc;

   public GLCallableStatement(final GLStoredProc storedProc, final GLConnection connection) throws GLDBException {
      _storedProc = storedProc;
      _connection = connection;
      prepare();
   }

   /**
    * Reads an output parameter by the SQL index that the stored procedure definition gives for
    * par, so it is meaningful only after execute or executeQuery.
    */
   public double asDouble(final IGLStoredProcPar par) throws GLDBException {
      try {
         final double result = _callableStatement.getDouble(_storedProc.getPar(par)
                                                                       .getSQLIndex());
         return result;
      } catch (final SQLException sqle) {
         throw new GLDBException(EGLDBException.StoredProcParameterError,
                                 new StringBuilder("Error retrieving value for:").append(par.toString())
                                                                                 .toString(),
                                 sqle);
      }
   }

   public long asLong(final IGLStoredProcPar par) throws GLDBException {
      try {
         final long result = _callableStatement.getLong(_storedProc.getPar(par)
                                                                   .getSQLIndex());
         return result;
      } catch (final SQLException sqle) {
         throw new GLDBException(EGLDBException.StoredProcParameterError,
                                 new StringBuilder("Error retrieving value for:").append(par.toString())
                                                                                 .toString(),
                                 sqle);
      }
   }

   public String asString(final IGLStoredProcPar par) throws GLDBException {
      try {
         final String result = _callableStatement.getString(_storedProc.getPar(par)
                                                                       .getSQLIndex());
         return result;
      } catch (final SQLException sqle) {
         throw new GLDBException(EGLDBException.StoredProcParameterError,
                                 new StringBuilder("Error retrieving value for:").append(par.toString())
                                                                                 .toString(),
                                 sqle);
      }
   }

   /**
    * Some drivers lack ResultSet.isClosed; an AbstractMethodError is then treated as still open,
    * and close is called anyway. The connection is closed even when no result set exists.
    */
   public void close() throws GLDBException {
      try {
         if (_resultSet != null) {
            boolean isClosed;
            try {
               isClosed = _resultSet.isClosed();
            } catch (final AbstractMethodError ame) {
               isClosed = false;
            }
            if (!isClosed) {
               _resultSet.close();
            }
         }
      } catch (final SQLException sqle) {
         throw new GLDBException(EGLDBException.StoredProcError, "Error closing callable statement result set", sqle);
      }
      if (_connection != null) {
         _connection.close();
      }
   }

   /**
    * close() leaves the JDBC statement open; this method closes it, and reports a failure as
    * StatementCloseError.
    */
   void closeJDBCCallableStatement() throws GLDBException {
      try {
         _callableStatement.close();
      } catch (final SQLException sqle) {
         throw new GLDBException(EGLDBException.StatementCloseError, sqle);
      }
   }

   void execute(final Object... pars) throws GLDBException {
      // On the first pass tryAgain is false, so an error whose message contains "could not find"
      // (in any case) creates the procedure and runs a second pass. On that pass tryAgain is true,
      // so any SQLException is thrown; any other error is thrown at once.
      boolean tryAgain = false;
      do {
         try {
            // Parameters are bound again on each attempt.
            setCallableStatementPars(pars);
            _callableStatement.execute();
            tryAgain = false;
         } catch (final SQLException sqle) {
            if (tryAgain || !sqle.getMessage()
                                 .toLowerCase()
                                 .contains("could not find")) {
               throw new GLDBException(EGLDBException.StoredProcError, _storedProc.toString(), sqle);
            }
            _storedProc.createStoredProc();
            tryAgain = true;
         }
      } while (tryAgain);
   }

   /**
    * Same retry rule as execute, but the rows are kept in _resultSet for getResultSet.
    */
   void executeQuery(final Object... pars) throws GLDBException {
      boolean tryAgain = false;
      do {
         try {
            setCallableStatementPars(pars);
            _resultSet = _callableStatement.executeQuery();
            tryAgain = false;
         } catch (final SQLException sqle) {
            if (tryAgain || !sqle.getMessage()
                                 .toLowerCase()
                                 .contains("could not find")) {
               throw new GLDBException(EGLDBException.StoredProcError, _storedProc.toString(), sqle);
            }
            _storedProc.createStoredProc();
            tryAgain = true;
         }
      } while (tryAgain);
   }

   public ResultSet getResultSet() {
      return _resultSet;
   }

   GLStoredProc getStoredProc() {
      return _storedProc;
   }

   private void prepare() throws GLDBException {
      try {
         _callableStatement = _connection.prepareCall(this);
         for (final GLStoredProcPar par : _storedProc.getPars()) {
            // Every parameter that is not In, such as an output one, is registered with its data
            // type's SQL type before any execution.
            if (par.getDirection() != EGLSPParDirection.In) {
               _callableStatement.registerOutParameter(par.getSQLIndex(), par.getDataType()
                                                                             .getSQLType());
            }
         }
      } catch (final SQLException sqle) {
         throw new GLDBException(EGLDBException.ErrorPreparingStoredProc,
                                 new StringBuilder("Stored proc:").append(_storedProc.toString())
                                                                  .toString(),
                                 sqle);
      }
   }

   /**
    * Values are matched to the procedure's parameters by position: pars[i] is bound to JDBC index
    * i + 1, not to the parameter's own SQL index. A null or empty pars binds nothing.
    */
   private void setCallableStatementPars(final Object... pars) throws GLDBException {
      try {
         if ((pars != null) && (pars.length > 0)) {
            int parsIndex = 0;
            String parAsString;
            for (final GLStoredProcPar par : _storedProc.getPars()) {
               // A null value becomes "" before conversion. For example, 42 for an Int parameter
               // becomes "42" and is bound with setInt.
               parAsString = pars[parsIndex] == null ? "" : pars[parsIndex].toString();
               switch (par.getDataType()) {
                  case Int:
                     _callableStatement.setInt(parsIndex + 1, GLUtil.stringToInt(parAsString));
                     break;
                  case Money:
                     _callableStatement.setDouble(parsIndex + 1, GLUtil.stringToDouble(parAsString));
                     break;
                  case String:
                     _callableStatement.setString(parsIndex + 1, parAsString);
                     break;
                  // Only Int, Money (bound as a double) and String are bound here; any other type
                  // throws UnhandledStoredProcParType.
                  default:
                     throw new GLDBException(EGLDBException.UnhandledStoredProcParType,
                                             new StringBuilder("Stored proc:").append(_storedProc.toString())
                                                                              .append(" parameter type:")
                                                                              .append(par.getDataType()
                                                                                         .name())
                                                                              .toString());
               }
               ++parsIndex;
            }
         }
      } catch (final SQLException sqle) {
         throw new GLDBException(EGLDBException.ErrorSettingStoredProcPars, this.toString(), sqle);
      }
   }

   @Override
   public String toString() {
      // Returns the procedure name, which is also what error messages such as
      // ErrorSettingStoredProcPars report.
      return _storedProc.getName();
   }

}
