package com.lanvivia.glbase.gllib;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A map of values sorted by name. Values are stored as objects and read back
 * converted to the type wanted (asString, asInt, ...). A key may be given as a
 * String or as any object whose toString() is the name, such as a column or an
 * attribute enumeration.
 */
public class GLValueMap {
    /**
     * With the case-insensitive order, "Name" and "name" are one entry; a later put replaces the
     * value but keeps the spelling of the key first stored.
     */
    private final TreeMap<String, Object> _valueMap;

    /**
     * Construct the value map.
     * 
     * @param caseInsensitive
     *            True if the names are to be compared without regard to case
     *            (as XML attribute names are), false for an exact comparison
     */
    public GLValueMap(final boolean caseInsensitive) {
        _valueMap = caseInsensitive ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new TreeMap<>();
    }

    /**
     * Return the value as a boolean.
     * 
     * @param key
     *            The name of the value
     * @return The value converted as GLUtil.stringToBoolean does, or false if
     *         there is no value.
     */
    public boolean asBoolean(final Object key) {
        // The key is looked up by its toString(), so an enum constant finds the entry stored under
        // that text, and a null key throws NullPointerException.
        final Object value = _valueMap.get(key.toString());
        // Only a stored Boolean is returned as is. Any other value goes through its string form,
        // so a stored Integer 1 is read as stringToBoolean("1", false).
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        return value == null ? false : GLUtil.stringToBoolean(value.toString(), false);
    }

    /**
     * Return the value as a BigDecimal.
     * 
     * @param key
     *            The name of the value
     * @return The value converted, or zero if there is no value.
     */
    public BigDecimal asDec(final Object key) {
        final Object value = _valueMap.get(key.toString());
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        return value == null ? BigDecimal.ZERO : GLUtil.stringToDec(value.toString(), BigDecimal.ZERO);
    }

    /**
     * Return the value as an int.
     * 
     * @param key
     *            The name of the value
     * @return The value converted, or zero if there is no value.
     */
    public int asInt(final Object key) {
        final Object value = _valueMap.get(key.toString());
        // intValue() truncates and wraps: a stored BigDecimal 2.9 gives 2, and a Long 4294967297
        // gives 1.
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }
        return value == null ? 0 : GLUtil.stringToInt(value.toString(), 0);
    }

    /**
     * Return the value as a String.
     * 
     * @param key
     *            The name of the value
     * @return The value's string form, or "" if there is no value.
     */
    public String asString(final Object key) {
        final Object value = _valueMap.get(key.toString());
        return value == null ? "" : value.toString();
    }

    /**
     * @param key
     *            The name of the value
     * @return True if the map holds a value with the name.
     */
    public boolean containsKey(final Object key) {
        return _valueMap.containsKey(key.toString());
    }

    /**
     * @return The first name in the map's order.
     * @throws java.util.NoSuchElementException
     *             If the map is empty
     */
    public String firstKey() {
        return _valueMap.firstKey();
    }

    /**
     * @return True if the map holds no values.
     */
    public boolean isEmpty() {
        return _valueMap.isEmpty();
    }

    /**
     * @return The names in the map's order.
     */
    public Set<String> keySet() {
        // The set is a view of the map, so removing a name from it removes the value too.
        return _valueMap.keySet();
    }

    /**
     * Store a value under a name, replacing any value the name had.
     * 
     * @param key
     *            The name of the value
     * @param value
     *            The value
     * @return The value the name had before, or null.
     */
    public Object put(final String key, final Object value) {
        return _valueMap.put(key, value);
    }

    /**
     * Store every entry of the map given.
     * 
     * @param sourceMap
     *            The names and values to store
     */
    public void putAll(final Map<String, ? extends Object> sourceMap) {
        // In a case-insensitive map, source names that differ only in case fall into one entry,
        // and the last one stored wins.
        _valueMap.putAll(sourceMap);
    }

    /**
     * Remove a value.
     * 
     * @param key
     *            The name of the value
     * @return The value removed, or null.
     */
    public Object remove(final Object key) {
        return _valueMap.remove(key.toString());
    }

    /**
     * @return The number of values in the map.
     */
    public int size() {
        return _valueMap.size();
    }

    @Override
    public String toString() {
        return _valueMap.toString();
    }

    /**
     * @return The values in the order of their names.
     */
    public Collection<Object> values() {
        return _valueMap.values();
    }
}
