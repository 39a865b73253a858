/*
 * Keeps a per-thread map of closeable resources and uses it to bind a JTA UserTransaction to the
 * current thread. startTransaction looks the transaction up through JNDI, begins it and stores it
 * together with a start timestamp. hasTransactionStarted inspects its status, and
 * commitTransaction commits or rolls it back, then closes every stored resource and drops the
 * thread's map. One static custom cleaner, shared by all threads, is called after every
 * commitTransaction and by forceCleanUpTransaction. commitTransaction is the only method that
 * empties the whole store, so each startTransaction needs a matching commitTransaction on the same
 * thread.
 */
package com.fenvaza.util;

import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.closers.Closeable;
import com.fenvaza.util.closers.StoredCLoseableObject;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

public class ThreadLocalBase
{
    private static final Logger logger = Logger.getLogger(ThreadLocalBase.class);
    
    private static final String TRANSACTION_OBJ = "pcng.transaction";

    /**
     * One map per thread, created lazily by getLocalStore and set back to null by
     * commitTransaction, so each transaction cycle on a thread starts with a fresh map.
     */
    private static final ThreadLocal<HashMap<String,Closeable>> localCLoseableObjects = new ThreadLocal<HashMap<String,Closeable>>();
    
    /**
     * Static, not per thread; it can be set only once, through setCustomTransactionCleaner.
     */
    private static CallBack2<Boolean> customTransactionCleaner;

