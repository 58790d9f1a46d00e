/*
 * Drives the database layer by hand: it declares table and column enums, starts the program with
 * its own help text, opens an admin server socket and runs one test before exiting. Each ETable
 * constant ties a table name to the enum of its columns and registers itself with GLDBUtil as the
 * enum is set up. The test methods build GLSQL queries from these enums, open them, step through
 * rows and close them. The constructor calls test(), which reaches only testGetNextSequence; the
 * other methods are kept for running by hand.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLCSVException;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLTimers;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLLibEnums;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glnet.GLAdminFromClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The constructor is private, so main is the only place an instance is created.
 */
class GLDBMain {

    enum Andy1 implements IGLColumn {
        Andy1ID, Andy1Desc
    }

    enum CR implements IGLColumn {
        BlockedStatus, CarrierRouteID, CarrierValueListID, DestGroup, LCRCalcSeconds, OutPortGroupNumber, RoundSeconds1, RoundSeconds2, RouteGroupID, RouteToValue, StartDate, StopDate
    }

    enum CRTOD implements IGLColumn {
        AverageRatePerMinute, BlockedStatus, CarrierRouteID, CarrierRouteTODID, RatePerMinute1, RatePerMinute2, RouteGroupID, RoutePercent, RoutePriority, RouteRuleID, StartTimeHHMM, StopTimeHHMM
    }

    /**
     * Every constant names its table and carries the enum that lists its columns, so a query can
     * take both the table and typed columns from one place.
     */
    enum ETable implements IGLTable {
        Andy1(Andy1.class), CarrierRoute(CR.class), CarrierRouteTOD(CRTOD.class), ListCategory(LC.class), PetType(PT.class), TableDef(TD.class), XCallType(XCallType.class), XExchange(
                XExchange.class), SLALineDevice(SLALD.class), XSequence(XSequence.class), XMLConversionDef(XMLCD.class);

        private Class<? extends Enum<?>> _columnEnumClass;

        /**
         * Registration happens inside the constant's constructor, so each table reaches GLDBUtil
         * once, when ETable is first initialised, with no separate setup call.
         */
        private ETable(final Class<? extends Enum<?>> columnEnumClass) {
            _columnEnumClass = columnEnumClass;
            GLDBUtil.registerTable(this);
        }

        @Override
        public String getAbbrev() {
            // The abbreviation is the column enum's simple name, so CarrierRoute gives "CR" while
            // XCallType gives "XCallType", because that enum shares the table's name.
            return _columnEnumClass.getSimpleName();
        }

        @Override
        public Class<? extends Enum<?>> getColumnEnumClass() {
            return _columnEnumClass;
        }

        @Override
        public String getDataSourceName() {
            // No table here names a data source, so every constant returns the same null value.
            return null;
        }
    }

    enum LC implements IGLColumn {
        ListCategoryName
    }

    enum PT implements IGLColumn {
        PetTypeID, PetTypeName, TestDateTime;
    }

    enum SLALD implements IGLColumn {
        ContactAddressNAT, ContactAddressRaw, DeviceID, ExtID, LineDeviceSubName, NAT, RegExpireTime, SLALineDeviceID
    }

    enum TD implements IGLColumn {
        TableDefID
    };

    enum XCallType implements IGLColumn {
        CallTypeCode, CallTypeDesc, ModifiedCount, ModifiedDate
    }

    enum XExchange implements IGLColumn {
        ExchangeID;
    }

    enum XMLCD implements IGLColumn {
        XMLConversionDef, XMLConversionDefFilename, XMLConversionDefID, XMLConversionDefName
    }

    enum XSequence implements IGLColumn {
        NextValue
    }

    /**
     * Passed to GLUtil.initializeProgram so that program's help can add this tool's configuration
     * keys to the standard help.
     */
    private static class GLDBProgram implements IGLProgram {

