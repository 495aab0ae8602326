/*
 * Runs Runnable work on background threads chosen by one of three priority levels. Each level is
 * backed by its own fixed pool of two threads, held by a singleton created on first dispatch.
 * Callers either use the public dispatchAsync methods or subclass GCDRunnable, whose constructor
 * schedules the instance itself. Each submitted task first sets its thread's priority to the
 * requested level, then runs the work, and any Exception it throws is logged rather than rethrown.
 */
package to.typing.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import to.typing.Log;

public class GCD {
	final private static String TAG = GCD.class.getSimpleName();
	
	/**
	 * One pool per level. The constructor creates all three, and each matching getter recreates
	 * its pool only if the field is null.
	 */
	private ExecutorService mMaxPriorityService = null;
	private ExecutorService mNormalPriorityService = null;
	private ExecutorService mMinPriorityService = null;
	
	private static GCD myInstance = null;	
	
	private GCD() {
		super();
		
		// A pool holds at most two threads, so each level runs at most two tasks at once and
		// queues the rest.
		mMinPriorityService = Executors.newFixedThreadPool(2);
		mNormalPriorityService = Executors.newFixedThreadPool(2);
		mMaxPriorityService = Executors.newFixedThreadPool(2);
		
		// Pre-set the priority of each pool thread
		for(int i = 0; i < 2; i++)
		{
			// While a fixed pool has fewer threads than its size, each submit starts a new thread,
			// so these two tasks set the priority on each of the pool's two threads as they start.
			mMaxPriorityService.submit(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				}
			});
			
