package com.lanvivia.glbase.gldb;

/**
 * <p>This interface is implemented by classes that represent database tables. The interface is used by the
 * {@link GLTable} class to provide information about the table.</p>
 *
 * @see GLTable
 */
@SuppressWarnings("nls")
public interface IGLTable {
    /**
     * This method is used to get the abbreviation to use for the table when constructing SQL statements.
     *
     * @return This method returns the abbreviation for the table to use in SQL statements.
     */
    String getAbbrev();

    /**
     * <p>This method is used to get the enumeration class associated with the table.</p>
     *
     * @return This method returns the enumeration class associated with the table.
     */
    Class<? extends Enum<?>> getColumnEnumClass();

    /**
     * <p>This method is used to get the name of the datasource associated with the table.</p>
     *
     * @return This method returns the datasource name for the table.
     */
    String getDataSourceName();
}
