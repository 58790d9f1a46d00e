/*
 * Stand-in for net.sourceforge.sizeof.SizeOf (SizeOf 0.2), which is published in no package
 * registry. Only the members glbase calls are here; the measuring is handed to OpenJDK JOL
 * (org.openjdk.jol:jol-core), which needs no -javaagent.
 */
package net.sourceforge.sizeof;

import org.openjdk.jol.info.GraphLayout;

public final class SizeOf {
    private SizeOf() {
        // - static methods only
    }

    /**
     * Set the size from which the real library logs each object it meets while walking a graph.
     * The stand-in logs nothing.
     *
     * @param minSizeToLog
     *            The size in bytes
     */
    public static void setMinSizeToLog(final long minSizeToLog) {
        // The stand-in logs nothing, so the size is not kept.
    }

    /**
     * Return the size in bytes of the object and of every object it reaches.
     *
     * @param object
     *            The root of the object graph
     * @return The total size in bytes.
     * @throws IllegalStateException
     *             If the object graph cannot be measured in this JVM
     */
    public static long deepSizeOf(final Object object) {
        try {
            return GraphLayout.parseInstance(object).totalSize();
        } catch (final RuntimeException exception) {
            throw new IllegalStateException("Cannot measure object size: " + exception, exception);
        }
    }
}
