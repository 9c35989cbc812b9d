package app.ui;

import android.os.Handler;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A background task run on a shared pool whose queue is ordered by priority, with results
 * delivered on the handler thread.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {
	private boolean cancelled;
	public Thread worker;
	
	/**
	 * The queue is ordered by compareTo, so lower priority numbers, which are higher Android
	 * priorities, are taken first.
	 */
	private static final PriorityBlockingQueue workQueue = new PriorityBlockingQueue();
	private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
	/**
	 * An unbounded queue means the pool never grows beyond its 3 core threads; the maximum of 10
	 * is never reached.
	 */
	private static ThreadPoolExecutor executor = new PriorityThreadPool(3, 10, 10, KEEP_ALIVE_UNIT, workQueue);
	private static PriorityThreadFactory threadFactory = new PriorityThreadFactory();
	private final static Handler mainHandler;
	
	static {
		executor.setThreadFactory(threadFactory);
		// Bound to the looper of the thread that loads this class, so it must load on the main
		// thread.
		mainHandler = new Handler();
	}
	
	/**
	 * Attempt to cancel this task. isCancelled() returns true afterwards,
	 * even if the task is still running.
	 * 
	 * @param interupt true if should attempt to interupt running worker.
	 */
	public void cancel(boolean interupt) {
		this.cancelled = true;
		if (interupt && this.worker != null) {
			try {
				this.worker.interrupt();
			}
			catch(Exception ex) { }
		}
	}
	
	/**
	 * Starts this task off with the given priority.
	 */
	@SuppressWarnings("unchecked")
	public PriorityAsyncTask executeWithPriority(int priority, final Params... params) {
		PriorityTask task = new PriorityTask() {
			@Override
			public void run() {
				// Recorded so cancel(true) can interrupt the thread running this task.
				worker = Thread.currentThread();
				// A task cancelled before it starts skips its work and never delivers a result.
				final Result result = cancelled ? null : doInBackground(params);
				if (mainHandler != null && !cancelled) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onResult(result);
						}
					});
				}
				worker = null;
			}
		};
		
		task.priority = priority;
		// Tasks go straight into the queue, not through execute(), so a thread has to be started
		// by hand below.
		workQueue.add(task);
		// Starts a core thread when fewer than 3 exist, so the queued task gets picked up.
		executor.prestartCoreThread();
		return this;
	}

	/**
	 * Starts this task with a slightly raised priority (-1).
	 */
	public PriorityAsyncTask execute(Params... params) {
		return executeWithPriority(-1, params);
	}
	
	/**
	 * Starts this task with the lowest priority.
	 */
	public PriorityAsyncTask executeBackground(Params... params) {
		return executeWithPriority(Process.THREAD_PRIORITY_LOWEST, params);
	}
	
	/**
	 * Starts this task with background thread priority.
	 */
	public PriorityAsyncTask executeUrgent(Params... params) {
		return executeWithPriority(Process.THREAD_PRIORITY_BACKGROUND, params);
	}
	
	/**
	 * True if this task has been cancelled.
	 */
	public boolean isCancelled() {
		return this.cancelled;
	}
	
	/**
	 * Override to handle result. This will only get called on the UI
	 * thread. If it gets cancelled then no result callback is made,
	 * isCancelled will return true and you must check that instead.
	 */
	protected void onResult(Result result) { }
	
	/**
	 * Override to perform background task.
	 */
	protected abstract Result doInBackground(Params... params);
	
    private static final class PriorityThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger(1);

        public PriorityThreadFactory() {
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RBPriorityTask#" + this.counter.getAndIncrement());
            // Non-daemon threads can keep the process's JVM alive while they wait on the queue.
            t.setDaemon(false);
            return t;
        }
    }

    private static abstract class PriorityTask implements Runnable, Comparable {
    	public Integer priority;
    	
		public int comparePriority(final PriorityTask other) {
			// Ascending order: the most negative number comes off the queue first.
			return this.priority.compareTo(other.priority);
		}
		
		public int compareTo(Object object) {
			return comparePriority((PriorityTask)object);
		}
	}
    
    public static class PriorityThreadPool extends ThreadPoolExecutor {
    	private int savedPriority;
    	
		/**
		 * See {@link java.util.concurrent.ThreadPoolExecutor#ThreadPoolExecutor(int,
		 * int, long, java.util.concurrent.TimeUnit, java.util.concurrent.BlockingQueue)}
		 */
		public PriorityThreadPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, TimeUnit unit,
                BlockingQueue workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable
		 * , java.lang.Throwable)
		 */
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			Process.setThreadPriority(this.savedPriority);
			super.afterExecute(r, t);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * java.util.concurrent.ThreadPoolExecutor#beforeExecute(java.lang.Thread,
		 * java.lang.Runnable)
		 */
		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			// The thread's priority is saved so afterExecute can restore it before the thread runs
			// other work.
			this.savedPriority = Process.getThreadPriority(android.os.Process.myTid());
			Process.setThreadPriority(((PriorityTask)r).priority);
			super.beforeExecute(t, r);
		}
	}
}
