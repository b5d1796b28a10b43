/*
 * Stand-in for the upgrade host's API: runs finance background tasks on a pool per task type.
 */
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContextCreator;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public final class ThreadService {

    private static final int POOL_SIZE = 4;
    private static final Map<TaskType, ThreadPool> POOLS = new ConcurrentHashMap<>();

    private ThreadService() {
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return POOLS.computeIfAbsent(type, t -> ThreadPools.newFixedThreadPool(t.name(), POOL_SIZE))
                .submit(task, RequestContextCreator.createForThreadPool());
    }
}
