/*
 * Stand-in for the host platform: the exception that reports a business error to the user; an
 * error code's message takes the arguments, when there are any, as a format.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
    }
}
