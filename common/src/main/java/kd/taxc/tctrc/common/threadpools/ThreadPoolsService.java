/*
 * A single process-wide pool of four daemon threads named tctrc-task. Tasks beyond four wait in
 * the queue, and the daemon threads do not keep the JVM alive.
 */
package kd.taxc.tctrc.common.threadpools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 后台任务线程池：大批量风险计算、共享方案计算在这里异步执行
 */
public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "tctrc-task");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public Future<?> submitAsync(Runnable task) {
        // An exception thrown by the task is held in the returned Future instead of reaching the
        // caller.
        return executor.submit(task);
    }
}
