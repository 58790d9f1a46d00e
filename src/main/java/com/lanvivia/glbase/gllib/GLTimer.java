/*
 * Measures time across repeated start/stop pairs and reports the average per iteration. Each stop
 * adds the elapsed nanoseconds and a caller-given iteration count to running totals. toString
 * formats the total and the average in a chosen unit.
 */
package com.lanvivia.glbase.gllib;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

public class GLTimer {
    private long _iterations;
    private boolean _started;
    private long _startTimeNanos;
    private final String _timerID;
    private long _totalNanos;

    GLTimer(final String timerID) {
        _timerID = timerID;
    }

    public String getTimerID() {
        return _timerID;
    }

    public long getTotalMicros() {
        return _totalNanos / 1000;
    }

    public long getTotalMillis() {
        return _totalNanos /  1000000;
    }

    public long getTotalNanos() {
        return _totalNanos;
    }

    void start() {
        // A second start before stop is ignored, so the first start time is kept.
        if (!_started) {
            _startTimeNanos = System.nanoTime();
            _started = true;
        }
    }

    void stop(final long iterations) {
        // A stop without a matching start adds neither time nor iterations.
        if (_started) {
            final long stopTimeNanos = System.nanoTime();
            _totalNanos += (stopTimeNanos - _startTimeNanos);
            _iterations += iterations;
            _started = false;
        }
    }

    @Override
    public String toString() {
        return toString(TimeUnit.MILLISECONDS);
    }

    public String toString(final TimeUnit timeUnit) {
        long elapsedTime = 0;
        String secondsPrefix = null;

        // Only nanoseconds, microseconds and milliseconds are handled; any other unit logs a major
        // message and leaves the elapsed time at 0.
        switch (timeUnit) {
        case NANOSECONDS:
            elapsedTime = getTotalNanos();
            secondsPrefix = "nano";
            break;
        case MICROSECONDS:
            elapsedTime = getTotalMicros();
            secondsPrefix = "micro";
            break;
        case MILLISECONDS:
            elapsedTime = getTotalMillis();
            secondsPrefix = "milli";
            break;
        default:
            GLLog.major("Invalid time unit in GLTimers");
        }
        // Zero or negative iteration counts are treated as one, so the division never uses zero.
        final long localIterations = (_iterations <= 0) ? 1 : _iterations;
        // DECIMAL32 keeps seven significant digits before the value is rounded to four decimals;
        // for example, 2,500,000 ns over 3 iterations in milliseconds gives 2 / 3, stored as
        // 0.6666667 and then rounded to 0.6667.
        BigDecimal averageTimePerIteration = new BigDecimal(((double)elapsedTime / (double)localIterations),
                MathContext.DECIMAL32);
        averageTimePerIteration = averageTimePerIteration.setScale(4, RoundingMode.HALF_UP);
        // An empty ID produces "Elapsed ..."; otherwise the ID is followed by " elapsed ...", and
        // "iteration" gets a plural "s" only for counts above one.
        return new StringBuilder().append(_timerID.isEmpty() ? "E" : _timerID + " e").append("lapsed ")
                .append(secondsPrefix).append("seconds per iteration:").append(averageTimePerIteration.toPlainString())
                .append(" (total for ").append(localIterations).append(" iteration").append(localIterations <= 1 ? ":"
                        : "s:").append(elapsedTime).append(" ").append(secondsPrefix).append("seconds").append(")")
                .toString();
    }
}
