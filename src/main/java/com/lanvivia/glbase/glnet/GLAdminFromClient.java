/*
 * Runs a per-process administration console over a server socket. createServerSocket does its
 * setup only while no socket exists yet: it builds a program-wide request receiver by reflection,
 * opens the socket on a configured port range and writes a port marker file. On each connect
 * event, processEventOther registers this instance for its request types and sets the prompt.
 * processMessageReceived then turns each incoming text or XML message into a request, dispatches
 * it and writes the reply. processAdminRequest matches the request type by identity against the
 * static types built below and fills the reply buffer.
 */
package com.lanvivia.glbase.glnet;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.GLDBException;
import com.lanvivia.glbase.gldb.GLDataSource;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLRangeSet;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.GLReflectUtil;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * This class is used to get an administration server started for a process.
 * 
 */
public class GLAdminFromClient extends GLServerFromClient implements IGLAdminRequestReceiver {

    private static final GLAdminRequestType DBStatusAdminRequestType;
    /**
     * Used when the Admin config element has no Ports attribute; it is parsed into a range set of
     * ports for the server socket.
     */
    private static final String DefaultPorts = "5760-5789";
    /**
     * Padding source for the help listing; getHelp takes a prefix of it, so any pad it asks for
     * must fit within this string's length.
     */
    private static final String Dots = "........................................................................................";
    private static final GLAdminRequestType DumpHeapAdminRequestType;
    private static final GLAdminRequestType DumpStackTracesAdminRequestType;
    private static final GLAdminRequestType ExitAdminRequestType;
    private static final GLAdminRequestType GarbageCollectorAdminRequestType;
    private static final GLAdminRequestType HelpAdminRequestType;
    public static final GLAdminRequestType LogAdminRequestType;
    private static final GLAdminRequestType MemoryAdminRequestType;
    private static final GLAdminRequestType QuitAdminRequestType;
    private static final GLAdminRequestType StartupTimeAdminRequestType;
    private static final GLAdminRequestType ThreadListAdminRequestType;
    private static final GLAdminRequestType WhoAreYouAdminRequestType;
    /**
     * Stays null if reflective construction in createServerSocket fails; the socket is still
     * created in that case.
     */
    private static IGLAdminRequestReceiver _allAdminRequestReceiver = null;
    /**
     * Shared by every connection; it doubles as the guard that makes createServerSocket do its
     * work only while it is null.
     */
    private static GLServerSocket _serverSocket = null;
    static {
        // One builder is reused for every help text and cleared with setLength(0) before each, so
        // no text carries over into the next type.
        final StringBuilder helpSB = new StringBuilder(300);

        helpSB.setLength(0);
        helpSB.append("Show database connection information.");
        DBStatusAdminRequestType = GLAdminRequestType.create("DBStatus", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Create a memory dump.").append(GLUtil.LineSeparator);
        helpSB.append("Usage: DumpHeap <filename>").append(GLUtil.LineSeparator);
        helpSB.append("where <filename> is the name of the dump file (e.g., memdump_20110105.hprof)");
        DumpHeapAdminRequestType = GLAdminRequestType.create("DumpHeap", helpSB, 1, 1);

        helpSB.setLength(0);
        helpSB.append("Write all thread stack traces to the log.").append(GLUtil.LineSeparator);
        helpSB.append("Usage: DumpStackTraces").append(GLUtil.LineSeparator);
        DumpStackTracesAdminRequestType = GLAdminRequestType.create("DumpStackTraces", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Exit from the admin interface.");
        ExitAdminRequestType = GLAdminRequestType.create("Exit", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Run the garbage collector.").append(GLUtil.LineSeparator).append("Usage: GC");
        GarbageCollectorAdminRequestType = GLAdminRequestType.create("GC", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Show help for a command.").append(GLUtil.LineSeparator);
        helpSB.append("Usage: Help <command>").append(GLUtil.LineSeparator);
        helpSB.append("where <command> is any of the available commands.");
        HelpAdminRequestType = GLAdminRequestType.create("Help", helpSB, 1, 1);

        helpSB.setLength(0);
        helpSB.append("Change log parameters.").append(GLUtil.LineSeparator);
        helpSB.append("Usage: Log <par>=<value> <par>=<value> ...").append(GLUtil.LineSeparator);
        helpSB.append("where <par> is any of:").append(GLUtil.LineSeparator);
        helpSB.append("    Dir - the directory for the log files").append(GLUtil.LineSeparator);
        helpSB.append("    Ext - the file extension for the log files").append(GLUtil.LineSeparator);
        helpSB.append("    Level - the current log level").append(GLUtil.LineSeparator);
        helpSB.append("    LogToFile - indicates whether to output the log to file (Y/N)")
                .append(GLUtil.LineSeparator);
        helpSB.append("    LogToStdout - indicates whether to output the log to standard out (Y/N)")
                .append(GLUtil.LineSeparator);
        helpSB.append("    MaxBytes - the maximum size of for a log file").append(GLUtil.LineSeparator);
        helpSB.append("    MaxLines - the maximum number of lines for a log file").append(GLUtil.LineSeparator);
        helpSB.append("    MinLevel - the minimum log level that will be permitted").append(GLUtil.LineSeparator);
        helpSB.append("    Prefix - the file prefix for the log files").append(GLUtil.LineSeparator);
        helpSB.append("Log levels: Critical, Major, Minor, InfoSummary, InfoDetail, Debug")
                .append(GLUtil.LineSeparator);
        helpSB.append("The following commands are also valid:").append(GLUtil.LineSeparator);
        helpSB.append("  Cut - end the current log file and start a new file").append(GLUtil.LineSeparator);
        helpSB.append("  Options - display the current settings for logging").append(GLUtil.LineSeparator)
                .append(GLUtil.LineSeparator);
        helpSB.append("Example:").append(GLUtil.LineSeparator).append("Log Level=Minor FileMaxLines=10000");
        LogAdminRequestType = GLAdminRequestType.create("Log", helpSB, 1, 999);

        helpSB.setLength(0);
        helpSB.append("Show the current memory usage.");
        MemoryAdminRequestType = GLAdminRequestType.create("Memory", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Exit from the admin interface.");
        QuitAdminRequestType = GLAdminRequestType.create("Quit", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Display the process startup time.");
        StartupTimeAdminRequestType = GLAdminRequestType.create("StartupTime", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Display a list of threads currently active in the process.");
        ThreadListAdminRequestType = GLAdminRequestType.create("ThreadList", helpSB, 0, 0);

        helpSB.setLength(0);
        helpSB.append("Display information identifying the process.");
        WhoAreYouAdminRequestType = GLAdminRequestType.create("WhoAreYou", helpSB, 0, 0);
    }

    /**
     * Needs _serverSocket to be set already, because the file name includes its current port.
     */
    private static void createAdminPortFile(final GLXMLElement adminElement) {
        String adminPortFileDir = adminElement.attributeAsString(IGLNetEnums.EGLNetAttribute.AdminPortFileDir);
        // An empty directory attribute falls back to the JVM temp directory. If that is also
        // empty, or is the root "/", "/temp" is used instead.
        if (adminPortFileDir.length() == 0) {
            adminPortFileDir = System.getProperty("java.io.tmpdir");
        }
        if ((adminPortFileDir.length() == 0) || (adminPortFileDir.equals("/"))) {
            adminPortFileDir = "/temp";
        }
        adminPortFileDir = GLUtil.normalizePath(adminPortFileDir, true);

        // The path is dir + PID + "_" + port, then "_" + prefix if one is set, then ".admin". For
        // example, PID 1234, port 5760 and prefix "svc" give "<dir>1234_5760_svc.admin".
        String adminPortFilePath = adminPortFileDir + GLUtil.getProcessID();
        adminPortFilePath += "_" + _serverSocket.getCurrentPort();
        final String adminPortFilePrefix = adminElement
                .attributeAsString(IGLNetEnums.EGLNetAttribute.AdminPortFilePrefix);
        if (!adminPortFilePrefix.isEmpty()) {
            adminPortFilePath += ("_" + adminPortFilePrefix);
        }
        adminPortFilePath += ".admin";

        File adminPortFile = new File(adminPortFileDir);
        try {
            // The directory must already exist as a directory or be created here. Otherwise no
            // file is made and only a major log entry is written.
            if ((adminPortFile.exists() && adminPortFile.isDirectory()) || (adminPortFile.mkdirs())) {
                adminPortFile = new File(adminPortFilePath);
                adminPortFile.createNewFile();
                // The marker file is removed when the JVM exits normally, so it lasts only as long
                // as the process.
                adminPortFile.deleteOnExit();
            } else {
                GLLog.major("Failed to create directories for the admin port file:" + adminPortFilePath);
            }
        } catch (final IOException ioe) {
            GLLog.major("Failed to create the admin port file:" + adminPortFilePath, ioe);
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public static methods
    // //////////////////////////////////////////////////////////////////////////

    public static void createServerSocket() {
        if (_serverSocket == null) {
            // The receiver class is looked up by name as the program name plus "Admin", inside the
            // program's package, and built through its no-argument constructor.
            final String packageClassName = GLUtil.getProgramName() + "Admin";
            final Constructor<?> constructor = GLReflectUtil.getDeclaredConstructor(GLUtil.getPackageName(),
                    packageClassName);
            try {
                _allAdminRequestReceiver = (IGLAdminRequestReceiver) constructor.newInstance();
                GLAdminRequestType.registerForAllAdminRequestReceiver(_allAdminRequestReceiver);
            } catch (final Exception e) {
                // A failure is only logged. Creation goes on, getAllAdminRequestReceiver then
                // returns null, and nothing is registered for all requests.
                GLLog.major("Creation of the admin request receiver failed for:" + GLUtil.getPackageName() + "."
                        + packageClassName);
            }
            final GLXMLElement adminElement = GLConfig.getConfigElement("Admin");
            final String ports = adminElement.attributeAsString(IGLNetEnums.EGLNetAttribute.Ports, DefaultPorts);
            // The port set comes from the config or from DefaultPorts. The socket is created
            // before the port file, because that file reads the port the socket settled on.
            _serverSocket = GLServerSocket.create("GLAdmin", "com.lanvivia.glbase.glnet", "Admin", true, false,
                    new GLRangeSet(ports), 2000L, 20000, 10000, 10000, 10000, 0L, 0L, false);
            createAdminPortFile(adminElement);
        }
    }

    public static IGLAdminRequestReceiver getAllAdminRequestReceiver() {
        return _allAdminRequestReceiver;
    }

    /**
     * Return the server socket associated with this server.
     * 
     * @return The server socket associated with this server.
     */
    public static GLServerSocket getServerSocket() {
        return _serverSocket;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Private methods
    // //////////////////////////////////////////////////////////////////////////

    private void dumpHeap(final StringBuilder responseSB, final GLAdminRequest adminRequest) {
        // With no parameters nothing is dumped.
        if (adminRequest.getPars().size() < 1) {
            responseSB.append("A filename is required");
        } else {
            // The first key of the request's parameters is used as the dump file name.
            final String filename = adminRequest.getPars().firstKey();
            // The success line is added before the dump runs. On an IOException a second line with
            // the failure message follows it.
            responseSB.append("Memory dumped to:" + filename);
            try {
                GLUtil.dumpHeap(filename);
            } catch (final IOException ioe) {
                responseSB.append(GLUtil.LineSeparator);
                responseSB.append("Heap dump failed:").append(ioe.getMessage());
            }
        }
    }

    private void dumpStackTraces(final StringBuilder responseSB) {
        GLUtil.dumpStackTraces();
        responseSB.append("Stack traces have been written to the log");
    }

    private void getDBConnectionStatus(final StringBuilder responseSB) {
        // Each data source gets a header line followed by one line per pool entry. If nothing is
        // appended, no data source names exist, which processAdminRequest relies on.
        for (final String dataSourceName : GLDataSource.getDataSourceNameSet()) {
            responseSB.append("Data Source:").append(dataSourceName).append(GLUtil.LineSeparator);
            try {
                final GLDataSource dataSource = GLDataSource.getDataSource(dataSourceName);
                final List<String> connectionPoolInfoList = dataSource.getConnectionPoolInfoList();
                for (final String connectionPoolInfo : connectionPoolInfoList) {
                    responseSB.append(connectionPoolInfo).append(GLUtil.LineSeparator);
                }
            } catch (final GLDBException e) {
                responseSB.append("*** Error attempting to retrieve connection information for data source:");
                responseSB.append(dataSourceName).append(GLUtil.LineSeparator);
            }
        }
    }

    /**
     * Return the end of message string (the prompt) to return to the client.
     * 
     * @return The end of message string to return to the client.
     */
    private String getEndOfMessage() {
        // For example, with the program name "Foo" the prompt is a line separator followed by "Foo
        // --> ".
        return GLUtil.LineSeparator + GLUtil.getProgramName() + " --> ";
    }

    private void getHelp(final StringBuilder responseSB, final GLAdminRequest adminRequest) {
        try {
            // With no parameters every command is listed; with parameters, the full help of each
            // named command is appended instead.
            if (adminRequest.getPars().size() == 0) {
                responseSB.append("The following administration commands are available:");
                responseSB.append(GLUtil.LineSeparator);
                // The longest name sets the column width, so the descriptions line up. Names
                // starting with "*" count toward the width but are left out of the listing.
                int maxLength = 0;
                for (final GLAdminRequestType requestType : GLAdminRequestType.getAllRequestTypes()) {
                    if (requestType.getRequestTypeString().length() > maxLength) {
                        maxLength = requestType.getRequestTypeString().length();
                    }
                }
                for (final GLAdminRequestType requestType : GLAdminRequestType.getAllRequestTypes()) {
                    if (!requestType.getRequestTypeString().startsWith("*")) {
                        responseSB.append(requestType.getRequestTypeString());
                        responseSB.append(" ");
                        // The pad is maxLength minus the name length plus 2 dots. If the longest
                        // name is 15 characters, "GC" (2) gets 15 dots and the longest name gets
                        // 2. A pad longer than Dots throws, and the catch below handles it.
                        responseSB.append(Dots.substring(0, maxLength - requestType.getRequestTypeString().length()
                                + 2));
                        responseSB.append(" ").append(requestType.getHelpStringFirstLine());
                        responseSB.append(GLUtil.LineSeparator);
                    }
                }
                responseSB.append("*** Note: it is only necessary to enter enough characters to make");
                responseSB.append(GLUtil.LineSeparator);
                responseSB.append("          the command unique.");
                responseSB.append(GLUtil.LineSeparator);
                responseSB.append("*** Note: for a full description of a specific command type:");
                responseSB.append(GLUtil.LineSeparator);
                responseSB.append("          'help <command>'.");
                responseSB.append(GLUtil.LineSeparator);
            } else {
                for (final String adminRequestTypeString : adminRequest.getPars().keySet()) {
                    final GLAdminRequestType adminRequestType = GLAdminRequestType.lookup(adminRequestTypeString);
                    adminRequestType.helpAppend(responseSB);
                }
            }
        } catch (final Exception e) {
            // Any failure, such as an unknown command in lookup or helpAppend, discards the
            // partial text so that the invalid-request message below replaces it.
            responseSB.setLength(0);
        }
        if (responseSB.length() == 0) {
            responseSB.append("Invalid help request: ").append(adminRequest.getRequestString());
        }
    }

    private void getThreadList(final StringBuilder responseSB) {
        responseSB.append("Threads:").append(GLUtil.LineSeparator);
        // Thread.enumerate fills at most this many slots and returns the count it copied, so any
        // threads beyond 10000 are left out.
        final Thread[] threads = new Thread[10000];
        final int numberOfThreads = Thread.enumerate(threads);
        // The case-insensitive tree map sorts the output by thread name. Threads whose names
        // differ only by case share one key, and the later one replaces the earlier.
        final Map<String, Thread> threadMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
        for (int threadIndex = 0; threadIndex < numberOfThreads; threadIndex++) {
            final Thread thread = threads[threadIndex];
            threadMap.put(thread.getName(), thread);
        }

        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        for (final Map.Entry<String, Thread> threadEntry : threadMap.entrySet()) {
            final Thread thread = threadEntry.getValue();
            // getThreadCpuTime returns -1 when CPU time is not measured or the thread is no longer
            // alive. Integer division turns that into 0 ms. A value such as 2,500,000 ns shows as
            // 2 ms.
            final long cpuTimeNanos = threadMXBean.getThreadCpuTime(thread.getId());
            final long cpuTimeMillis = (cpuTimeNanos / (1000 * 1000));

            responseSB.append(thread.getName() + " CPU:" + cpuTimeMillis + "ms").append(GLUtil.LineSeparator);
        }
    }

    /**
     * Called on every connect event. It registers this instance as receiver for the eleven request
     * types handled in processAdminRequest, then sets the message tags and the prompt written
     * after each sent message.
     */
    private void initialize() {
        DBStatusAdminRequestType.registerAdminRequestReceiver(this);
        DumpHeapAdminRequestType.registerAdminRequestReceiver(this);
        DumpStackTracesAdminRequestType.registerAdminRequestReceiver(this);
        ExitAdminRequestType.registerAdminRequestReceiver(this);
        GarbageCollectorAdminRequestType.registerAdminRequestReceiver(this);
        HelpAdminRequestType.registerAdminRequestReceiver(this);
        MemoryAdminRequestType.registerAdminRequestReceiver(this);
        QuitAdminRequestType.registerAdminRequestReceiver(this);
        StartupTimeAdminRequestType.registerAdminRequestReceiver(this);
        ThreadListAdminRequestType.registerAdminRequestReceiver(this);
        WhoAreYouAdminRequestType.registerAdminRequestReceiver(this);

        setClientMessageTag("", true, false);
        setServerMessageTag("", true, false);
        setEndOfSentMessage(getEndOfMessage());
    }

    @Override
    public IGLNetEnums.EGLAdminRequestResult processAdminRequest(final GLAdminRequest adminRequest,
            final StringBuilder responseSB) {
        // Every branch that handles a type returns Processed. Only the final else reports
        // NotProcessed.
        final IGLNetEnums.EGLAdminRequestResult result = IGLNetEnums.EGLAdminRequestResult.Processed;

        if (adminRequest.getRequestType() == DBStatusAdminRequestType) {
            getDBConnectionStatus(responseSB);
            // An empty buffer after getDBConnectionStatus means it found no data sources, because
            // each source adds at least a header line.
            if (responseSB.length() == 0) {
                responseSB.append("--- No data sources exist ---");
            }
        } else if (adminRequest.getRequestType() == DumpHeapAdminRequestType) {
            dumpHeap(responseSB, adminRequest);
        } else if (adminRequest.getRequestType() == DumpStackTracesAdminRequestType) {
            dumpStackTraces(responseSB);
        } else if ((adminRequest.getRequestType() == ExitAdminRequestType)
                || (adminRequest.getRequestType() == QuitAdminRequestType)) {
            // Exit and Quit close this connection's socket and add no reply text.
            getSocket().close();
        } else if (adminRequest.getRequestType() == GarbageCollectorAdminRequestType) {
            final String origMemoryInfo = GLUtil.memoryInfo();
            // The collector is requested eight times in a row. Memory use before and after is
            // reported as "before -> after".
            for (int i = 0; i < 8; i++) {
                System.gc();
            }
            responseSB.append(origMemoryInfo).append(" -> ").append(GLUtil.memoryInfo());
        } else if (adminRequest.getRequestType() == HelpAdminRequestType) {
            getHelp(responseSB, adminRequest);
        } else if (adminRequest.getRequestType() == MemoryAdminRequestType) {
            responseSB.append(GLUtil.memoryInfo());
        } else if (adminRequest.getRequestType() == StartupTimeAdminRequestType) {
            // The startup time is printed with the pattern year, month and day, then
            // hour:minute:second.millis.
            responseSB.append(DateFormatUtils.format(GLUtil.getStartupTimeMillis(), "yyyyMMdd HH:mm:ss.SSS"));
        } else if (adminRequest.getRequestType() == ThreadListAdminRequestType) {
            getThreadList(responseSB);
        } else if (adminRequest.getRequestType() == WhoAreYouAdminRequestType) {
            responseSB.append(GLUtil.getProgramName());
            // The reply looks like "<program> (PID:<id>)".
            responseSB.append(" (PID:").append(GLUtil.getProcessID()).append(")");
        } else {
            return IGLNetEnums.EGLAdminRequestResult.NotProcessed;
        }
        return result;
    }

    @Override
    protected boolean processEventOther(final GLEvent event) {
        // Set-up runs only for the connected event. The short sleep comes before the first write,
        // which is empty text sent so the client gets output right after connecting.
        if (event.getEventType() == IGLNetEnums.ETConnected) {
            initialize();
            GLUtil.sleep(100);
            write("");
        }

        // Returns false for every event.
        return false;
    }

    @Override
    protected boolean processMessageReceived(final GLEvent event) {
        final boolean result = false;
        GLAdminRequest adminRequest;

        // A received event with no object is ignored.
        if (event.getEventObject() != null) {
            // Plain text becomes a request parsed from its string form. XML input is read from its
            // first Admin element instead.
            if (event.getEventXML() == null) {
                adminRequest = new GLAdminRequest(event.getEventObject().toString());
            } else {
                final GLXMLElement adminElement = event.getEventXML()
                        .getFirstElementUsingTag(IGLNetEnums.EGLAdminElement.Admin);
                adminRequest = new GLAdminRequest(adminElement);
            }
            IGLNetEnums.EGLAdminRequestResult adminRequestResult = IGLNetEnums.EGLAdminRequestResult.NotProcessed;

            // The request runs again, with a fresh reply each time, only while dispatch keeps
            // returning Repeat and the connection is open. Any other result, or a closed socket,
            // ends the loop.
            do {
                // A new StringBuilder for each response; an empty response is
                // reported as an unknown command.
                final StringBuilder responseSB = new StringBuilder(100);

                // Ambiguous requests are never dispatched, so the result stays NotProcessed and
                // the loop runs once.
                if (adminRequest.getRequestType() == GLAdminRequestType.Ambiguous) {
                    responseSB.append("Ambiguous command");
                } else {
                    adminRequestResult = adminRequest.dispatch(responseSB, adminRequest);
                }

                if (responseSB.length() == 0) {
                    responseSB.append("Unknown command");
                }

                write(responseSB);

            } while ((adminRequestResult == IGLNetEnums.EGLAdminRequestResult.Repeat) && (isConnected()));
        }
        // Returns false for every message.
        return result;
    }
}
