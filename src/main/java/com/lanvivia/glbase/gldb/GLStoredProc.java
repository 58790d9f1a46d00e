/*
 * Base class for a stored procedure call. Subclasses register parameters with addPar, and the
 * order of registration fixes each parameter's 1-based SQL index. prepareSQL builds and caches a
 * JDBC call escape with one "?" per registered parameter. exec and execQuery pass the procedure
 * and argument values to GLDataSource; only execQuery keeps the returned statement, which close
 * then closes.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSPParDataType;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSPParDirection;

import java.util.Collection;
import java.util.Map;

public abstract class GLStoredProc {
  private GLCallableStatement _callableStatement;
  private final String _name;
  private final Map<IGLStoredProcPar, GLStoredProcPar> _parMap;
  private String _prepareSQL;

  public GLStoredProc(final String name) {
    super();
    _name = name;
    // A linked map keeps insertion order, which getPars and prepareSQL's placeholders follow.
    _parMap = Maps.newLinkedHashMap();
  }

  protected void addPar(final IGLStoredProcPar storedProcPar, final EGLSPParDataType dataType,
                        final EGLSPParDirection direction) {
    // The SQL index is the current count plus one, so the first parameter gets 1 and the third
    // gets 3.
    final GLStoredProcPar par = new GLStoredProcPar(storedProcPar, _parMap.size() + 1, dataType, direction);
    _parMap.put(storedProcPar, par);
  }

  public void close() throws GLDBException {
    if (_callableStatement != null) {
      _callableStatement.close();
    }
  }

  protected void createStoredProc() throws GLDBException {

  }

  protected GLCallableStatement exec(final GLDataSource dataSource, final Object... pars) throws GLDBException {
    return GLDataSource.execStoredProc(dataSource, this, pars);
  }

  protected GLCallableStatement execQuery(final GLDataSource dataSource, final Object... pars) throws GLDBException {
    // Kept so that close can close the statement of the last query.
    _callableStatement = GLDataSource.execStoredProcQuery(dataSource, this, pars);
    return _callableStatement;
  }

  public String getName() {
    return _name;
  }

  GLStoredProcPar getPar(final IGLStoredProcPar par) {
    return _parMap.get(par);
  }

  Collection<GLStoredProcPar> getPars() {
    return _parMap.values();
  }

  /**
   * Prepare and return the sql used to make a stored proc call via a callable statement.
   */
  String prepareSQL() {
    // Built once, on first call; e.g. three parameters give "{call name(?,?,?)}". Parameters added
    // after that leave the cached text unchanged.
    if (_prepareSQL == null) {
      _prepareSQL = "{call " + _name + "(";
      for (int parIndex = 0; parIndex < _parMap.size(); ++parIndex) {
        _prepareSQL += (parIndex == 0 ? "" : ",") + "?";
      }
      _prepareSQL += ")}";
    }
    return _prepareSQL;
  }

  @Override
  public String toString() {
    // Shows the call text only after prepareSQL has built it.
    return _name + (_prepareSQL == null ? "" : " (" + _prepareSQL + ")");
  }

  private void validatePars(final Object... inPars) throws GLDBException {
  }

}
