/*
 * Static helpers that start an external program with ProcessBuilder and collect its output as
 * lines. execAndReturnOutput merges error output into standard output and reads until the stream
 * ends. execWithInput follows a list of GLProcessCommand steps, writing input, reading a fixed
 * number of lines, or reading until a line matches.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 *
 * This static-only class contains different utility methods for dealing with processes
 *
 */
public final class GLProcess {
    /**
     * Returns a process that was spawned from the set of input strings
     *
     * @param commandAndArgList
     *
     * @throws IOException
     */
    public static Process exec(final List<String> commandAndArgList) throws IOException {
        final ProcessBuilder processBuilder = new ProcessBuilder(commandAndArgList);
        // Standard output and error stay separate here, unlike in the other methods. start throws
        // IOException if the program cannot be run.
        return processBuilder.start();
    }

    public static List<String> execAndReturnOutput(final String... commandAndArgs) throws IOException {
        final List<String> commandAndArgList = Lists.newArrayList();
        // A null array gives an empty command list, for which ProcessBuilder.start throws
        // IndexOutOfBoundsException.
        if (commandAndArgs != null) {
            for (final String commandOrArg : commandAndArgs) {
                commandAndArgList.add(commandOrArg);
            }
        }
        return execAndReturnOutput(commandAndArgList);
    }

    public static List<String> execAndReturnOutput(final List<String> commandAndArgList) throws IOException {
        final List<String> result = Lists.newArrayList();
        int lineCount;
        final ProcessBuilder processBuilder = new ProcessBuilder(commandAndArgList);
        // Error output goes into the same stream, so its lines appear in the result among the
        // normal output lines.
        processBuilder.redirectErrorStream(true);
        final Process process = processBuilder.start();
        final InputStream is = process.getInputStream();
        try {
            // A Scanner over a raw stream decodes with the platform default charset.
            final Scanner scanner = new Scanner(is);
            boolean endOfFile = false;
            String inputLine = "";
            // Blocks until the process closes its output; the loop ends when nextLine throws
            // NoSuchElementException.
            for (lineCount = 0; !endOfFile; lineCount++) {
                try {
                    inputLine = scanner.nextLine();
                    result.add(inputLine);
                } catch (final NoSuchElementException nsee) {
                    endOfFile = true;
                }
            }
        } finally {
            try {
                // Only the output stream is closed here, and any failure while closing is ignored.
                is.close();
            } catch (final Exception e) {
                ;
            }
        }
        return result;
    }

    /**
     * Executes a process with the specified arguments and sends input to the process via the specified processCommandList
     *
     * @param commandAndArgList
     * @param processCommandList
     * @throws IOException
     */
    public static List<String> execWithInput(final List<String> commandAndArgList, final List<GLProcessCommand> processCommandList) throws IOException {
        final List<String> result = Lists.newArrayList();
        int lineCount, processCommandIndex;
        String line = "";

        final ProcessBuilder processBuilder = new ProcessBuilder(commandAndArgList);
        processBuilder.redirectErrorStream(true);
        Process process;

        process = processBuilder.start();

        final InputStream is = process.getInputStream();
        final Scanner scanner = new Scanner(is);
        final OutputStream os = process.getOutputStream();

        boolean endOfFile = false;
        // Stops after the last command or at the first end of output; any remaining commands are
        // then skipped.
        for (processCommandIndex = 0; !endOfFile && processCommandIndex < processCommandList.size();) {
            try {
                final GLProcessCommand processCommand = processCommandList.get(processCommandIndex++);
                switch (processCommand.getProcessCommandType()) {
                    case SendInput:
                        // Uses the platform default charset. Output is flushed so the child
                        // receives the input immediately.
                        os.write(processCommand.getInput().getBytes());
                        os.flush();
                        break;

                    case WaitForNewLines:
                        for (lineCount = 0; lineCount < processCommand.getNumberOfLines(); lineCount++) {
                            // nextLine blocks until a full line arrives or the stream ends. Lines
                            // read before the end stay in the result.
                            line = scanner.nextLine();
                            GLLog.debug(line);
                            result.add(line);
                        }
                        break;

                    case WaitForOutput:
                        // Reads at least one line and keeps every line read, including the one
                        // that matches. With no match, it reads until the output ends.
                        do {
                            line = scanner.nextLine();
                            GLLog.debug(line);
                            result.add(line);
                        } while (!processCommand.getExpectedOutputMatches(line));
                        break;

                    default:
                        break;
                }
            } catch (final NoSuchElementException nsee) {
                endOfFile = true;
            }
        }
        // Returns the lines collected so far, without waiting for the process to exit.
        return result;
    }

    /**
     * A private constructor, so the class is used only through its static methods.
     */
    private GLProcess() {
        ;
    }
}
