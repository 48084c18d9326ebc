/*
 * Turns exceptions into text for messages.
 */
package kd.fi.er.common.utils;

public class ThrowableHelper {

    /** The exception and each of its causes, joined by "; caused by: ". */
    public static String toString(Throwable throwable) {
        StringBuilder sb = new StringBuilder(String.valueOf(throwable));
        for (Throwable cause = throwable.getCause(); cause != null && cause != throwable; cause = cause.getCause()) {
            sb.append("; caused by: ").append(cause);
            throwable = cause;
        }
        return sb.toString();
    }
}
