package com.lanvivia.glbase.gldb;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages a temporary list of data from a table or query. Useful when no more than a few rows are
 * involved (i.e. the data is reference or lookup data)
 * 
 */
public class GLRowList extends ArrayList<GLColumnValueMap> {
    private static final long serialVersionUID = 5355705000279886953L;

    private final String _name;

    /**
     * The constructor that creates an empty row list
     * 
     * @param name
     *            the name of the row list
     * @throws GLDBException
     *             if one occurs
     */
    public GLRowList(final String name)
            throws GLDBException {
        this(name, null);
    }

    /**
     * Constructs a row list from an entire table
     * 
     * @param table
     *            the table to load the row list with
     * @throws GLDBException
     *             if one occurs
     */
    public GLRowList(final IGLTable table)
            throws GLDBException {
        this(table.toString(), GLSQL.select().from(table));
    }

    /**
     * Constructs a row list from a query
     * 
     * @param name
     *            the name of the row list
     * @param query
     *            the query to load from (optional - will create an empty row list if no query is
     *            given)
     * @throws GLDBException
     *             if one occurs
     */
    public GLRowList(final String name, final GLSQL query)
            throws GLDBException {
        // The list starts with room for 10 rows, since it is meant for small lookup data.
        super(10);
        // A null or blank name is stored as "", so getName never returns null.
        _name = StringUtils.isBlank(name) ? "" : name;
        if (query != null) {
            // A null query leaves the list empty rather than failing.
            load(query);
        }
    }

    /**
     * Returns the string representation of a column from one of the rows
     * 
     * @param index
     *            the row index
     * @param column
     *            the column who's string value is to be returned
     * @return a string representation of the column data
     */
    public String asString(final int index,
                           final IGLColumn column) {
        return columnValueMap(index).asString(column);
    }

    /**
     * Returns the column value map for a particular row index
     * 
     * @param index
     *            the index of the row who's column value map is to be returned
     * @return the column value map object
     */
    public GLColumnValueMap columnValueMap(final int index) {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException from ArrayList.
        return get(index);
    }

    /**
     * Returns a TreeMap of the column value maps with the string value of the lookup column used as
     * the key of the map
     * 
     * @param column
     *            the column who's string representation is to be used at the key to the map
     * @return a map (TreeMap) of the column value maps in the row list
     */
    public TreeMap<String, GLColumnValueMap> createTreeMap(final IGLColumn column) {
        final TreeMap<String, GLColumnValueMap> result = Maps.newTreeMap();
        for (final GLColumnValueMap columnValueMap : this) {
            // If several rows share the same key value, the later row replaces the earlier one, so
            // the map can hold fewer entries than the list. Keys sort as case-sensitive strings.
            result.put(columnValueMap.asString(column), columnValueMap);
        }
        return result;
    }

    /**
     * Gets the name of the row list
     * 
     * @return the name of the row list
     */
    public String getName() {
        return _name;
    }

    /**
     * Loads the row list with the results of a query
     * 
     * @param query
     *            the query to load into the row list
     * @throws GLDBException
     *             if one occurs
     */
    private void load(final GLSQL query)
            throws GLDBException {
        // Any existing rows are discarded, so a load replaces the contents instead of adding to
        // them.
        clear();
        query.open();
        try {
            while (query.next()) {
                add(new GLColumnValueMap(query.getTable(), query));
            }
        } finally {
            // The query is closed even when reading a row fails.
            query.close();
        }
    }
}
