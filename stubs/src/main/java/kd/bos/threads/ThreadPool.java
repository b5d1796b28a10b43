/*
 * Stand-in for the upgrade host's API: a fixed pool of real threads. Idle threads end by
 * themselves, so a process ends once its background work is done.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(size, size, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                task -> new Thread(task, name + "-" + count.incrementAndGet()));
        executor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        return executor.submit(() -> {
            RequestContext.set(context);
            return task.call();
        });
    }
}