    /**
     * Wraps the transaction so it can live in the Closeable store; closing the holder commits
     * whatever transaction it still holds.
     */
    private static class TransactionObjectHolder implements Closeable {
    	UserTransaction trans;
    	Exception transactionCreatedAt;
    	public TransactionObjectHolder(UserTransaction trans) {
    		this.trans = trans;
    		// Creating an Exception records the stack at the point the transaction was begun; this
    		// happens only with debug logging on, otherwise the field stays null.
    		if(logger.isDebugEnabled())
    			this.transactionCreatedAt = new Exception();
    	}
    	@Override
    	public void close() {
    		if(trans != null) {
    			try {
    				trans.commit();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		trans = null;
    	}
    	public void clear() {
    		this.trans = null;
    		transactionCreatedAt = null;
    	}
    	public Exception getTransactionCreatedAt() {
    		return transactionCreatedAt;
    	}
    }
    
    /**
     * Returns null when the thread has no store, no holder or a cleared holder; it never creates
     * the store.
     */
    private static UserTransaction getThreadLocalTransaction()
    {
    	HashMap<String,Closeable> localStore = localCLoseableObjects.get();
    	if(localStore == null) return null;
    	TransactionObjectHolder holder = (TransactionObjectHolder)localStore.get(TRANSACTION_OBJ);
    	if(holder == null) return null;
    	return holder.trans;
    }
    
    /**
     * -1 means no start time is recorded for this thread.
     */
    public static long getTransactionStartedAt() {
    	StoredCLoseableObject<Long> stored = (StoredCLoseableObject<Long>)getLocalObject("__transaction_started_at");
    	if(stored == null) return -1;
    	return stored.getValue();
    }
    
    public static void clearTransactionStartedAt() {
    	HashMap<String,Closeable> localStore = localCLoseableObjects.get();
    	if(localStore == null) return;
    	localStore.remove("__transaction_started_at");
    }
    
    /**
     * Uses the non-overwriting put, so an existing start-time entry makes this throw; the other
     * paths clear that entry whenever the transaction turns out not to be active.
     */
    private static void markTransactionStarted() {
    	putLocalObject("__transaction_started_at", new StoredCLoseableObject(System.currentTimeMillis()));
    }
    
    /**
     * Best effort check of the thread local transaction status.
     */
    public static boolean hasTransactionStarted() {
    	UserTransaction utx = getThreadLocalTransaction();
    	if(utx == null) return false;
    	
        try
        {
			int status = utx.getStatus();
			logger.debug("Local thread transaction status is " +  status + ". It was started " + (System.currentTimeMillis() - getTransactionStartedAt() ) + "ms ago.");
			
			// Only STATUS_ACTIVE counts as started. Prepared, preparing and no-transaction states
			// clear the start time and return false. Rolled-back and every other status fall
			// through to run the custom cleaner with false before returning false. The holder
			// itself stays in the store in all of these cases.
			switch(status)
			{
				case Status.STATUS_ACTIVE: 
					logger.debug("Good, transaction is active.");
					return true;
				case Status.STATUS_PREPARED: 
				case Status.STATUS_PREPARING: 
					logger.debug("Transaction status is prepared or preparing. Treat as no transaction?");
					clearTransactionStartedAt();
					return false;
				case Status.STATUS_NO_TRANSACTION:
					logger.warn("Transaction status is no transaction.");
					clearTransactionStartedAt();
					return false;
				case Status.STATUS_ROLLEDBACK:
					logger.error("Transaction has been rolled back.");
					break;
			}
			PCNGUtil.warn("Hmm, unhandled transaction status: " + status);
			ThreadLocalBase.forceCleanUpTransaction();
			clearTransactionStartedAt();
			return false;
		} catch (SystemException e) {
			e.printStackTrace();
			clearTransactionStartedAt();
			return false;
		}
    }
    
    /**
     * Commits the existing transaction and starts a new one
     */
    public static void restartTransaction() {
    	// Committing with commit=true also releases every other thread-local resource before the
    	// fresh transaction begins.
    	commitTransaction(true);
    	Thread.yield();
    	startTransaction();
    }
    
    public static void startTransaction()
    {
        // An active transaction makes this a no-op, so nested calls reuse the outer transaction.
        if(hasTransactionStarted()) {
        	logger.debug("Trying to start transactipon, but there is one already. Ignore this request.");
			return;
        }     
        
        try
        {
        	logger.debug("Preparing to start a new transaction...");
	        Context context = new InitialContext();
	        UserTransaction utx;
	        try {
	        	utx = (UserTransaction) context.lookup("/UserTransaction");
	        } finally {
	        	context.close();
	        }
	        
	        try
	        {
	        	utx.begin();
	        	logger.debug("A transaction was started successfully.");
	        } catch(NotSupportedException nse) {

        		// Under JTA, begin throws NotSupportedException when the thread is already tied to
        		// a transaction; that case is only logged, and the holder is still stored below.
        		if(logger.isDebugEnabled()) nse.printStackTrace();
        		logger.warn("There seems to be one transaction already. This exception can be ignored. " + nse.getMessage());
	        }
	        // Stored with a plain put rather than putLocalObject, so any earlier holder under this
	        // key is replaced without being closed.
	        getLocalStore().put(TRANSACTION_OBJ, new TransactionObjectHolder(utx));
	        markTransactionStarted();
        }
        catch(Throwable e)
        {
        	// Any failure here is rethrown as a RuntimeException, including the one from a
        	// start-time entry that is already present.
        	logger.warn("Unknown exception when starting a transaction. No idea what happened.", e);
        	throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns true only when a holder with a live transaction was found and processed, even if the
     * commit itself failed; otherwise it returns false. On every path all stored resources are
     * closed, the map is dropped and the custom cleaner runs with the commit flag.
     */
    public static boolean commitTransaction(boolean commit)
    {
        try
        {
	    	HashMap<String,Closeable> store = localCLoseableObjects.get();
	    	if(store==null) 
	    	{
	    		logger.debug("Nothing to commit. Thread local store is null.");
	    		return false;
	    	}
	    	
	    	try
	    	{
		    	logger.debug("There are " + store.size() + " transactional objects in thread local store. Closing them...");	            
		        TransactionObjectHolder holder = (TransactionObjectHolder)store.get(TRANSACTION_OBJ);
	            if(holder!=null)
	            {
	            	UserTransaction utx = holder.trans;
	            	if(utx != null)
	            	{
	            		logger.debug("committing transaction. commit=" + commit + " ...");
	            		boolean done = true;
		            	try
		            	{
			            	int status = utx.getStatus();
			            	
			            	boolean gotit = false;
			            	// Committed, committing, no-transaction and rolling-back states leave
			            	// nothing to end. Rolled-back, marked-rollback and every other status,
			            	// ACTIVE included, leave gotit false, so a commit or rollback is
			            	// attempted.
			            	switch(status)
			            	{
				            	case Status.STATUS_COMMITTED:
				            		logger.debug("Transaction has been commited already.");
				            		gotit = true;
				            		break;
				            	case Status.STATUS_COMMITTING:
				            		logger.debug("Transaction is being commited already.");
				            		gotit = true;
				            		break;
				            	case Status.STATUS_NO_TRANSACTION:
				            		logger.debug("There no transaction yet. Nothing to do");
				            		gotit = true;
				            		clearTransactionStartedAt();
				            		break;
				            	case Status.STATUS_ROLLEDBACK:
				            		logger.debug("Transaction has been rolled back already.");
				            		clearTransactionStartedAt();
				            		break;
				            	case Status.STATUS_ROLLING_BACK:
				            		logger.debug("Transaction is being rolled back...");
				            		gotit = true;
				            		clearTransactionStartedAt();
				            		break;
				            	// With commit=true, a transaction marked for rollback cannot
				            	// commit: JTA's commit then throws RollbackException, and done
				            	// becomes false.
				            	case Status.STATUS_MARKED_ROLLBACK:
				            		logger.debug("Transaction is marked for rollback. Proceed to end it.");
				            		gotit = false;
				            		clearTransactionStartedAt();
				            		break;
					    		default: break;
			            	}
			            	
			            	if(!gotit)
			            	{
			            		logger.debug("There are some transactional activity. Proceed...");
				            	if(commit)
				            	{
				            		try {
				            			utx.commit();
				            		} catch(RollbackException re) {
				            			logger.warn("The transaction was rolled back instead of committed.", re);
				            			done = false;
				            		} catch(IllegalStateException ise) {
				            			logger.warn("There were no transaction yet. Ignore this exceptoion", ise);
				            		}
				            	}
				            	else
				            	{
				            		logger.warn("Rolling back on some transactions as requested...");
				            		try
				            		{
				            			utx.rollback();
				            		}
				            		catch(IllegalStateException ise)
				            		{
				            			logger.warn("Caught IllegalStateException when rollback. There seems to be no transaction yet. Ignored", ise);
				            		}
				            	}
			            	}
		            	}
		            	catch(Exception e)
		            	{
		            		PCNGUtil.warn("Problem when committing transaction, but nothing we can do now.", e);
		            		done = false;
		            	}
		            	
		            	// clear runs before close so that close finds no transaction and does not
		            	// commit a second time; the holder is then removed so the sweep below does
		            	// not close it again.
		            	holder.clear();
		            	holder.close();
		            	store.remove(TRANSACTION_OBJ);
		            	if(done) logger.debug("Good, transaction was " + (commit ? "committed" : "rolled back") + " successfully.");
		            	return true;
	            	}
	            	else
	            	{
	            		logger.debug("Notihng to commit. The utx object has been released.");
	            	}
	            }
	            else
	            {
	            	logger.debug("Nothing to commit. The utx holder is not found.");
	            }
	    	}
	    	finally
	    	{
	    		// Runs on every path, including the early return above: each remaining resource is
	    		// closed through CloseHelper and the thread's map is reset to null.
	    		Iterator<Closeable> iter = store.values().iterator();
	    		while(iter.hasNext())
	    		{
	    			CloseHelper.close(iter.next());
	    		}
	    		store.clear();
	    		localCLoseableObjects.set(null);
	    		logger.debug("All local transactional reosurces has been commited and released");
	    	}
	    	return false;
        }
        finally
        {
        	// Runs even when the thread had no store, so the cleaner sees every commit and
        	// rollback request.
        	if(customTransactionCleaner!=null)
        	{
        		try
                {
        			customTransactionCleaner.onCallBack(commit);
                }
        		catch (Exception e)
                {
        			e.printStackTrace();
                }
        	}
        }
    }

    /**
     * Creates and installs the map on first use; writers go through this, while readers use the
     * thread local directly so that a lookup never creates a map.
     */
    private static HashMap<String,Closeable> getLocalStore()
    {
        HashMap<String,Closeable> localStore = localCLoseableObjects.get();
        if(localStore == null) {
        	localStore = new HashMap<String,Closeable>();
            localCLoseableObjects.set(localStore);
        }
        return localStore;
    }
    
    /*
     * return the thread local store. Used for re-execution support;
     */
    public static Object getLocalStore4Reexecution()
    {
    	// Returns the same live map, typed as Object.
    	return getLocalStore();
    }
    
    public static Closeable getLocalObject(String name)
    {
    	// Looks the entry up without creating a store.
    	HashMap<String,Closeable> localStore = localCLoseableObjects.get();
    	if(localStore == null) return null;
    	return localStore.get(name);
    }
    
    /**
     * set to close when done
     */
    public static Object putLocalObject(String name, Closeable closeable)
    {
    	// Overwriting is off by default, so a second put under the same name throws.
    	return putLocalObject(name, closeable, false);
    }
    
    /**
     * A null closeable removes and closes the named entry and returns it. Otherwise, without
     * overwrite, an existing entry makes it throw and the old object stays in place.
     */
    public static Object putLocalObject(String name, Closeable closeable, boolean allowOverwrite)
    {
    	if(closeable==null)
    	{
    		HashMap<String,Closeable> localStore = localCLoseableObjects.get();
    		if(localStore == null) return null;
    		
    		Closeable obj = localStore.remove(name);
    		if(obj!=null)
    		{
    			try
                {
    				obj.close();
                }
    			catch (Exception e)
                {
    				PCNGUtil.warn("Problem when closing an existing thread local object.", e);
                }
    		}
    		return obj;
    	}
        // With allowOverwrite true, HashMap.put returns the replaced object, but that object is
        // not closed.
        if(!allowOverwrite && getLocalStore().get(name)!=null)
        {
        	throw new RuntimeException("Replacing an existing local resource of " + name);
        }
    	return getLocalStore().put(name, closeable);
    }
    
    /**
     * Closes the thread's CloseHelper if one exists, leaving it in the store; it never creates
     * one.
     */
    public static void closeThreadLocal() {
        CloseHelper closer = getThreadLocalCloser(false);
    	if (closer!=null) closer.close();
    }
    
    /**
     * Registers t with the thread's CloseHelper, creating the helper on first use; the helper is
     * closed by closeThreadLocal or by the final sweep in commitTransaction.
     */
    public static <T> T lateClose(T t) {
    	return getThreadLocalCloser().add2(t);
    }
    
    public static CloseHelper getThreadLocalCloser() {
    	return getThreadLocalCloser(true);
    }
    
    private static CloseHelper getThreadLocalCloser(boolean create) {
    	String LOCAL_CLOSER_HELPER="LOCAL_CLOSER_HELPER";
    	CloseHelper localCloser = (CloseHelper) getLocalObject(LOCAL_CLOSER_HELPER);
    	if (localCloser==null && create) {
    		localCloser = new CloseHelper();
    		// The non-overwriting put cannot throw here, because the lookup above found no entry.
    		ThreadLocalBase.putLocalObject(LOCAL_CLOSER_HELPER, localCloser);
    	}
    	return localCloser;
    }
    
    public static CallBack2<Boolean> getCustomTransactionCleaner()
    {
    	return customTransactionCleaner;
    }
    
    public static void setCustomTransactionCleaner(CallBack2<Boolean> customTransactionCleaner)
    {
    	// Set-once: a second call throws even with the same cleaner, while a null argument when
    	// nothing is set leaves it unset.
    	if(ThreadLocalBase.customTransactionCleaner!=null)
    	{
    		throw new RuntimeException("ThreadLocalBase." + "customTransactionCleaner is already set.");
    	}
		ThreadLocalBase.customTransactionCleaner = customTransactionCleaner;
	}
    
    /**
     * Calls the cleaner with false without touching the thread-local store; any exception is
     * printed and swallowed.
     */
    public static void forceCleanUpTransaction()
    {
    	if(customTransactionCleaner!=null)
    	{
    		try
            {
    			customTransactionCleaner.onCallBack(false);
            }
    		catch (Exception e)
            {
	            e.printStackTrace();
            }
    	}
    }
    
}
