/*
 * Runs the tasks a VoucherEntryInitProducer queues on a fixed pool. The caller starts run, waits
 * on getFinishLatch, then reads getIsAbort and getTotalHandleItemCnt. The poll loop submits each
 * task as it arrives. It leaves once the producer has signalled its end and the queue is drained,
 * or once the flag is set, and then waits on each submitted future before releasing the latch.
 */
package kd.fi.gl.util.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.gl.util.VoucherEntryInitProducer;

/**
 * Runs the tasks that a producer queues on threadParallelism threads and sums the counts they
 * return. A failing task sets the shared abort flag. The finish latch is counted down once: when
 * production has ended and every task is done, or on abort.
 */
public class Consumer implements Runnable {

    private static final Log LOG = LogFactory.getLog(Consumer.class);

    private final BlockingQueue<Callable> taskQueue;
    private final String taskIdentifier;
    private final int threadParallelism;
    private final AtomicBoolean isAbort;
    /**
     * Counted down in the finally block of run, so waiters are released on success, on abort and
     * on an unexpected error alike.
     */
    private final CountDownLatch finishLatch = new CountDownLatch(1);
    /**
     * Added to from several pool threads at once, hence atomic.
     */
    private final AtomicLong totalHandleItemCnt = new AtomicLong();
    /**
     * Volatile because the producer's thread writes it and the consumer's thread reads it.
     */
    private volatile boolean productionEnded;

    /**
     * The producer fills taskQueue and, through its setConsumer link, calls productionEnded.
     */
    public Consumer(BlockingQueue<Callable> taskQueue, String taskIdentifier, int threadParallelism,
            VoucherEntryInitProducer producer, AtomicBoolean isAbort) {
        this.taskQueue = taskQueue;
        this.taskIdentifier = taskIdentifier;
        this.threadParallelism = threadParallelism;
        this.isAbort = isAbort;
    }

    /**
     * The producer has queued its last task.
     */
    public void productionEnded() {
        productionEnded = true;
    }

    @Override
    public void run() {
        ThreadPool pool = ThreadPools.newFixedThreadPool(taskIdentifier, threadParallelism);
        List<Future<Object>> running = new ArrayList<>();
        try {
            while (!isAbort.get()) {
                // The 100 ms timeout lets the loop check the abort flag and the end signal again
                // while the queue is empty.
                Callable task = taskQueue.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    // Each task is wrapped in handle and submitted with a request context made for
                    // pool threads.
                    running.add(pool.submit(() -> handle(task), RequestContextCreator.createForThreadPool()));
                } else if (productionEnded && taskQueue.isEmpty()) {
                    break;
                }
            }
            // Waiting on each future keeps the latch closed until every submitted task has
            // finished, so the total is complete when waiters read it.
            for (Future<Object> future : running) {
                future.get();
            }
        } catch (Exception e) {
            LOG.error(taskIdentifier + " consumer failed on " + e.getMessage(), e);
            isAbort.set(true);
        } finally {
            finishLatch.countDown();
        }
    }

    /**
     * Adds the count that the task returns, which must be a Number, such as the Integer from
     * updateOrgAndPeriod. Any failure, a cast failure included, is logged and sets the abort flag
     * instead of being thrown, so future.get does not throw for it.
     */
    private Object handle(Callable task) {
        if (isAbort.get()) {
            return null;
        }
        try {
            totalHandleItemCnt.addAndGet(((Number) task.call()).longValue());
        } catch (Exception e) {
            LOG.error(taskIdentifier + " task failed on " + e.getMessage(), e);
            isAbort.set(true);
        }
        return null;
    }

    public CountDownLatch getFinishLatch() {
        return finishLatch;
    }

    public AtomicBoolean getIsAbort() {
        return isAbort;
    }

    public long getTotalHandleItemCnt() {
        return totalHandleItemCnt.get();
    }
}
