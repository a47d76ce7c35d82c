/*
 * Provides one lazily created, process-wide fixed thread pool for background tasks, using
 * double-checked locking on a volatile instance. The pool size is twice the processor count minus
 * one, with a floor of 7. For example, 2 CPUs give 3, which is raised to 7, while 8 CPUs give 15.
 */
package app.net;

import com.orhanobut.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorHolder {
    private ExecutorService executor;
    private static volatile ExecutorHolder instance;

    private ExecutorHolder() {
        int corePoolSize = Runtime.getRuntime().availableProcessors() * 2 - 1;
        if (corePoolSize < 7) {
            corePoolSize = 7;
        }
        Logger.i("Create FixedThreadPool with corePoolSize " + corePoolSize);
        // A fixed pool keeps its threads alive and queues extra tasks without bound, so execute
        // does not block the caller.
        this.executor = Executors.newFixedThreadPool(corePoolSize, new NamedThreadFactory("GalviLor-threadpool"));
    }

    public static ExecutorHolder getInstance() {
        if (instance == null) {
            // The lock is ThreadPoolManager's class object, not this class's, so any code
            // synchronizing on that object shares this lock.
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ExecutorHolder();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable command) {
        this.executor.execute(command);
    }

    /**
     * Threads are named GalviLor-threadpool-thread-1, -2 and so on. They join the security
     * manager's thread group if there is one, otherwise the creating thread's group.
     */
    static class NamedThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NamedThreadFactory(String prefix) {
            SecurityManager securityManager = System.getSecurityManager();
            this.group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = prefix + "-thread-";
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // A stack size of 0 means the platform default. The new thread's daemon flag and
            // priority are then forced to non-daemon and normal.
            Thread thread = new Thread(this.group, runnable, this.namePrefix + this.threadNumber.getAndIncrement(), 0);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }
}
