/*
 * Runs background work on named thread pools that start extra threads up to their maximum before
 * they queue anything, and watches for slow jobs. initJob wraps each job in a RunningJob. Its run
 * renames the worker thread and replays context that ThreadLocalAware providers captured in the
 * submitting thread. After a per-pool threshold the job registers itself in runningJobs, so
 * printStats can dump its stack. The executeAndWatch4Time methods run a job under a timer that
 * interrupts its thread when a TaskExecutionWatcher reports no time left, and the AbsoluteNoStuck
 * variants run it on another thread so the caller gets control back after maxWait.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.util.execution.TaskExecutionWatcher;
import com.fenvaza.util.execution.TaskExecutionWatcherWithStaticLength;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class JobRunner{
    private static final Logger logger = Logger.getLogger(JobRunner.class);
    
    /**
     * Per-thread map of loop statuses, keyed by status name, that addLoopStatus appends to. It is
     * present only while wrap2CatchLpStatus is on the stack of the thread, and the timeout message
     * of the AbsoluteNoStuck path prints it.
     */
    private static ThreadLocal<Map<String,List<String>>> lpStatusReceiver = new ThreadLocal<Map<String,List<String>>>();

    /**
     * Pool used when a caller gives no pool name or a null one. The constructor prestarts all its
     * core threads.
     */
    public final static String DEFAULT_POOL = "DEFAULT_POOL";
    public final static String RECORDING_POOL = "RECORDING_POOL";
    /**
     * Built with a core size of one, so low-priority jobs run one at a time until the pool grows;
     * initLowPriorityJob targets it.
     */
    public final static String POOL_LOWEST_PRIORITY = "POOL_LOWEST_PRIORITY";
    /**
     * A pool that guarentees there will be some thread but there will not be 'lowest priority'
     */
    public final static String POOL_NONE_STUCK= "POOL_None_Stuck";
    /**
     * Not configured in the constructor, so the first getExecutor call for it creates it on
     * demand.
     */
    public final static String SIP_RUNNER_POOL = "SIP_RUNNER_POOL";
    

	
	//How long a job may run before a warning about it is printed
	private static final long WARNING_IF_RUNNING_LONGER = 10000;
    
	/**
	 * Eagerly built singleton. Building it creates the three standard pools and schedules the
	 * five-minute pool check, so all of this happens when the class loads.
	 */
	private static final JobRunner instance = new JobRunner();
	/**
	 * Shared suffix counter for the names of dedicated long-running threads. The increments are
	 * not synchronized.
	 */
	private static long longRunningThreadCount = 0;
	
	/**
	 * Wraps one submitted job together with its submitter's stack trace and job context, and times
	 * it from the moment of submission rather than from when a worker picks it up.
	 */
	private class RunningJob extends StackTracedObject<Runnable> implements Runnable{
		private long jobId;
		private long startedAt;
		/**
		 * Set only when a pool thread starts running the job, so a job that is still queued has no
		 * thread and printWarningIfNeeded skips its stack dump.
		 */
		private Thread runningThread; //this can change so we do not use stack trace
		private Object jobContext;
		/**
		 * Overwritten by initJob with the pool's configured threshold when one is recorded in
		 * executorsWarningTime.
		 */
		private long warnIfLongerThan = WARNING_IF_RUNNING_LONGER; //how long for warning

		//before changin the thread name, grab it!
		private String origThreadName = Thread.currentThread().getName();
		
		public RunningJob(Runnable job, Exception stackTrace, Object jobContext){
			super(job, stackTrace);
			attach(job, stackTrace, jobContext);
		}

		/**
		 * Each attach draws a fresh id from nextJobId and restarts the clock, so the waiting time
		 * logged in run includes the time spent in the pool queue.
		 */
		public void attach(Runnable job, Exception stackTrace, Object jobContext){
			super.attach(job, stackTrace);
			this.jobContext = jobContext;
			jobId = nextJobId();
			startedAt = System.currentTimeMillis();
		}
		
		/**
		 * Clearing the wrapped job makes isEmpty true, which tells the warning TimerTask and
		 * printWarningIfNeeded that this job has finished.
		 */
		public void clear(){
			super.clear();
			runningThread = null;
			jobContext = null;
		}
		
		public boolean isEmpty(){
			return getObject() == null;
		}

		
		public void grabThread(){
			runningThread = Thread.currentThread();
		}
		
		/**
		 * If the job lasted too long, print the stacktrace of the running thread
		 */
		public void printWarningIfNeeded(){
		    // Any Throwable is swallowed, because this is called from run's finally block and from
		    // printStats, and neither should fail because of diagnostics.
		    try {
    			// A job that has already been cleared may still sit in runningJobs, because
    			// printStats works on a copy; this removes the stale entry.
    			if (isEmpty()){
    			    runningJobs.remove(jobId);
    			    return; //no info yet
    			}
    			
    			// Measured from submission, so a job that waited 8s in the queue and ran 3s
    			// exceeds the default 10000ms threshold.
    			long runningLen = System.currentTimeMillis() - startedAt;
    			if (runningThread != null && runningLen > warnIfLongerThan){
    			    PCNGUtil.warn("Job (JobRunner.jobId=" + jobId + ", used too much time (" + runningLen + "ms, more than 10s)!");
    			    logger.warn(" current stack trace was: ");
    				StackTraceElement[] st = runningThread.getStackTrace();
    				if (st != null){
        				for(int i=0; i<st.length; i++){
        					logger.warn(st[i].toString());
        				}
    				}
    				logger.warn(" The orig stack trace was: ");
    				// Prints the trace captured where the job was submitted, which may differ from
    				// the worker thread's current stack printed above.
    				getStackTrace().printStackTrace();
    			}
		    }catch(Throwable th){
		        th.printStackTrace();
		    }
		}
		
		@Override
		public void run() {
			if (logger.isDebugEnabled()){
				logger.debug("running the job (JobRunner.jobId=" + jobId + "): " + getObject() + ". It waited " + (System.currentTimeMillis() - startedAt) + "ms.");
			}
			grabThread();
			// Fires after warnIfLongerThan ms and puts this job into runningJobs, so only jobs
			// that are still running past the threshold are visible to printStats. The isEmpty
			// check stops a task that was already dispatched from re-adding a job that has
			// finished.
			TimerTask tt = new TimerTask(){   
			    public void run() {
			        if (isEmpty()){
			            return;//cancelled....
			        }
	                runningJobs.put(jobId, RunningJob.this);
			    }
			};
			TimerInterface.Util.getTimer().schedule(tt, warnIfLongerThan);
			// The worker's current name is kept so that the finally block restores it. The
			// temporary name is the worker name followed by the submitter name.
			String oldName = Thread.currentThread().getName();
			try {
                Thread.currentThread().setName(oldName + "-" + origThreadName);
				// Runs the job through the private execute without direct mode, which renames the
				// thread again and applies the job context.
				execute(getObject(), jobContext);
			}finally{
				// Cancel and remove come before clear, so a job that finishes quickly never stays
				// listed as running.
				tt.cancel();
				runningJobs.remove(jobId);
				// The -100 is overwritten immediately; the value logged is the time elapsed since
				// submission.
				long runningLen = -100;
                runningLen = System.currentTimeMillis() - startedAt;
				if (logger.isDebugEnabled()){
					logger.debug("done running job (JobRunner.jobId=" + jobId + ", used time=" + runningLen + "ms): " + getObject());
				}
				
				printWarningIfNeeded();
				clear();
                Thread.currentThread().setName(oldName);
			}
		}

        /**
         * @return the warnIfLongerThan
         */
        public long getWarnIfLongerThan () {
            return warnIfLongerThan;
        }

        /**
         * @param warnIfLongerThan the warnIfLongerThan to set
         */
        public void setWarnIfLongerThan (long warnIfLongerThan) {
            this.warnIfLongerThan = warnIfLongerThan;
        }
	}


	/**
	 * Per-thread set of context providers that obtainJobContext asks to capture state for jobs
	 * submitted from this thread.
	 */
	private static ThreadLocal<HashSet<ThreadLocalAware>> theadLocalAwareProviders = new ThreadLocal<HashSet<ThreadLocalAware>>();
    /**
     * When TRUE for the submitting thread, initJob does not warn about a saturated pool.
     * initLowPriorityJob and suppressTaskWaitWarning(boolean) set it.
     */
    private static ThreadLocal<Boolean> suppressTaskWaitWarning = new ThreadLocal<Boolean>();
    /**
     * Set inside each pool thread by the thread factory, so initJob can tell that the caller is
     * already running in the target pool.
     */
    private static ThreadLocal<String> localThreadPoolName = new ThreadLocal<String>();
    /**
     * The worker's name at creation, used as a fixed prefix when a job runs inline, so nested
     * inline jobs do not keep lengthening the name.
     */
    private static ThreadLocal<String> localThreadPoolOrigName = new ThreadLocal<String>();
	/**
	 * Pools by name. Entries are only added or replaced and never removed, so getExecutor can read
	 * without a lock and check again under the JobRunner monitor.
	 */
	private Map<String, MyThreadPoolExecutor> executors = Collections.synchronizedMap(new HashMap<String, MyThreadPoolExecutor>());
	//set from configration. If there are executors running longer than the given number,
	//print the stack trace of its thread.
	private Map<String, Long> executorsWarningTime = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Shared counter behind nextJobId; synchronized on the JobRunner instance so ids do not repeat
     * across threads.
     */
    private long currentJobId = 0;

    private synchronized long nextJobId(){
        return currentJobId++;
    }
	/**
	 * Jobs that have passed their warning threshold and are still running, keyed by job id.
	 * RunningJob.run removes its entry when it finishes.
	 */
	private Map<Long, RunningJob> runningJobs = Collections.synchronizedMap(new HashMap<Long, RunningJob>());
	/**
	 * When false, getExecutor does not create an unknown pool, but it still falls back to
	 * DEFAULT_POOL instead of returning null.
	 */
	private boolean autoCreateMissingPool = true;

	private JobRunner(){
		// Sizing example: on 4 processors the maximum is 40, so DEFAULT_POOL is 10 to 40 and
		// POOL_LOWEST_PRIORITY is 1 to 40, and POOL_NONE_STUCK is raised to 3 to 50. On 16
		// processors 160 is capped at 100 for all three pools. Configuration can override each
		// value.
		int defaultPoolSize = 10;
        int maxPoolSize = Runtime.getRuntime().availableProcessors() * 10;
        // availableProcessors is at least one, so the maximum starts at 10 or more, and this
        // branch cannot change it.
        if (maxPoolSize < defaultPoolSize){
            maxPoolSize = defaultPoolSize * 2;
        }
        if (maxPoolSize > 100){
            maxPoolSize = 100;
        }
		configPool(DEFAULT_POOL, defaultPoolSize, maxPoolSize, WARNING_IF_RUNNING_LONGER);
		configPool(POOL_LOWEST_PRIORITY, 1, maxPoolSize, WARNING_IF_RUNNING_LONGER);
		// Raised only for POOL_NONE_STUCK, after the other two pools have been configured with the
		// smaller maximum.
		if (maxPoolSize < 50){
            maxPoolSize = 50;
        }
		configPool(POOL_NONE_STUCK, 3, maxPoolSize, WARNING_IF_RUNNING_LONGER);
		getExecutor(DEFAULT_POOL).prestartAllCoreThreads();
		
		// Runs checkAllThreadPools every five minutes, starting five minutes after the singleton
		// is built.
		TimerInterface.Util.schedule(new Executable(){
            @Override
            public void run() throws Exception {
                checkAllThreadPools();
            }
		}, 5 * 60000, 5 * 60000);
	}

	/**
	 * Warns for each pool whose oldest queued item, treated here as a millisecond timestamp, is
	 * more than ten minutes old. The cast holds for pools built by configPool, which all use a
	 * MyLinkedBlockingQueue.
	 */
	public void checkAllThreadPools(){
        for(String name: executors.keySet()){
            ThreadPoolExecutor tp = executors.get(name);
            MyLinkedBlockingQueue<Runnable> q = (MyLinkedBlockingQueue<Runnable>)tp.getQueue();
            long oldestQueuedAt = q.getOldestQueuedItemAge();
            // A value of zero or below is taken as an empty queue and skipped.
            if (oldestQueuedAt > 0 && System.currentTimeMillis() - oldestQueuedAt > 10 * 60 * 1000){
                logger.warn("Exception like: very old jobs (" + q.size() + ") queued for thread pool " + name + ": " + tp + ", queue: " + q.toString2());
            }
        }
	}
	
	/**
	 * Creates a pool named timerTaskInvoker with POOL_NONE_STUCK's current core and maximum sizes
	 * and no warning threshold. It then installs a timer invoker that submits each timer Runnable
	 * to that pool through initJob.
	 */
	public void configTimerInvokerPool(){
	    String timerInvokerThreadPool = "timerTaskInvoker";
	    ThreadPoolExecutor clone =  getExecutor(POOL_NONE_STUCK);
	    configPool(timerInvokerThreadPool, clone.getCorePoolSize(), clone.getMaximumPoolSize(), 0);
        TimerInterface.Util.setTimerInvoker(new ObjectCallBack<Runnable, Void>(){
            @Override
            public Void get(Runnable r) throws Exception {
                initJob(r, timerInvokerThreadPool);
                return null;
            }
        });
	}
	
	/**
	 * Looks up the size and maxsize config entries built from the pool name, using min and max as
	 * their defaults, and never forces a rebuild, so for an existing pool only the maximum
	 * changes.
	 */
	public MyThreadPoolExecutor configPool(String name, int min, int max, long warningIfRunningLongerThan){
		return configPool(name, 
		        PCNGConfig.getInstance().getConfigAsInt("pcng.threadpool." + name + ".size", min), 
		        PCNGConfig.getInstance().getConfigAsInt("pcng.threadpool." + name + ".maxsize", max),
		        warningIfRunningLongerThan,
		        false);
	}

    /**
     * Grows only the maximum, not the core size. Example: a maximum of 40 with additional 5
     * becomes 45. The name must already be registered.
     */
    public synchronized void increasePool(String name, int additional){
        ThreadPoolExecutor executor = executors.get(name);
        int oldSize = executor.getMaximumPoolSize();
        int newSize = oldSize + additional;
        logger.warn("Increase pool " + name + " from " + oldSize + " to " + newSize);
        executor.setMaximumPoolSize(newSize);
    }
	
	/**
	 * If the pool exists and force is false, only the maximum is updated, and min and the warning
	 * time are ignored. Otherwise a new executor replaces any old one under the same name, and
	 * sizes at or below zero fall back to 3 and 10.
	 */
	public synchronized MyThreadPoolExecutor configPool(final String name, int min, int max, long warningIfRunningLongerThan, boolean force){
		MyThreadPoolExecutor executor = executors.get(name);
		if (executor != null && !force){
			executor.setMaximumPoolSize(max);
		}else{
			if (min <= 0){
				min = 3;
			}
			if (max <= 0){
				max = 10;
			}
			// The queue must refer to the executor that contains it, but the executor cannot exist
			// before its queue, so this holder is filled right after construction.
			final ObjectHolder<ThreadPoolExecutor> finalExecutor = new ObjectHolder<ThreadPoolExecutor>();
            executor = new MyThreadPoolExecutor(name, min, max, 10, TimeUnit.MINUTES, 
					new MyLinkedBlockingQueue<Runnable>() {
                
                private static final long serialVersionUID = 5488735252062458794L;

                @Override
                public boolean offer(Runnable e) {
                    ThreadPoolExecutor executor = finalExecutor.getValue();
                    if (executor != null && executor.getPoolSize() < executor.getMaximumPoolSize()){
                        //the pool can still grow. So do not queue it here yet
                        return false;
                    }
                    return super.offer(e);
                }
            }, 
					new ThreadFactory(){
                        private int count = 0;
						@Override
						public Thread newThread(final Runnable r) {
							// The counter is per pool, giving names like the prefix, the pool name
							// and then 0, 1, 2 in order of creation.
							final String threadName = "PCNG_ThreadPool_" + name + "_" + (count++);
							Thread t = new Thread(r, threadName){
							    @Override
							    public void run() {
							        // Set inside the new thread itself, because ThreadLocals
							        // belong to the thread that sets them, and initJob and execute
							        // read them there.
							        localThreadPoolName.set(name); //so the thread pool name!
							        localThreadPoolOrigName.set(threadName);
							        super.run();
							    }
							};
							// Daemon threads, so idle pool threads do not keep the JVM alive.
							t.setDaemon(true);
							return t;
						}
					}, 
					new RejectedExecutionHandler(){
						@Override
						public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
							logger.error("A rejection happened when putting "+r+" to the threadpool. Sleep a little and add it again...");
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							executor.execute(r);
						}
			});
			executors.put(name, executor);
            finalExecutor.setValue(executor);
			// Pools configured with zero or a negative threshold get no entry, so their
			// RunningJobs keep the 10000ms default.
			if (warningIfRunningLongerThan > 0){
				executorsWarningTime.put(name, warningIfRunningLongerThan);
			}
		}
		return executor;
	}
	
	
	/**
	 * Logs size figures for each pool when info logging is on, then checks every job listed in
	 * runningJobs. Exceptions are printed, not thrown, because initJob calls this when it warns
	 * about a saturated pool.
	 */
	public void printStats(){
	    try {
    		if (logger.isInfoEnabled()){
    			logger.info("JobRunner has "+executors.size()+" thread pools");
    			for(String name: executors.keySet()){
    				ThreadPoolExecutor executor = executors.get(name);
    				logger.info("\tPool "+name+
    						": running: "+executor.getActiveCount()+
    						", queue size: " + executor.getQueue().size() + 
    						", current threads: "+executor.getPoolSize()+
    						", max: " + executor.getMaximumPoolSize() +
                            ", Core="+executor.getCorePoolSize());
    			}
    		}
    		logger.debug("Looking for any long running jobs....");
    		//check currently running job to see whether there are any long running jobs
    		//If so print the thread stack trace (like your were tracking real-time yourself)
    		List<RunningJob> jobsCopy;
    		// A copy is taken under the map's own lock, because printWarningIfNeeded can remove
    		// entries and iterating a synchronized map needs that lock.
    		synchronized(runningJobs){
    			jobsCopy = new ArrayList<RunningJob>(runningJobs.values());
    		}
    		for(RunningJob rj: jobsCopy){
    			rj.printWarningIfNeeded();
    		}
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }
	}
	
	/**
	 * A null name means DEFAULT_POOL. An unknown name is checked again under the JobRunner monitor
	 * and then created with 3 and 20 as config defaults.
	 */
	public ThreadPoolExecutor getExecutor(String name){
	    if (name == null){
	        name = DEFAULT_POOL;
	    }
	    
		ThreadPoolExecutor executor = executors.get(name);
        if (executor == null){
            synchronized(this){
            	executor = executors.get(name);
            	if (executor == null){
                    try{
                    	StringBuilder msg = new StringBuilder("ThreadPool ");
                    	msg.append(name).append(" does not exist!");
                        if (!autoCreateMissingPool){
                            // This exception is caught and printed a few lines below, so the
                            // caller never sees it and gets DEFAULT_POOL instead.
                            throw new RuntimeException(msg.toString());
                        }
                        logger.error(msg.toString());
                        executor = configPool(name, 3, 20, WARNING_IF_RUNNING_LONGER);

                    }catch(Throwable th){
                        th.printStackTrace();
                    }
            	}
            }

        }
        if (executor == null){
            //last chance
            executor = executors.get(DEFAULT_POOL);
        }
		return executor;
	}

	/**
	 * Registrations are per thread, so a provider applies only to jobs submitted from the thread
	 * that registered it. The set ignores duplicate registrations.
	 */
	public void register(ThreadLocalAware theadLocalAware){
		HashSet<ThreadLocalAware> awareProviders = theadLocalAwareProviders.get();
		if (awareProviders == null){
			awareProviders = new HashSet<ThreadLocalAware>();
			theadLocalAwareProviders.set(awareProviders);
		}
		awareProviders.add(theadLocalAware);
	}

	public void deRegister(ThreadLocalAware theadLocalAware){
		HashSet<ThreadLocalAware> awareProviders = theadLocalAwareProviders.get();
		if (awareProviders == null){
			return; //not register yet!
		}
		awareProviders.remove(theadLocalAware);
		// The ThreadLocal is dropped when the set becomes empty, so obtainJobContext returns null
		// quickly afterwards.
		if (awareProviders.size() == 0){
			theadLocalAwareProviders.remove();
		}
	}

	@SuppressWarnings("unchecked")
	public Object obtainJobContext(){
		
		HashSet<ThreadLocalAware> awareProviders = theadLocalAwareProviders.get();
		if (awareProviders == null){
			return null; //no need.
		}
		HashMap<ThreadLocalAware, Object> awareProvidersLocalObject = new HashMap<ThreadLocalAware, Object>();
		for(ThreadLocalAware provider: awareProviders){
			Object localObject = provider.prepare4AsyncRun();
			awareProvidersLocalObject.put(provider, localObject);
		}
		// Only reached with an empty map if the set is empty, which deRegister prevents by
		// removing the ThreadLocal.
		if (awareProvidersLocalObject.size() == 0){
			return null;
		}
		
		return awareProvidersLocalObject;
	}

    /**
     * Executable should be relatively fast as it will block the pool while running. 
     * You can also call initJob inside executable and continue whatever
     * @param executable
     */
    public void initLowPriorityJob(final Executable_WithReturn executable){
        // Adapts the returning variant by discarding the result, and also does not wait for
        // launch.
        initLowPriorityJob(new Executable(){
            @Override
            public void run() throws Exception {
                executable.run();
            }
        });
    }
    
    /**
     * @param executable
     */
    public void initLowPriorityJob(final Executable executable){
        initLowPriorityJob(executable, false);
    }
	/**
	 * Executable should be relatively fast as it will block the pool while running. 
	 * You can also call initJob inside executable and continue whatever
	 * @param executable
	 * @param wait4Launch - will wait until the executable has been started
	 */
	public void initLowPriorityJob(final Executable executable, boolean wait4Launch){
        // Counted down just before the executable starts, so with wait4Launch the caller knows the
        // job has left the queue.
        final CountDownLatch latch = new CountDownLatch(1);
	        
        Boolean old = suppressTaskWaitWarning.get();
        // Suppresses the saturation warning while submitting, because a queue on the single-core
        // lowest-priority pool is expected. The old value is restored in finally so the caller's
        // setting survives.
        suppressTaskWaitWarning.set(Boolean.TRUE);
        try{
			initJob(new Runnable(){
	            @Override
	            public void run() {
                    Boolean old = suppressTaskWaitWarning.get();
                    // Set again inside the worker thread, so jobs the executable submits from
                    // there also skip the saturation warning.
                    suppressTaskWaitWarning.set(Boolean.TRUE);
	                try{
	                    Thread.yield();
	                    latch.countDown();
	                    executable.run();
	                    Thread.yield();
	                }catch(Exception e){
	                    // Exceptions from the executable are printed, not thrown, because nobody
	                    // is waiting on the result.
	                    e.printStackTrace();
	                }finally{
	                    suppressTaskWaitWarning.set(old);
	                }
	            }
	        }, null, POOL_LOWEST_PRIORITY, null, false, true);
		}finally{
			suppressTaskWaitWarning.set(old);
		}
        if (wait4Launch){
            try {
                // An interrupt ends the wait early and the interrupt status is set again.
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
	}
	
	/**
	 * Runs in DEFAULT_POOL without capturing the caller's ThreadLocalAware context.
	 */
	public void initJob(Executable executable){
	    initJob(executable, DEFAULT_POOL);
	}
	
    public void initJob(Executable executable, String poolName){
        initJobWithContextChoice(executable, false, poolName);
    }
	
	/**
	 * 
	 * NOT A STRONG LOGIC HERE. depends on callers to tell you which is which
	 * @param executable
	 * @param withinContext
	 */
	public void initJobWithContextChoice(final Executable executable, boolean withinContext, String targetPool){
	    Object context = null;
	    if (withinContext){
	        context = obtainJobContext();
	    }
	    // Captures the stack where the job was submitted, so a failure in the worker can be traced
	    // back at debug level.
	    final Exception origStackTrace = new Exception();
	    initJob(new Runnable(){
            @Override
            public void run() {
                try{
                    executable.run();
                }catch(Exception e){
                    e.printStackTrace();
                    logger.debug("Original Stack Trace", origStackTrace);
                }
            }
            // Delegates to the executable so thread names and debug logs show the real job rather
            // than this anonymous wrapper.
            public String toString(){
                return executable.toString();
            }
	    }, context, targetPool, null);
	}
	
    
	public void initJob(Runnable job){
		initJob(job, DEFAULT_POOL);
	}
	
	public void initJob(Runnable job, String threadPoolName){
		initJob(job, null, threadPoolName, null);
	}
	
	@SuppressWarnings("unchecked")
	public void initJob(Runnable job, Object jobContext){
		initJob(job, jobContext, DEFAULT_POOL, null);
	}
	/**
	 * Init the runable job in another thread in the defined pool and the ready4 hook will be called
	 * 
	 * @param job
	 * @param jobContext
	 * @param threadPoolName
	 * @param stackTrace
	 */
	public void initJob(final Runnable job, Object jobContext, String threadPoolName, final Exception stackTrace){
		initJob(job, jobContext, threadPoolName, stackTrace, false, false);
	}
	@SuppressWarnings("unchecked")
	public void initJob(final Runnable job, Object jobContext, String threadPoolName, final Exception stackTrace, boolean blockingIfNeed2Wait, boolean forcePoolEvenIfPoolThreadAlready){
	    // Compared before the empty-name default is applied, so a null or empty name never matches
	    // and always goes to a pool.
	    if (!forcePoolEvenIfPoolThreadAlready && threadPoolName != null &&
	            threadPoolName.equals(localThreadPoolName.get())){
	        //exactly the same threadpool
	        execute(job, jobContext, true);
            return;
	    }
        if (StringUtil.getInstance().isEmpty(threadPoolName)){
            threadPoolName = DEFAULT_POOL;
        }
	    final long jobId = nextJobId();
		if (logger.isDebugEnabled()){
			logger.debug("ready to run job (JobRunner.jobId=" + jobId + "): " + job +
                   " from threadpool "+threadPoolName);
		}

		final ThreadPoolExecutor executor = getExecutor(threadPoolName);
		final RunningJob runningJob = new RunningJob(job, stackTrace, jobContext);
		// Looked up by the requested name. A pool that getExecutor created on demand has the
		// default threshold recorded under that name, while a pool configured with a threshold of
		// zero or below has no entry.
		final Long warningIfLongerThan = executorsWarningTime.get(threadPoolName);
	    if (warningIfLongerThan != null){
	        runningJob.setWarnIfLongerThan(warningIfLongerThan);
	    }

		if (blockingIfNeed2Wait){
		    //if there is no free spot yet, keep waiting
			while(executor.getActiveCount() >= executor.getMaximumPoolSize()){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}else{
			// Warns only when all threads are busy, the current thread has not suppressed the
			// warning, and the config flag is not set to false. The job is still submitted and
			// waits in the queue.
			if (executor.getActiveCount() >= executor.getMaximumPoolSize() &&
			        !Boolean.TRUE.equals(suppressTaskWaitWarning.get()) &&
			        (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.warn.threadpool.waiting", true))){
				PCNGUtil.warn("No Free Thread in the pool '" + threadPoolName + 
						"'. Pool stat: " + executor.getQueue().size() + " waiting, "
						+ executor.getActiveCount() + " running, "+ executor.getMaximumPoolSize() + " maximum. This job will have to wait.");
				printStats();
			}
		}
		
		executor.execute(runningJob);
	}

	/**
	 * Runs the job in the current thread, and a non-null jobContext must be a map produced by
	 * obtainJobContext.
	 */
	public void execute(Runnable job){
		execute(job, null);
	}

	@SuppressWarnings("unchecked")
	public void execute(final Runnable job, Object jobContext){
        execute(job, jobContext, false);
	}
	
	@SuppressWarnings("unchecked")
	private void execute(final Runnable job, Object jobContext, boolean directExecute){
		final String oldThreadName = Thread.currentThread().getName();
		String newThreadName = "Executing_"+job.toString();
		if (directExecute){
		    newThreadName = localThreadPoolOrigName.get() + "_" + newThreadName;
		}else{
	        newThreadName = oldThreadName+"_"+newThreadName;
		}
		
		Thread.currentThread().setName(newThreadName); //so if we have different job context...
		HashMap<ThreadLocalAware, Object> awareProvidersLocalObject = null;
		if (jobContext != null){
			// The cast assumes the provider map built by obtainJobContext; any other non-null
			// context fails with ClassCastException.
			HashMap<ThreadLocalAware, Object> jc = (HashMap<ThreadLocalAware, Object>)jobContext;
			awareProvidersLocalObject = new HashMap<ThreadLocalAware, Object>();
			for(ThreadLocalAware provider: jc.keySet()){
				Object o = provider.ready4AsyncRun(jc.get(provider));
				// Providers whose ready4AsyncRun returns null are not called back at the end.
				if (o != null){
					awareProvidersLocalObject.put(provider, o);
				}
			}
		}
		try{
			job.run();
		}finally{
			if (awareProvidersLocalObject != null){
				for(ThreadLocalAware provider: awareProvidersLocalObject.keySet()){
					provider.asyncRunFinished(awareProvidersLocalObject.get(provider));
				}
				awareProvidersLocalObject.clear();
			}
		    // Restores the name the thread had before this call, so nested executions unwind their
		    // names in order.
		    Thread.currentThread().setName(oldThreadName); //so if we have different job context...
		}
	}
	
	/**
	 * Adapts a returning job to the Executable variant by storing its result in a holder, which is
	 * read after the watch returns.
	 */
	public <T> T executeAndWatch4Time(Executable_WithReturn<T> job, long maxWait) throws Exception {
	    final ObjectHolder<T> o = new ObjectHolder<T>();
	    executeAndWatch4Time(new Executable(){
            @Override
            public void run() throws Exception {
                o.setValue(job.run());
            }
	    }, maxWait);
	    return o.getValue();
	}
	
	public void executeAndWatch4Time(Executable job, long maxWait) throws Exception {
	    executeAndWatch4Time(job, new TaskExecutionWatcherWithStaticLength(maxWait));
	}
	
	/**
	 * Runs the job in the current thread and interrupts it when the watcher says its time is up.
	 * @param job
	 * @param executionWatcher
	 * @throws Exception
	 */
	public void executeAndWatch4Time(final Executable job, TaskExecutionWatcher executionWatcher) throws Exception {
	    final ObjectHolder<Boolean> threadWasInteruppted = new ObjectHolder<Boolean>(false);
        final ObjectHolder<Boolean> jobFinished = new ObjectHolder<Boolean>(false);
        final ObjectHolder<TimerTask> timerTaskReceiver = new ObjectHolder<TimerTask>();
        try{
            scheduleTimeout(new ThreadInterruptor(
                            "Job " + job + " did not finished in configured time.", 
                            threadWasInteruppted,
                            jobFinished, 
                            job instanceof Interuptable ? (Interuptable)job : null), 
                    timerTaskReceiver, jobFinished, executionWatcher, 0);
            try{
                // Checked before running, so a thread that was already interrupted never starts
                // the job.
                if (Thread.currentThread().isInterrupted()){
                    throw new InterruptedException("Running thread is interuppted.");
                }
                job.run();
            }finally {
                synchronized(jobFinished){
                    jobFinished.setValue(true);
                }
                TimerTask tt = timerTaskReceiver.getValue();
                if (tt != null){
                    try{
                        // Cancelling only stops the next check; exceptions from cancel are
                        // ignored.
                        tt.cancel();
                    }catch(Throwable tx){
                    }
                }
            }
        }finally{
            if (threadWasInteruppted.getValue()){
                Thread.interrupted(); //clear the interrupt flag set by the timeout
            }
        }
	}
	
	 /**
     * Do not mess up the current thread
     * Uses new thread to execute
     * @param job
     * @param maxWait
     * @throws Exception
     */
    public void executeAndWatch4Time_AbsoluteNoStuck(final Executable job, final long maxWait) throws Exception {
        final ObjectHolder<Exception> exceptionOut = new ObjectHolder<Exception>();
        final CountDownLatch latch = new CountDownLatch(1);
        Thread th = new Thread(PCNGConfig.carryThreadLocals(new Runnable(){
            @Override
            public void run() {
                try{
                    executeAndWatch4Time(job, new TaskExecutionWatcherWithStaticLength(maxWait));
                } catch(Exception e){
                    // Errors other than Exception are wrapped so the caller always receives an
                    // Exception.
                    logger.error(e);
                    exceptionOut.setValue(e);
                } catch(Throwable th){
                    th.printStackTrace();
                    exceptionOut.setValue(new RuntimeException(th));
                } finally{
                    latch.countDown();
                }
            }
        }));
        th.setName(th.getName() + "-AsyncNoStuckThread-" + Thread.currentThread().getName() + "-job-"+job);
        th.start();
        boolean b = latch.await(maxWait, TimeUnit.MILLISECONDS);
        // The job's exception is checked before the timeout flag, so a failure that arrived in
        // time wins over the timeout.
        if (exceptionOut.getValue() != null){
            throw exceptionOut.getValue();
        }
        if (!b){
            String msg = "AsyncNoStuck thread " + th.getName() + " didn't finish in time.";
            logger.error(msg);
            tryInteruptJob(job);
            throw new RuntimeException(msg);
        }
    }
	

    public <T> T executeAndWatch4Time_AbsoluteNoStuck(Executable_WithReturn<T> job, long maxWait) throws Exception {
        return executeAndWatch4Time_AbsoluteNoStuck(job, maxWait, true);
    }
    
	 /**
     * Do not mess up the current thread
     * Uses new thread to execute
     * @param job
     * @param maxWait
     * @throws Exception
     */
    public <T> T executeAndWatch4Time_AbsoluteNoStuck(Executable_WithReturn<T> job, long maxWait, boolean mustBeSafe) throws Exception{
        return executeAndWatch4Time_AbsoluteNoStuck(job, maxWait, mustBeSafe, null);
    }
    
    /**
     * Runs the job in another thread. When the time is up, the caller is released (by the latch)
     * and an exception is thrown, while the job itself may still be running.
     * 
     * If mustBeSafe is true, the job runs in a new thread; otherwise it runs in POOL_NONE_STUCK.
     * 
     * @param job
     * @param maxWait
     * @param mustBeSafe - run in a new thread instead of the pool
     * @param exceptionThrower - creates the exception thrown on timeout (may be null)
     * @return
     * @throws Exception
     */
    public <T> T executeAndWatch4Time_AbsoluteNoStuck(Executable_WithReturn<T> job, long maxWait, boolean mustBeSafe, ObjectCallBack<String, Exception> exceptionThrower) throws Exception{
        final ObjectHolder<Exception> exceptionOut = new ObjectHolder<Exception>();
        final ObjectHolder<T> resultOut = new ObjectHolder<T>();
        final String threadName = "AsyncNoStuckThread-" + Thread.currentThread().getName() + "-job-"+job;
        final CountDownLatch latch = new CountDownLatch(1);
        // Stays null while a POOL_NONE_STUCK submission is still queued; the timeout message then
        // has no runner stack.
        final ObjectHolder<Thread> runnerThread = new ObjectHolder<Thread>();
        final ObjectHolder<ObjectObtainer<String>> statusRetriever = new ObjectHolder<ObjectObtainer<String>>();
        Runnable runnable = PCNGConfig.carryThreadLocals(new Runnable(){
            @Override
            public void run() {
                try{
                    runnerThread.setValue(Thread.currentThread());
                    // wrap2CatchLpStatus gives this runner thread its own status map, which
                    // addLoopStatus calls made during the job fill.
                    resultOut.setValue(wrap2CatchLpStatus(new ObjectCallBack<ObjectObtainer<String>, T>(){

                        @Override
                        public T get(ObjectObtainer<String> retriever) throws Exception {
                            statusRetriever.setValue(retriever);
                            return executeAndWatch4Time(job, maxWait);
                        }
                        
                    }));
                } catch(Exception e){
                    exceptionOut.setValue(e);
                }catch(Throwable th){
                    th.printStackTrace();
                    exceptionOut.setValue(new RuntimeException(th));
                } finally{
                    latch.countDown();
                }
            }
            
            // Names the task so pool logs and thread names show the caller and the job.
            public String toString(){
                return threadName;
            }
        });
        if (!mustBeSafe){
            //this one DOES not stuck
            initJob(runnable, POOL_NONE_STUCK);
        }else{
            //A new thread
            Thread th = new Thread(runnable);
            th.setName(th.getName() + "-" + threadName);
            th.start();
        }
        
        // The caller waits only maxWait here. The runner's own watcher also starts from maxWait,
        // but only once the runner has begun, so a queued job can outlast this wait.
        boolean b = latch.await(maxWait, TimeUnit.MILLISECONDS);
        if (!b){
            String msg = "AsyncNoStuck thread " + runnerThread.getValue() + " did not finish in " + TimeDisplayUtil.toLengthString4Debug(maxWait) + ". Throw exception and continue on.";
            if (runnerThread.getValue() != null){
                String logMsg = msg + ". Runner stack:\n" + PCNGUtil.getPrintableStackTraceOnly(runnerThread.getValue().getStackTrace()) + "\n";
                if (statusRetriever.getValue() == null){
                    logMsg += "No extra status (eg, from loop status receiver)";
                }else{
                    logMsg += statusRetriever.getValue().obtain();
                }
                logger.error(logMsg);
                msg = logMsg;
            }else{
                logger.error(msg);
            }
            
            Exception e;
            // Lets the caller choose the exception type. The callback gets the full message,
            // including the stack and statuses when they are known.
            if (exceptionThrower != null){
                e = exceptionThrower.get(msg);
            }else{
                e = new RuntimeException(msg);
            }
            throw e;
        }
        if (exceptionOut.getValue() != null){
            throw exceptionOut.getValue();
        }
        return resultOut.getValue();
    }
    
	/**
	 * Schedules a check after the watcher's current expected length. Each time it fires it
	 * reschedules itself with lpCount one higher. When the length is zero or below it interrupts
	 * now and checks again after 30s. If the length is below -120000, it checks again after 10s.
	 */
	private static void scheduleTimeout(final Runnable doInteruppt, final ObjectHolder<TimerTask> timerTaskReceiver, final ObjectHolder<Boolean> jobFinished, final TaskExecutionWatcher executionWatcher, final int lpCount) {
        // Stops when the job has finished, so no further timer tasks are created.
        if (jobFinished.getValue()){
            return;
        }
        long expectedFinishTime = executionWatcher.getCurrentExpectedExecutionLengthInMs();
        if (expectedFinishTime <= 0){
            logger.warn("Expected finished time is " + expectedFinishTime + " from " + executionWatcher + ", which is less than zero now. Do the interrupt.");
            // The interrupt runs synchronously in the calling thread; the first time, that is the
            // thread of executeAndWatch4Time itself when the watcher already reports no time.
            doInteruppt.run();
            if (jobFinished.getValue()){
                return;//done
            }
            if (expectedFinishTime < -120000){
                //it has been a while
                //a very long time, meaning it never respect the interrupt
                expectedFinishTime = 10 * 1000; //check each 10 seconds
            }else{
                expectedFinishTime = 30 * 1000;
            }
        }
        // lpCount is zero only for the first scheduling, so the warning marks a job that is still
        // running after an earlier check.
        if (lpCount > 0){
            logger.warn("Running thread is not done. Will force sleep " + expectedFinishTime + "ms and check again");
        }
        TimerTask timerTask = new TimerTask(){
            public void run() {
                scheduleTimeout(doInteruppt, timerTaskReceiver, jobFinished, executionWatcher, lpCount + 1);
            }
        };
        // Under the job's lock, so a job that ends now cannot cancel the task before it is scheduled.
        synchronized(jobFinished){
            if (jobFinished.getValue()){
                return;
            }
            timerTaskReceiver.setValue(timerTask);
            // Stored before scheduling, so executeAndWatch4Time's finally always cancels the
            // latest task.
            TimerInterface.Util.getTimer().schedule(timerTask, expectedFinishTime);
        }
    }

    /**
	 * Commit the outside transaction (if has) and start a new
	 * when done, start a new if it was in a transaction outside
	 * @param job
	 * @param maxWait
	 * @throws Exception
	 */
	public void executeNonTransactionalJobAndWatch4TimeAndTransaction(Executable job, long maxWait) throws Exception {
        boolean hadTransaction = ThreadLocalBase.commitTransaction(true);
		try{
		    executeAndWatch4Time(job, maxWait);
		}finally{
		    if (hadTransaction){
		        ThreadLocalBase.startTransaction();
		    }
		}
	}
	
    /**
     * Same as the Executable version but returns the job's result; the transaction restart still
     * runs in finally.
     */
    public <T> T executeNonTransactionalJobAndWatch4TimeAndTransaction(Executable_WithReturn<T> job, long maxWait) throws Exception {
        boolean hadTransaction = ThreadLocalBase.commitTransaction(true);
        try{
            return executeAndWatch4Time(job, maxWait);
        }finally{
            if (hadTransaction){
                ThreadLocalBase.startTransaction();
            }
        }
    }
    
	/**
	 * run a long running job in its own thread.
	 * @param runnable
	 */
	public Thread initLongRunningJob(final Executable runnable){
        return initLongRunningJob(new Runnable(){
            @Override
            public void run() {
                try{
                    runnable.run();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
	}
	/**
	 * Starts a dedicated, non-pool thread at once. If the caller has a thread-local subscriber,
	 * the job runs through wrap4Subscriber with it, and any Throwable is rethrown as a
	 * RuntimeException in the new thread.
	 */
	public Thread initLongRunningJob(final Runnable runnable){
	    final SubscriberBO sbo = PCNGConfig.getThreadLocalSubscriber();
		Thread job = new Thread(sbo == null ? runnable : new Runnable(){
            @Override
            public void run() {
                try {
                    PCNGConfig.wrap4Subscriber(sbo, new Executable(){

                        @Override
                        public void run() throws Exception {
                            runnable.run();
                        }
                        
                    });
                } catch (Throwable e) {
                    throw new RuntimeException(e); 
                }
            }
        }, "pcng.long.running." + (longRunningThreadCount++));
		job.start();
		return job;
	}
	
	/**
	 * the thread will keep run while this LongRunJob runs!!
	 * @param runnable
	 * @return
	 */
    public Thread initLongRunningJob(final LongRunJob runnable){
        Thread job = new Thread(new Runnable(){
            public void run() {
                Thread.currentThread().setName(runnable.getClass().getSimpleName());
                while (true){
                    try {
                        logger.info("Sleep a bit before try load jobs...");
                        Object wait4LoadSleeper = runnable.getSleepOnObject();
                        if (wait4LoadSleeper == null){
                            wait4LoadSleeper = runnable;
                        }
                        // Calling notify on the sleep object while holding its monitor wakes this
                        // thread early so runOnce runs sooner.
                        synchronized(wait4LoadSleeper){
                            wait4LoadSleeper.wait(runnable.getInterval());
                        }
    
                    } catch (InterruptedException ie) {
                        // The InterruptedException clears the thread's interrupt flag, so an
                        // interrupt during the wait does not stop the loop, and runOnce still
                        // runs.
                        ie.printStackTrace();
                    }
                    try{
                        runnable.runOnce();
                    }catch(Throwable th){
                        logger.warn("Unhandled exception from long run job " + runnable, th);
                        break;//a failed run leaves this thread
                    }finally{
                        // Thread.interrupted also clears the flag. A pending interrupt leads to a
                        // fresh replacement thread rather than one left in an interrupted state.
                        if (Thread.interrupted()){
                            logger.warn("Thread was interupted while doing long running for " + runnable + ". Break out to start a new thread.");
                            break;//done here with this job
                        }
                    }
                }
                //Using a new thread in case the current thread was interruppted there
                //the new thread will be fresh!
                if (runnable.getInterval() > 0){
                    initLongRunningJob(runnable);
                }
            }
        }, "pcng.long.running." + (longRunningThreadCount++));
        job.start();
        return job;
    }
	
	
	/**
	 * Sleeps between 100ms and 4000ms.
	 */
	public static void sleepRandomLength_Quick() throws Exception{
		sleepRandomLength(100, 4000);
	}
	public static void sleepRandomLength(long min, long max) throws Exception {
		// Uniform in min up to but excluding max. For example, min 100 and max 4000 with a random
		// value of 0.5 gives 2050ms.
		long sleep = (long)(min + Math.random() * (max - min));
		logger.warn("Sleep for random length of "+sleep+"ms");
		Thread.sleep(sleep);
	}
	
	public static JobRunner getInstance(){
		return instance;
	}
	

	/**
	 * Runs the job, retrying (up to 200 times, 60ms apart) when it fails with
	 * ArrayIndexOutOfBoundsException, ConcurrentModificationException or NoSuchElementException.
	 * The last of these exceptions is thrown if all attempts fail.
	 * @return the result of the job
	 */
	public <T> T concurrentSafe(Executable_WithReturn<T> job) throws Exception{
		int count = 200;
		Exception lastEx = null;
		for(int i=0; i<count; i++){
			try{
				return job.run();
			}catch(ArrayIndexOutOfBoundsException aie){
				lastEx= aie;
				Thread.sleep(60);
			}catch(ConcurrentModificationException cme){
				lastEx= cme;
				Thread.sleep(60);
			}catch(NoSuchElementException nme){
				lastEx= nme;
				Thread.sleep(60);
			}
		}
		throw lastEx;
	}
	
	/**
	 * Same retry loop as the returning variant, for jobs with no result.
	 */
	public void concurrentSafe(Executable job) throws Exception{
		int count = 200;
		Exception lastEx = null;
		for(int i=0; i<count; i++){
			try{
				job.run();
				return;
			}catch(ArrayIndexOutOfBoundsException aie){
				lastEx= aie;
				Thread.sleep(60);
			}catch(ConcurrentModificationException cme){
				lastEx= cme;
				Thread.sleep(60);
			}catch(NoSuchElementException nme){
				lastEx= nme;
				Thread.sleep(60);
			}
		}
		throw lastEx;

	}
	
	/**
	 * Adapts a Runnable and passes RuntimeExceptions through unchanged.
	 */
	public void concurrentSafe(final Runnable job){
        try {
            concurrentSafe(new Executable() {
                public void run() throws Exception {
                    job.run();
                }
            });
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e); // checked exception not on interface!
        }
	}
	
	/**
	 * prepare4AsyncRun runs in the submitting thread during obtainJobContext. Its result is later
	 * passed to ready4AsyncRun in the running thread, whose non-null result then goes to
	 * asyncRunFinished there.
	 */
	public interface ThreadLocalAware<T>{

		/**
		 * This method will be called in the thread that INIT the JOB.
		 * collect information here
		 * It can return null if it has nothing to add to the other thread
		 */
		public T prepare4AsyncRun();

		/**
		 * This method will be called in the new thread that RUN the job.
		 * The info will be passed from prepare4AsyncRun
		 * It can return null for no context needed in the run thread
		 */
		public T ready4AsyncRun(T localObject);
		
		/**
		 * Called in the thread that ran the job, after it finished, with the object from ready4AsyncRun
		 */
		public void asyncRunFinished(T localObject);
	}
	
	public interface ThreadExecutor{
		public void runIt(Runnable job);
	}

    /**
     * @return The old value
     */
    public static boolean suppressTaskWaitWarning(boolean b){
        Boolean old = suppressTaskWaitWarning.get();
        suppressTaskWaitWarning.set(b);
        if (old == null){
            old = false; //must be false at this time
        }
        return old;
    }
    
    /**
     * Appends a dash and tname to the current thread's name while the job runs and restores the
     * name afterwards, even on failure.
     */
    public static <T> T wrapThreadName(String tname, Executable_WithReturn<T> e) throws Exception {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(oldName + "-" + tname);
        try{
            return e.run();
        }finally{
            Thread.currentThread().setName(oldName);
        }
    }
    public static void wrapThreadName(String tname, Executable e) throws Exception {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(oldName + "-" + tname);
        try{
            e.run();
        }finally{
            Thread.currentThread().setName(oldName);
        }
    }

    public boolean isAutoCreateMissingPool () {
        return autoCreateMissingPool;
    }

    public void setAutoCreateMissingPool (boolean autoCreateMissingPool) {
        this.autoCreateMissingPool = autoCreateMissingPool;
    }

    /**
     * Timer task that interrupts the thread that built it, which is the thread running the watched
     * job, unless that job has already been marked finished.
     */
    private static class ThreadInterruptor implements Runnable{

        /**
         * Created at construction, so the warning shows where the watch began.
         */
        final Exception stackTrace = new Exception();
        final Thread runningThread = Thread.currentThread();
        final ObjectHolder<Boolean> threadWasInteruppted;
        final ObjectHolder<Boolean> jobFinished;
        final String warningMsg;
        Interuptable interuptable;

        public ThreadInterruptor(String warningMsg, 
                ObjectHolder<Boolean> threadWasInteruppted,
                ObjectHolder<Boolean> jobFinished, 
                Interuptable interuptable) {
            this.warningMsg = warningMsg;
            this.threadWasInteruppted = threadWasInteruppted;
            this.jobFinished = jobFinished;
            this.interuptable = interuptable;
        }

        public void run(){
            // Holding the job's lock keeps the check and the interrupt atomic against
            // executeAndWatch4Time's finally, so a thread that has finished its job is never
            // interrupted.
            synchronized(jobFinished){
                if (jobFinished.getValue()){
                    logger.debug("Job has finsihed. No interrupt.");
                    return;
                }
                printWarning();
                // Set before the interrupt, so executeAndWatch4Time knows to clear the interrupt
                // flag afterwards.
                threadWasInteruppted.setValue(true);
                runningThread.interrupt();
            }
            // Called outside the lock, so the job's doInterupt cannot block the job from marking
            // itself finished.
            tryInteruptJob(interuptable);
        }

        /**
         * Logs the watched thread's current stack, the timer thread's stack and the trace from
         * construction together.
         */
        private void printWarning() {
            StringBuilder sb = new StringBuilder(warningMsg);
            sb.append(" Interuppt the thread (current stacktrace:\n");
            sb.append("Thread: ").append(runningThread.getName()).append("\n");
            sb.append(com.fenvaza.util.PCNGUtil.getPrintableStackTraceOnly(runningThread.getStackTrace())).append("\n");
            sb.append("my stacktrace:\n");
            sb.append(com.fenvaza.util.PCNGUtil.getPrintableStackTraceOnly(Thread.currentThread().getStackTrace())).append("\n");
            PCNGUtil.warn(sb.toString() + "). Original stack trace:", stackTrace);
        }

    }

    /**
     * Does nothing for objects that do not implement Interuptable, including null; failures in
     * doInterupt are only printed.
     */
    private static void tryInteruptJob(Object job) {
        if (job instanceof Interuptable){
            try {
                ((Interuptable)job).doInterupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Installs a status map for the current thread unless one already exists, then hands the
     * callback a retriever that formats every status list. Only the call that created the map
     * clears it, so nested calls share the outer map.
     */
    public static <T> T wrap2CatchLpStatus(ObjectCallBack<ObjectObtainer<String>, T> cb) throws Exception{
        //work with separate maps in the same thread. since it is not easy to know who (jobnewrunner, timer task, etc) is prepare4AsyncRun and who ready4AsyncRun!!
        boolean createdByMe = false;
        Map<String,List<String>> statuses = lpStatusReceiver.get();
        if (statuses == null){
            statuses = new HashMap<String,List<String>>();
            lpStatusReceiver.set(statuses);
            createdByMe = true;
        }
        try{
            // The retriever keeps its own reference to the map, so it still works from the
            // caller's thread, which is how the AbsoluteNoStuck timeout reads it.
            final Map<String,List<String>> statusMapCopy = statuses;
            return cb.get(new ObjectObtainer<String>(){
                @Override
                public String obtain() throws Exception {
                    StringBuilder sb = new StringBuilder("Lp status:");
                    try{
                        for(String k: statusMapCopy.keySet()){
                            sb.append(k).append(":");
                            List<String> l = statusMapCopy.get(k);
                            for(int i=0; i<l.size(); i++){
                                sb.append("\n\t").append(i).append(": ").append(l.get(i));
                            }
                        }
                    }catch(Exception e){
                        sb.append(PCNGUtil.getPrintableStackTrace(e));
                    }
                    return sb.toString();
                }
            });
        }finally{
            if (createdByMe){
                lpStatusReceiver.set(null);
            }
        }
    }
    
    /**
     * Does nothing unless the current thread is inside wrap2CatchLpStatus. Each value is prefixed
     * with the current date, and lists only grow.
     */
    public static void addLoopStatus(String statusName, String statusValue){
        Map<String,List<String>> statuses = lpStatusReceiver.get();
        if (statuses != null){
            statusValue = new Date() + ": " + statusValue;
            List<String> statusList = statuses.get(statusName);
            if (statusList == null){
                statusList = new ArrayList<String>();
                statuses.put(statusName, statusList);
            }
            statusList.add(statusValue);
        }
    }
}
