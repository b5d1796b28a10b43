/*
 * Stand-in for the upgrade host's API: a copy of the current request context for a pool thread.
 */
package kd.bos.context;

public final class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createForThreadPool() {
        return new RequestContext(RequestContext.getOrCreate().getRequestId());
    }
}