        /**
         * Display the command line help for the current program.
         * 
         * @return True if help was displayed, or false otherwise.
         */
        @Override
        public boolean displayCommandLineHelp() {
            // The default help comes first, and the DataSources block for the configuration file
            // is printed after it.
            GLConfig.displayDefaultCommandLineHelp();

            GLLog.infoSummary("In the configuration file:                                            ");
            GLLog.infoSummary("  DataSources                                                         ");
            GLLog.infoSummary("    [data source name]                                                ");
            GLLog.infoSummary("      Active='Y|N'                                                    ");
            GLLog.infoSummary("      BindingName='...'                                               ");
            GLLog.infoSummary("      Default='Y|N'                                                   ");
            GLLog.infoSummary("      InitialConnections='#'                                          ");
            GLLog.infoSummary("      LoginTimeout='#'                                                ");
            GLLog.infoSummary("      MaxConnections='#'                                              ");
            GLLog.infoSummary("      Name='...'                                                      ");
            GLLog.infoSummary("      Password='...'                                                  ");
            GLLog.infoSummary("      Port='#'                                                        ");
            GLLog.infoSummary("      Register='Y|N' -- forces registration of this data source       ");
            GLLog.infoSummary("      ServerAddress='#.#.#.#'                                         ");
            GLLog.infoSummary("      Type='MSSQL|MySQL'                                              ");
            GLLog.infoSummary("      User='...'                                                      ");
            // Always reports that help was shown.
            return true;
        }
    }

    public static void main(final String... args) throws Exception {
        // Runs before the constructor, so whatever it sets up from the arguments is ready before
        // the socket opens and the test runs.
        GLUtil.initializeProgram(new GLDBProgram(), null, null, args);

        new GLDBMain();
    }

    /**
     * Created the first time executeStoredProc runs and reused on later calls.
     */
    private GLNextValueStoredProc _nextValueStoredProc;

    private GLDBMain() {
        GLAdminFromClient.createServerSocket();
        test();
    }

    /**
     * Selects every PetType row and discards it, so the query and its row loop can be timed or
     * repeated. The finally block closes the query even when next() throws.
     */
    private void executeQuery(final int iterationCount) throws GLDBException {
        GLLog.debug("Iteration:" + iterationCount);

        final GLSQL petTypeQuery = GLSQL.select();
        petTypeQuery.from(ETable.PetType);
        petTypeQuery.open();
        try {
            // read through all rows without using them
            while (petTypeQuery.next()) {
            }
        } finally {
            petTypeQuery.close();
        }
    }

    void executeStoredProc(final int iterationCount) throws GLDBException {
        // Built lazily, so a run that only queries never creates the stored-procedure object.
        if (_nextValueStoredProc == null) {
            _nextValueStoredProc = new GLNextValueStoredProc();
        }
        final long nextValue = _nextValueStoredProc.nextValue("PetTypeID", 1);
        GLLog.infoSummary("Next value:" + nextValue);
    }

    /**
     * Starts a named thread that repeats the chosen work without end, counting passes from 1. A
     * GLDBException is logged as major and the loop goes on, so one failed pass does not stop the
     * thread.
     */
    void runThread(final String threadName, final boolean runQuery, final boolean runStoredProc) {
        new Thread(threadName) {
            @Override
            public void run() {
                for (int iterationCount = 1;; ++iterationCount) {
                    try {
                        if (runQuery) {
                            executeQuery(iterationCount);
                        }
                        if (runStoredProc) {
                            executeStoredProc(iterationCount);
                        }
                    } catch (final GLDBException dbe) {
                        GLLog.major(dbe);
                    }
                }
            }
        }.start();
    }

