/*
 * Holds one stored procedure parameter as registered by GLStoredProc.addPar: its key, its 1-based
 * position among the call's placeholders, its data type and its direction. GLStoredProc keys these
 * records by parameter in insertion order.
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSPParDataType;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSPParDirection;

class GLStoredProcPar {
  private final EGLSPParDataType _dataType;
  private final EGLSPParDirection _direction;
  private int _index;
  /**
   * Position of this parameter's "?" placeholder, starting at 1.
   */
  private final int _sqlIndex;
  private final IGLStoredProcPar _storedProcPar;

  public EGLSPParDataType getDataType() {
    return _dataType;
  }

  public EGLSPParDirection getDirection() {
    return _direction;
  }

  public int getIndex() {
    return _index;
  }

  public int getSQLIndex() {
    return _sqlIndex;
  }

  GLStoredProcPar(final IGLStoredProcPar storedProcPar, final int sqlIndex, final EGLSPParDataType dataType,
                  final EGLSPParDirection direction) {
    super();
    _storedProcPar = storedProcPar;
    _sqlIndex = sqlIndex;
    _dataType = dataType;
    _direction = direction;
  }

  @Override
  public String toString() {
    // E.g. key "id" at index 1 prints "id (SQL Index=1 Data type=... Direction=...)" using the
    // enum constant names.
    return _storedProcPar.toString() + " (SQL Index=" + _sqlIndex + " Data type=" +
           _dataType.name() + " Direction=" + _direction.name() + ")";
  }
}
