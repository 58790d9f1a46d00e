package com.lanvivia.glbase.gldb;

/** <p>This interface is used by classes that represent a query (return) row, and provides two methods - one to get
 * the names of the columns in the row, and one to return a column value (in string form) for a specified column name.</p>
 */
public interface IGLRow {
    /**
     * Returns the value of the named column as a string.
     */
    String asString(final String columnName) throws GLDBException;

    Iterable<String> getColumnNameIterable() throws GLDBException;
}
