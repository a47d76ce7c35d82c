/*
 * The private constructor sets up a ThreadPoolExecutor whose core and maximum sizes are both twice
 * the processor count plus one. It uses a one-hour keep-alive, an unbounded queue and
 * abort-on-rejection, with threads from PriorityThreadFactory.
 */
package app.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.CommonUtils;

public class ThreadPoolManager {

	private long keepAliveTime = 1;
	private TimeUnit keepAliveUnit = TimeUnit.HOURS;
	/**
	 * For example, 4 processors give 9 threads.
	 */
	private int maxPoolSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
	private int corePoolSize = maxPoolSize;

	private ThreadPoolManager() {
		new ThreadPoolExecutor(corePoolSize, corePoolSize, keepAliveTime,
										keepAliveUnit,
										new LinkedBlockingQueue<Runnable>(),
										new PriorityThreadFactory(Thread.NORM_PRIORITY, "galvilor-pool-"),
										new ThreadPoolExecutor.AbortPolicy());
	}

	private static class PriorityThreadFactory implements ThreadFactory {

		private final int priority;
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		/**
		 * The counter is static, so each new factory in the process takes the next pool number.
		 */
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final String namePrefix;

		PriorityThreadFactory(int priority, String prefix) {
			this.priority = priority;
			group = Thread.currentThread().getThreadGroup();
			// Names look like the prefix, the pool number, "-thread-" and a counter, for example
			// galvilor-pool-1-thread-1.
			namePrefix = CommonUtils.newStringBuilder(prefix)
					.append(poolNumber.getAndIncrement())
					.append("-thread-")
					.toString();
		}

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(group, r,
					namePrefix + threadNumber.getAndIncrement(),
					0);
			if (thread.isDaemon()) {
				thread.setDaemon(false);
			}
			// The priority given at construction is applied to each thread, and because daemon
			// status is cleared, the threads keep the JVM alive.
			thread.setPriority(priority);
			return thread;
		}
	}
}
