/*
 * Stand-in for the upgrade host's API: the request a thread works for, with its request id.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String requestId;

    RequestContext(String requestId) {
        this.requestId = requestId;
    }

    public static RequestContext getOrCreate() {
        if (CURRENT.get() == null) {
            CURRENT.set(new RequestContext(UUID.randomUUID().toString()));
        }
        return CURRENT.get();
    }

    /**
     * Makes the context the calling thread's; the stand-in's thread pools call it.
     */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getRequestId() {
        return requestId;
    }
}
