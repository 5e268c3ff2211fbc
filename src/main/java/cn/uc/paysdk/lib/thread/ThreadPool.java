/*
 * Runs submitted tasks on one shared cached pool, which reuses idle threads and creates new ones
 * as needed. Every thread is named paysdk-pool and is a daemon, so pool threads never keep the JVM
 * from exiting.
 */
package cn.uc.paysdk.lib.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "paysdk-pool");
            t.setDaemon(true);
            return t;
        }
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
