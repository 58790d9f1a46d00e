package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;

/**
 * The exception that is thrown by the database classes in various error situations. The message
 * holds the error type, any additional message and the text of the underlying Throwable, so
 * callers can test it for database messages such as "does not exist".
 */
public class GLDBException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates the exception using the specified error type and no additional information.
     *
     * @param dbException
     *            the error type enumeration
     */
    public GLDBException(final EGLDBException dbException) {
        // With neither message nor cause the message is only the type's text; a null type gives
        // "null".
        this(dbException, null, null);
    }

    /**
     * Instantiates the exception using the specified error type and additional message.
     *
     * @param dbException
     *            the error type enumeration
     * @param message
     *            more information about the error
     */
    public GLDBException(final EGLDBException dbException, final CharSequence message) {
        this(dbException, message, null);
    }

    /**
     * Instantiates the exception using the specified error type and Throwable.
     *
     * @param dbException
     *            the error type enumeration
     * @param t
     *            the Throwable that caused the error
     */
    public GLDBException(final EGLDBException dbException, final Throwable t) {
        // When the cause has no message its toString() is used, so an IOException without text
        // gives "TYPE - java.io.IOException".
        this(dbException, null, t);
    }

    /**
     * Instantiates the exception using the specified error type, additional message and Throwable.
     *
     * @param dbException
     *            the error type enumeration
     * @param message
     *            more information about the error (can be null)
     * @param t
     *            the Throwable that caused the error (can be null)
     */
    public GLDBException(final EGLDBException dbException, final CharSequence message, final Throwable t) {
        // "TYPE - message - cause text", each part after the type left out when absent.
        super(new StringBuilder(String.valueOf(dbException)).append(message == null ? "" : " - " + message)
                .append(t == null ? "" : " - " + (t.getMessage() == null ? t.toString() : t.getMessage())).toString(), t);
    }

    /**
     * Gets the Throwable that first caused the error: the cause (or its own original Throwable
     * when the cause is a GLDBException), or this exception when there is no cause.
     *
     * @return the original Throwable (never null)
     */
    public Throwable getOriginalThrowable() {
        final Throwable cause = getCause();
        // Without a cause this exception is itself the origin, so the result is never null.
        if (cause == null) {
            return this;
        }
        // Nested GLDBExceptions are unwrapped recursively; the first cause of another type is
        // returned as it is, without following its own causes.
        return cause instanceof GLDBException ? ((GLDBException)cause).getOriginalThrowable() : cause;
    }
}
