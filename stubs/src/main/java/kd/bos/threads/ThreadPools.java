/*
 * Stand-in for the upgrade host's API: creates thread pools and runs one-off background tasks on
 * real threads.
 */
package kd.bos.threads;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }

    /**
     * Runs the task once on a thread of its own, under the caller's request context.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task, OperationContext context) {
        RequestContext requestContext = RequestContextCreator.createForThreadPool();
        new Thread(() -> {
            RequestContext.set(requestContext);
            task.run();
        }, name).start();
    }
}
