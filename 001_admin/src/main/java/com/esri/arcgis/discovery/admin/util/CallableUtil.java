/*
 * Runs a batch of callables on a fixed thread pool made for that batch alone. It either waits on
 * all of them with invokeAll or submits them and returns at once.
 */
package com.esri.arcgis.discovery.admin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks side by side, such as the same call to every machine of the site.
 */
public class CallableUtil {

	/**
	 * Runs the tasks on a thread each and waits until all are done or the time is up; tasks still running
	 * then are cancelled.
	 * @param timeout the time to wait; none if it is not positive
	 * @return the futures of the tasks, in their order
	 */
	public static <T> List<Future<T>> execute(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		// One thread per task.
		return execute(tasks, timeout, unit, true, tasks.size());
	}

	/**
	 * Runs the tasks on a pool of the given number of threads.
	 * @param timeout the time to wait when waiting; none if it is not positive
	 * @param wait whether to wait until all are done or the time is up (tasks still running then are cancelled);
	 *        if not, the futures are returned at once and the tasks go on
	 * @return the futures of the tasks, in their order
	 */
	public static <T> List<Future<T>> execute(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit,
			boolean wait, int threads) throws InterruptedException {
		// An empty batch returns an empty list without creating a pool.
		if (tasks.isEmpty())
			return new ArrayList<Future<T>>();
		// The pool size is bounded by the batch size and is at least one: 8 threads for 3 tasks
		// gives 3, and 0 threads gives 1.
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, tasks.size())));
		try {
			List<Callable<T>> list = new ArrayList<Callable<T>>(tasks);
			if (!wait) {
				List<Future<T>> futures = new ArrayList<Future<T>>();
				for (Callable<T> task : list)
					futures.add(pool.submit(task));
				return futures;
			}
			// Without both a positive timeout and a unit, invokeAll waits with no limit.
			return timeout > 0 && unit != null ? pool.invokeAll(list, timeout, unit) : pool.invokeAll(list);
		} finally {
			// After invokeAll every task is done or cancelled, so shutdownNow only frees the
			// threads; without waiting, shutdown lets the submitted tasks run to the end first.
			if (wait)
				pool.shutdownNow();
			else
				pool.shutdown();
		}
	}
}
