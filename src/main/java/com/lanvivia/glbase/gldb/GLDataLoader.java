package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.gllib.GLCSV;
import com.lanvivia.glbase.gllib.GLCSVException;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLException;

import java.util.List;

/**
 * This class facilitates loading a set of databases with test data...
 * <p>
 * The data to be loaded is placed in an XML text file. The XML file has a topmost 'tag' of GLDataLoader. Each
 * table that is to be loaded has a child element whose 'tag' is the name of the table to be loaded. Within each
 * table element has an attribute that specifies the names of the columns to be loaded ('columns="col1,col2..."'),
 * and content consisting of one or more lines of comma-separated field-data.
 * <p>
 * Example:<code><br>
 * &lt;GLDataLoader&gt;<br>
 * &nbsp; &lt;my_table columns="col1,col2,col3"&gt;<br>
 * &nbsp; &nbsp; col1 data, col2 data,col3 data<br>
 * &nbsp; &nbsp; col1 data, col2 data,col3 data<br>
 * &nbsp; &lt;/my_table&gt;<br>
 * &nbsp; &lt;your_table columns="col1,col2"&gt;each row of column data goes here<br>
 * &nbsp; &nbsp; each row of column data goes here&lt;/your_table&gt;<br>
 * &nbsp; ...<br> &lt;/GLDataLoader&gt;<br>
 * </code>
 * <p>
 */
public class GLDataLoader {
  /**
   * Loads a set of tables (whose names are derived from the XML elements embedded under the topmost 'tag' of
   * 'GLDataLoader'). The data within the table is specified within line of the element content.
   *
   * @param topElement
   *          The topmost (e.g.) 'GLDataLoader' element of the XML data
   */
  private static void loadData(GLXMLElement topElement) {
    // Each child element is one table, loaded in the child map's iteration order. A failure in one
    // table does not stop the others.
    for (GLXMLElement tableElement : topElement.getChildElementMap().values()) {
      loadTableData(tableElement);
    }
  }

  /**
   * Builds and executes insert statements for the passed table from the passed records. The first record is assumed to
   * contain column names, and is followed by records that contain the data for those columns. Each value is
   * formatted according to the data type of its column.
   * <p>
   * Strings that are enclosed within quotation marks may be quoted as follows: "data with ""quotes"" in it"
   * In this case the string will contain the characters: data with "quotes" in it
   *
   * @param tableName
   * @param records
   * @throws GLDBException
   * @throws GLCSVException
   */
  public static void loadFromStrings(String tableName, String[] records) throws GLDBException, GLCSVException {
    // Always loads into the default data source. Column types come from that source's table
    // metadata.
    GLDataSource dataSource = GLDataSource.getDefaultDataSource();
    GLResultSetMetaData metaData = dataSource.getTableMetaData(tableName);
    StringBuilder insertSQL = new StringBuilder(200);
    String insertPrefix = null;
    List<EGLColumnDataType> dataTypeList = Lists.newArrayList();

    for (String record : records) {
      // A null prefix means the header record has not been read yet; the first record supplies the
      // column names.
      if (insertPrefix == null) {
        // The header text is used verbatim as the SQL column list. Only the lookups below trim the
        // names.
        insertPrefix = "insert into " + tableName + "(" + record + ") values (";
        for (String columnName : record.split(",")) {
          GLColumnMetaData columnMetaData = metaData.getColumnMetaData(columnName.trim());
          dataTypeList.add(columnMetaData.getColumnDataType());
        }
        continue;
      }
      // CSV extraction handles quoted fields with doubled quotes, unlike the plain comma split
      // used for XML input.
      List<String> valueList = GLCSV.extract(record);
      insertSQL.setLength(0);
      insertSQL.append(insertPrefix);
      for (int i = 0; i < dataTypeList.size(); i++) {
        EGLColumnDataType dataType = dataTypeList.get(i);
        // A record with fewer values than columns gets null for the missing ones. Values past the
        // header's column count are ignored.
        String value = valueList.size() <= i ? null : valueList.get(i);
        insertSQL.append(i == 0 ? "" : ",");
        dataType.formatForSQL(insertSQL, dataSource, value, true);
      }
      insertSQL.append(")");
      GLDBUtil.execSQL(insertSQL);
    }
  }