			mNormalPriorityService.submit(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			});
			
			mMinPriorityService.submit(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				}
			});
		}
	}
	
	/**
	 * Synchronized so that concurrent first dispatches build only one instance and one set of
	 * pools.
	 */
	private static synchronized GCD getInstance() {
		if(myInstance == null)
		{
			myInstance = new GCD();
		}
		
		return myInstance;
	}
	
	private ExecutorService getMinPriorityExecutor() {
		if(mMinPriorityService == null) {
			mMinPriorityService = Executors.newFixedThreadPool(2);
			for(int i = 0; i < 2; i++)
			{
				mMinPriorityService.submit(new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					}
				});
			}
		}
		
		return mMinPriorityService;
	}
	
	private ExecutorService getNormPriorityExecutor() {
		if(mNormalPriorityService == null) {
			mNormalPriorityService = Executors.newFixedThreadPool(2);
			
			for(int i = 0; i < 2; i++)
			{
				mNormalPriorityService.submit(new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					}
				});
			}
		}
		
		return mNormalPriorityService;
	}
	
	private ExecutorService getMaxPriorityExecutor() {
		if(mMaxPriorityService == null) {
			mMaxPriorityService = Executors.newFixedThreadPool(2);
			
			for(int i = 0; i < 2; i++)
			{
				mMaxPriorityService.submit(new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
					}
				});
			}
		}
		
		return mMaxPriorityService;
	}
	
	/**
	 * Picks the pool for a level. The default branch logs and returns the normal pool field
	 * directly, without the lazy creation that getNormPriorityExecutor performs.
	 */
	private ExecutorService getExecutorForPriority(GCDPriority priority) {
		ExecutorService executor = null;
		
		switch (priority) {
		case MIN:
			executor = getMinPriorityExecutor();
			break;
		case NORMAL:
			executor = getNormPriorityExecutor();
			break;
		case MAX:
			executor = getMaxPriorityExecutor();
			break;
		default:
			Log.w(TAG, "no executor for priority " + priority.toString() + ", returning normal priority executor");
			executor = mNormalPriorityService;
			break;
		}
		
		return executor;
	}
	
	public static void dispatchAsync(final Runnable runnable) {
		dispatchAsync(runnable, GCDPriority.NORMAL);
	}
	
	/**
	 * Maps the level to a Java thread priority, then submits a wrapper that sets that priority on
	 * whichever pool thread picks it up before running the work. A null priority throws
	 * NullPointerException at the switch, before anything is queued. The Future from submit is
	 * dropped, so the caller gets no completion signal and sees failures only in the log.
	 */
	public static void dispatchAsync(final Runnable runnable, final GCDPriority priority) {
		final int desiredThreadPriority;
		
		switch (priority) {
		case MIN:
			desiredThreadPriority = Thread.MIN_PRIORITY;
			break;
		case NORMAL:
			desiredThreadPriority = Thread.NORM_PRIORITY;
			break;
		case MAX:
			desiredThreadPriority = Thread.MAX_PRIORITY;
			break;
		default:
			desiredThreadPriority = Thread.NORM_PRIORITY;
			break;
		}
		
		getInstance().getExecutorForPriority(priority).submit(new Runnable() {

			@Override
			public void run() {
				try {
					final Thread currentThread = Thread.currentThread();
					// Reapplied per task because earlier work run on this pool thread may have
					// changed its priority.
					if(currentThread.getPriority() != desiredThreadPriority) {
						currentThread.setPriority(desiredThreadPriority);
					}
					
					runnable.run();
				}
				catch (Exception e) {
					Log.e(TAG, "Got exception running a normal runnable with priority " + priority.toString(), e);
				}
			}
		});
	}
	
	/**
	 * Called from the GCDRunnable constructor. A null priority means NORMAL, so new
	 * GCDRunnable("load") runs on the normal pool.
	 */
	private static void dispatchAsync(final GCDRunnable runnable) {
		GCDPriority priority = runnable.getPriority();
		if(priority == null) {
			priority = GCDPriority.NORMAL;
		}
		
		dispatchAsync(runnable, priority);
	}
	
	private static void dispatchAsync(final GCDRunnable runnable, final GCDPriority priority) {
		final int desiredThreadPriority;
		
		switch (priority) {
		case MIN:
			desiredThreadPriority = Thread.MIN_PRIORITY;
			break;
		case NORMAL:
			desiredThreadPriority = Thread.NORM_PRIORITY;
			break;
		case MAX:
			desiredThreadPriority = Thread.MAX_PRIORITY;
			break;
		default:
			desiredThreadPriority = Thread.NORM_PRIORITY;
			break;
		}		
		
		getInstance().getExecutorForPriority(priority).submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					final Thread currentThread = Thread.currentThread();
					if(currentThread.getPriority() != desiredThreadPriority) {
						currentThread.setPriority(desiredThreadPriority);
					}
					
					runnable.run();
				}
				catch (Exception e) {
					String name = runnable.getName();
					
					// A runnable built without a name still gets a label in the error log.
					if(name == null) {
						name = "Unnamed GCDRunnable";
					}
					
					Log.e(TAG, "Got exception running " + name + " with priority " + priority.toString(), e);
				}
			}
		});
	}

	public enum GCDPriority {
		MIN,
		NORMAL,
		MAX,
	}
	
	/**
	 * Base class for self-scheduling work: constructing an instance queues it at once, so a caller
	 * only subclasses, implements run and creates it with new. Name and priority are optional and
	 * affect only the log text and the choice of pool.
	 */
	public static abstract class GCDRunnable {
		
		private String mName = null;
		private GCDPriority mPriority = null;
		
		// Schedules itself for execution as soon as it is constructed
		public GCDRunnable(String name, GCDPriority priority) {
			mPriority = priority;
			mName = name;
			
			GCD.dispatchAsync(this);
		}
		
		public GCDRunnable() {
			this(null, null);
		}
		
		public GCDRunnable(GCDPriority priority) {
			this(null, priority);
		}
		
		public GCDRunnable(String name) {
			this(name, null);
		}
		
		public abstract void run();
		
		public GCDPriority getPriority() {
			return mPriority;
		}
		
		public String getName() {
			return mName;
		}
	}
}