    void memoryTestSelect() throws GLDBException {
        // The previous level returned here is restored in the finally block, so Minor applies only
        // while this read runs.
        final IGLLibEnums.EGLLogLevel origLogLevel = GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Minor);
        try {
            final GLSQL q1 = GLSQL.select();
            q1.from(ETable.XCallType);
            q1.open();
            while (q1.next()) {
            }
            q1.close();
        } finally {
            GLLog.setThreadLogLevel(origLogLevel);
        }
    }

    /**
     * Takes a query the caller has already built, so the same GLSQL object can be opened and
     * closed many times. open() returns an object that first() is called on directly.
     */
    void memoryTestSelect2(final GLSQL q1) throws GLDBException {
        final IGLLibEnums.EGLLogLevel origLogLevel = GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Minor);
        try {
            q1.open().first();
            q1.close();
        } finally {
            GLLog.setThreadLogLevel(origLogLevel);
        }
    }

    void memoryTestUpdate() throws GLDBException {
        final IGLLibEnums.EGLLogLevel origLogLevel = GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Minor);
        try {
            // Sets the column to its own value, which touches every row of XCallType without
            // changing any data.
            GLDBUtil.execSQL("update XCallType set CallTypeCode = CallTypeCode");
        } finally {
            GLLog.setThreadLogLevel(origLogLevel);
        }
    }

    /**
     * An exception from the test is logged at debug level only, and sleepAndExit(1000) then runs
     * either way.
     */
    void test() {
        try {
            testGetNextSequence();
        } catch (final Exception e) {
            GLLog.debug(e);
        }

        GLUtil.sleepAndExit(1000);
    }

    /**
     * getAggregates fills the three maps, keyed by column, with string results for the three
     * columns given, and returns the row count. For example, RoundSeconds1 ends up in minMap,
     * maxMap and sumMap.
     */
    void testAggregates() throws GLDBException {
        final GLSQL crSQL = GLSQL.select();
        crSQL.from(ETable.CarrierRoute);

        final Map<IGLColumn, String> minMap = Maps.newHashMap();
        final Map<IGLColumn, String> maxMap = Maps.newHashMap();
        final Map<IGLColumn, String> sumMap = Maps.newHashMap();

        final int rowCount = crSQL.getAggregates(minMap, maxMap, sumMap, CR.RoundSeconds1,
                CR.CarrierRouteID, CR.BlockedStatus);

        GLLog.debug("Number of rows:" + rowCount);
        GLLog.debug("RoundSeconds1 min:" + minMap.get(CR.RoundSeconds1) + " max:"
                + maxMap.get(CR.RoundSeconds1) + " sum:" + sumMap.get(CR.RoundSeconds1));
        GLLog.debug("CarrierRouteID min:" + minMap.get(CR.CarrierRouteID) + " max:"
                + maxMap.get(CR.CarrierRouteID) + " sum:" + sumMap.get(CR.CarrierRouteID));
        GLLog.debug("BlockedStatus min:" + minMap.get(CR.BlockedStatus) + " max:"
                + maxMap.get(CR.BlockedStatus) + " sum:" + sumMap.get(CR.BlockedStatus));
    }

    void testCarrierRoute() throws GLDBException {
        GLLog.debug(GLDBUtil.getTableMetaData(ETable.CarrierRoute));

        final GLSQL carrierRouteTODSQL = GLSQL.select();
        carrierRouteTODSQL.from(ETable.CarrierRouteTOD);
        // The join condition is built from the constants' names, giving
        // "CarrierRoute.CarrierRouteID=CarrierRouteTOD.CarrierRouteID".
        carrierRouteTODSQL.join(IGLDBEnums.EGLJoinType.Inner, ETable.CarrierRoute, ETable.CarrierRoute + "."
                + CR.CarrierRouteID + "=" + ETable.CarrierRouteTOD + "." + CRTOD.CarrierRouteID);
        carrierRouteTODSQL.whereAnd(CRTOD.CarrierRouteTODID, IGLDBEnums.EGLDBOp.Equals, 1000);
        carrierRouteTODSQL.open();
        try {
            // Only the first matching row is printed, column by column. If no row has
            // CarrierRouteTODID 1000, "EOF" is logged instead.
            if (carrierRouteTODSQL.next()) {
                GLLog.debug(carrierRouteTODSQL.toString());
                for (final String columnName : carrierRouteTODSQL.getColumnNameIterable()) {
                    GLLog.debug(columnName + ":" + carrierRouteTODSQL.asObject(columnName));
                }
            } else {
                GLLog.debug("EOF");
            }
        } finally {
            carrierRouteTODSQL.close();
        }
    }

    /**
     * Each name is looked up in a fixed scripts folder by testDataLoader.
     */
    private static final String[] DataLoaderFileNames = { "VALUEDEF.dat" };

    /**
     * Expects a first line "Tables: <name>", then a line containing "Columns", then optional lines
     * starting with "Delimiter" or "SQL", then data. Files whose first line fails the check, or
     * that name SCRIPTVARIABLEITEM, are skipped.
     */
    void testDataLoader() throws GLDBException {
        for (final String filename : DataLoaderFileNames) {
            try {
                final FileReader fileReader = new FileReader(
                        "c:/CMSSource/Scripts/CurrentScripts/" + filename);
                final BufferedReader reader = new BufferedReader(fileReader);
                try {
                    String line = reader.readLine();
                    if (line.startsWith("Tables:") && !line.contains("SCRIPTVARIABLEITEM")) {
                        // Takes the text after the first space, so "Tables: VALUEDEF" gives
                        // "VALUEDEF".
                        final String tableName = line.substring(line.indexOf(' ') + 1).trim();
                        final List<String> recordList = Lists.newArrayList();
                        do {
                            line = reader.readLine();
                        } while (!line.contains("Columns"));
                        // The header record is the text after the first space of the Columns line,
                        // so "Columns: A|B" gives "A|B".
                        recordList.add(line.substring(line.indexOf(' ') + 1));
                        do {
                            line = reader.readLine();
                        } while (line.startsWith("Delimiter") || line.startsWith("SQL"));
                        do {
                            recordList.add(line);
                            line = reader.readLine();
                        } while (line != null);
                        final String[] records = recordList.toArray(new String[0]);
                        final GLSQL deleteSQL = GLSQL.delete(tableName);
                        // The condition "1=1" holds for every row, so the delete empties the table
                        // and the load starts from no rows.
                        deleteSQL.whereAnd(0, "1=1", 0);
                        deleteSQL.execute();
                        GLDataLoader.loadFromStrings(tableName, records);
                    }
                } finally {
                    reader.close();
                }
            } catch (final GLCSVException | IOException e) {
                GLLog.major(e);
            }
        }
        GLUtil.sleepAndExit(2000);
    }

    void testDataLoaderXLS() throws GLDBException {
        GLLog.debug(ETable.CarrierRoute.toString());
        // The loader gets every ETable constant and a workbook path. Only its constructor is
        // called, and the object is not kept.
        new GLDataLoaderXLS(ETable.values(),
                "c:/Project/Source/Java/com/examplecorp/project/routingserver/RSTestData.xlsx");
        GLUtil.sleepAndExit(2000);
    }

    /**
     * Counts CarrierRouteTOD rows every 200 ms with a fresh query each pass and discards the
     * count. Only a thrown GLDBException ends the loop.
     */
    void testFailover() throws GLDBException {
        while (true) {
            final GLSQL crtodSQL = GLSQL.select();
            crtodSQL.from(ETable.CarrierRouteTOD);
            crtodSQL.getCount();
            GLUtil.sleep(200);
        }
    }

    /**
     * Logs ten sequence values first, then times 100 more calls on the timer keyed by null. stop
     * receives the iteration count before the result is read in milliseconds.
     */
    void testGetNextSequence() throws GLDBException {
        for (int i = 0; i < 10; ++i) {
            GLLog.debug(GLDBUtil.getNextSequenceValue("", ETable.XSequence, XSequence.NextValue,
                    "SequenceID=142", 1));
        }
        final int iterations = 100;
        GLTimers.start(null, true);
        for (int i = 0; i < iterations; ++i) {
            GLDBUtil.getNextSequenceValue("", ETable.XSequence, XSequence.NextValue, "SequenceID=142", 1);
        }
        GLTimers.stop(null, iterations);
        GLLog.debug(GLTimers.getResultMillis(null));
    }

    /**
     * Connects to MySQL directly through JDBC, without the data-source layer, and logs whether the
     * connection answers within 5 seconds. Any exception is printed to standard error.
     */
    @SuppressWarnings("unused")
    void testMySQLConnection() {
        try {
            final Connection con;
            // Loading the driver class registers it with DriverManager before getConnection looks
            // for a driver for the URL.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            con = DriverManager.getConnection("jdbc:mysql://localhost:3306/fap", "dbuser", "PASSWORD_PLACEHOLDER");
            GLLog.debug("Connection valid:" + con.isValid(5));
            con.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GLDBUtil turns the SQL-style pattern into a Java Pattern. matches() then requires the whole
     * test string to fit, not just part of it.
     */
    void testRegExp() {
        final String[] testStrings = { "6025551212", "16025551212" };
        final String patternString = "[1]???5551212";
        final Pattern pattern = GLDBUtil.convertSQLRegExpToJava(patternString);
        for (final String testString : testStrings) {
            GLLog.debug("Pattern:" + patternString + " String:" + testString + ":"
                    + pattern.matcher(testString).matches());
        }
    }

    /**
     * The script ends with a "go" line, and the same string is given to the loader along with
     * "--". Each parsed table's SQL is then run, and afterwards the table is dropped so nothing
     * stays behind.
     */
    void testSchemaLoader() throws GLDBException {
        final String sql = "create table RateStructDetailID (\n" + "RateStructID         int NOT NULL,\n"
                + "RateFromValue        varchar(50) NOT NULL,\n"
                + "RateToValue          varchar(50) NOT NULL,\n"
                + "RateStepTypeCode     varchar(3) NOT NULL,\n" + "StartDate            datetime NOT NULL,\n"
                + "RateStructDetailID   int identity\n" + ")\n" + "go\n";
        try {
            final GLSchemaLoader schemaLoader = GLSchemaLoader.createUsingString(sql, "go", "--");
            for (final GLSchemaTable table : schemaLoader.getTables()) {
                table.executeSQL(null, true, true);
            }
        } catch (final IOException ioe) {
            // An I/O error while parsing the script is rethrown as a GLDBException, so callers
            // handle only one exception type.
            throw new GLDBException(IGLDBEnums.EGLDBException.ClassCreatorError, "Error loading schema", ioe);
        }
        GLDBUtil.dropTable(null, "RateStructDetailID");
    }

    void testSubQuery() throws GLDBException {
        GLSQL subQuery = GLSQL.select();
        subQuery.from(ETable.SLALineDevice);
        GLLog.debug(subQuery.getCount());

        // A fresh GLSQL is assigned, so the exists check does not carry over the first query's
        // state. Its two whereAnd calls are combined with AND.
        subQuery = GLSQL.select();
        subQuery.from(ETable.SLALineDevice);
        subQuery.whereAnd(SLALD.SLALineDeviceID, IGLDBEnums.EGLDBOp.Equals, -1);
        subQuery.whereAnd(SLALD.ContactAddressNAT, IGLDBEnums.EGLDBOp.Equals, "asdf");
        GLLog.debug(subQuery.getExistsRow());
    }

    void testWhereNull() throws GLDBException {
        final GLSQL testWhereNullSQL = GLSQL.select();
        testWhereNullSQL.from(ETable.CarrierRoute);
        // IsNullOrBlank takes no operand, so null is passed as the value.
        testWhereNullSQL.whereAnd(CR.RouteToValue, IGLDBEnums.EGLDBOp.IsNullOrBlank, null);
        testWhereNullSQL.open();
    }

    void testXMLConversionDef() throws GLDBException {
        final GLSQL xmlConversionDefSQL = GLSQL.select();
        xmlConversionDefSQL.from(ETable.XMLConversionDef);
        xmlConversionDefSQL.open();
        try {
            while (xmlConversionDefSQL.next()) {
                // Wraps the current row in a column-value map for XMLConversionDef, so its columns
                // can be read by enum constant rather than by name.
                final GLColumnValueMap cvm = new GLColumnValueMap(ETable.XMLConversionDef,
                        xmlConversionDefSQL);
                GLLog.debug("Name:" + cvm.asString(XMLCD.XMLConversionDefName));
                GLLog.debug("ConversionDef:" + cvm.asString(XMLCD.XMLConversionDef));
            }
        } finally {
            xmlConversionDefSQL.close();
        }
    }
}
