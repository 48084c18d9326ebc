/*
 * Stand-in for the host platform: the context of the current request. The stand-in runs every
 * request as user 0.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final long currUserId = 0L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
