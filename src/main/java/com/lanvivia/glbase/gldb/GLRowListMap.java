package com.lanvivia.glbase.gldb;

import java.util.TreeMap;

/**
 * Contains a map of GLRowList objects, each of which can be loaded from a table or a query
 * 
 */
public class GLRowListMap extends TreeMap<String, GLRowList> {
    private static final long serialVersionUID = 5355705000279886953L;

    /**
     * Looks for a GLRowList object with the name of the table we're looking for
     * 
     * @param table
     *            the table whose row list we're looking for
     * @return the row list or null if we can't find one associated with the table.
     */
    public GLRowList findRowListUsingTable(final IGLTable table) {
        // A table's row list is stored under table.toString(), the same key that loadTable uses.
        return findRowListUsingRowListName(table.toString());

    }

    /**
     * Looks for a GLRowList object with the name
     * 
     * @param rowListName
     *            the name of the row list that we're looking for
     * @return the row list or null if we can't find one with the name
     */
    public GLRowList findRowListUsingRowListName(final String rowListName) {
        // Names are matched exactly, including case, because this map uses natural String order.
        return get(rowListName);
    }

    /**
     * Loads a row list with the results of a query
     * 
     * @param name
     *            the name of the row list
     * @param query
     *            the query to load the row list data from
     * @throws GLDBException
     *             if one occurs
     */
    public void loadQuery(final String name, final GLSQL query)
            throws GLDBException {
        final GLRowList rowList = new GLRowList(name, query);
        // An existing row list with the same name is replaced.
        put(name, rowList);
    }

    /**
     * Loads a row list with all the rows from a given table
     * 
     * @param table
     *            the name of the table whose data is to be loaded into the row list
     * @throws GLDBException
     *             if one occurs
     */
    public void loadTable(final IGLTable table)
            throws GLDBException {
        loadQuery(table.toString(), GLSQL.select().from(table));
    }
}