  /**
   * After performing validity checks, this method loads a set of tables (whose names are derived from the XML
   * elements embedded under the topmost 'tag' of '<code>GLDataLoader</code>'). The data within the table is
   * specified within the element-content within the XML.
   *
   * @param xmlStringOrFilename
   *          The name of the file containing the XML data to be loaded, or the XML data itself
   */
  public static void loadFromXML(String xmlStringOrFilename) {
    GLXML xml = loadXML(xmlStringOrFilename);
    // A null result means loading failed and was already logged, so nothing is inserted.
    if (xml != null) {
      loadData(xml.getTopElement());
    }
  }

  /**
   * Loads a single data-record into the current table
   *
   * @param record
   *          The record to load
   * @param columnNames
   *          A table of column names within the table
   * @param insertSQL
   * @return boolean Whether the record was loaded successfully
   * @exception GLDBException
   */
  private static boolean loadRecordData(String record, String[] columnNames, StringBuilder insertSQL)
      throws GLDBException {
    @SuppressWarnings("boxing")
    String[] columnValues = record.split(",", -1);
    @SuppressWarnings("boxing")
    boolean result = columnValues.length == columnNames.length;
    if (result) {
      for (int i = 0; i < columnValues.length; i++) {
        if (i > 0) {
          insertSQL.append(',');
        }
        GLDBUtil.formatForSQL(insertSQL, columnValues[i]);
      }
      insertSQL.append(")");
      GLDBUtil.execSQL(insertSQL);
    } else {
      GLLog.major("Data values should match with the specified columns");
    }
    return result;
  }

  /**
   * Loads a single table of data. The element content consists of one or more lines of data, each of which is
   * loaded into the specified table
   *
   * @param tableElement
   *          The XML element that corresponds to a single table to be loaded
   */
  private static void loadTableData(GLXMLElement tableElement) {
    final String tableName = tableElement.getTag();
    int recordNumber = 0;
    try {
      String columns = tableElement.attributeAsString(IGLDBEnums.EGLSchemaAttribute.Columns);
      // Column names are used only to count the expected values per record.
      final String[] columnNames = columns.split(",");
      GLLog.debug("Columns:" + columns);
      final String insertSQLStart = "insert into " + tableName + "(" + columns + ") values (";
      final StringBuilder insertSQL = new StringBuilder(insertSQLStart.length() * 3);
      // One record per line. A blank line becomes a single empty value, so it is reported as
      // invalid unless the table has exactly one column.
      String[] records = tableElement.getValue().toString().split("\n");
      for (final String record : records) {
        recordNumber++;
        // The buffer is reused: it is cleared and restarted with the insert prefix for every
        // record.
        insertSQL.setLength(0);
        insertSQL.append(insertSQLStart);
        if (!loadRecordData(record.trim(), columnNames, insertSQL)) {
          GLLog.major("Invalid data for " + tableName + " record " + recordNumber);
        }
      }
    } catch (Exception ex) {
      // Any exception abandons the rest of this table. recordNumber is the 1-based line that was
      // being loaded.
      GLLog.critical("Load failed for table:" + tableName + " record:" + recordNumber, ex);
    }
  }

  /**
   * Loads XML from either a file or from a string...
   *
   * @param xmlStringOrFilename
   *          The name of the file containing the XML data, or the XML data itself
   * @return GLXML The loaded XML document or null if the data couldn't be loaded
   */
  private static GLXML loadXML(String xmlStringOrFilename) {
    GLXML result = null;
    try {
      result = new GLXML(xmlStringOrFilename);
    }
    catch (GLXMLException xmle) {
      String xmlText;
      // The argument may be a whole XML document, so only its first 30 characters are logged.
      if (xmlStringOrFilename.length() > 30) {
        xmlText = xmlStringOrFilename.substring(0, 30);
      } else {
        xmlText = xmlStringOrFilename;
      }
      GLLog.major("XML data load failed for " + xmlText, xmle);
    }
    return result;
  }

  /**
   * Only static methods; not meant to be instantiated.
   */
  private GLDataLoader() {
  }
}
