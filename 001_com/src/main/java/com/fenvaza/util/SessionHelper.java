/*
 * Saves the status objects of registered providers to files in the configured temp directory and
 * restores them when a provider registers. register pairs each name with a saver that serializes
 * provider.getStatus() to "pcng.status.<safe name>.status", gives that saver to the provider, and
 * passes any existing file back through receiveInitStatus. The singleton's constructor adds a
 * periodic checker to DisasterRecoveryAgent that runs every registered saver at the configured
 * interval, on non-master nodes too.
 */
package com.fenvaza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SessionHelper
{
	private final static Logger logger = Logger.getLogger(SessionHelper.class);
	private static final SessionHelper instance = new SessionHelper();
	
	/**
	 * Synchronized because register can add entries while the checker thread reads them. The
	 * checker also iterates over a copy of the key set.
	 */
	private Map<String, SessionStatusSaver> savers = Collections.synchronizedMap(new HashMap<String, SessionStatusSaver>());
	
	public static SessionHelper getInstance()
	{
		return instance;
	}
	
	private SessionHelper() 
	{
		DisasterRecoveryAgent.getInstance().add(new DisasterRecoveryAgent.PeriodicChecker()
		{
			@Override
			public boolean isShouldRunEvenNotMaster()
			{
				return true;
			}

			@Override
			public String check() throws Exception
			{
				logger.debug("Saving all status objects...");
				for (String name : new ArrayList<String>(savers.keySet()))
				{
					logger.debug("Saving status for " + name + " ...");
					SessionStatusSaver saver = savers.get(name);
					try
					{
						// A failure in one saver is logged, and the remaining savers still run.
						saver.saveNow();
					}
					catch (Throwable th)
					{
						PCNGUtil.warn("Problem when saving status for " + name, th);
					}
				}
				
				logger.debug("Saved all status.");
				return null;
			}
			
			@Override
			public long getCallInterval()
			{
				// Converts minutes to milliseconds: the default 10.0 gives 600000, and 0.5 gives
				// 30000.
				return (long) (PCNGConfig.getInstance().getConfigAsFloat("quavibex.session.saver.interval.in.min", 10.0f) * 60000);
			}
		});
	}
	
	public void register(String name, final SessionStatusProvider provider)
	{
		final File f = new File(PCNGConfig.getInstance().getTmpDir(), "pcng.status." + PCNGUtil.toSafeFileName(name, true) + ".status");
		
		SessionStatusSaver saver = new SessionStatusSaver()
		{
			@Override
			public void saveNow() throws Exception
			{
				// Each save overwrites the whole file.
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				try
				{
					oos.writeObject(provider.getStatus());
				}
				finally
				{
					oos.close();
					fos.close();
				}
			}
		};
		
		// Registering the same name again replaces the earlier saver, and both savers target the
		// same file.
		savers.put(name, saver);
		
		provider.setSaver(saver);
		
		// The saver is already attached before the stored status is read back.
		if (f.exists())
		{
			try
			{
				FileInputStream fis = new FileInputStream(f);
				ObjectInputStream ois = null;
				try
				{
					ois = new ObjectInputStream(fis);
					Serializable initStatus = (Serializable) ois.readObject();
					provider.receiveInitStatus(initStatus);
				}
				finally
				{
					if (ois != null)
					{
						ois.close();
					}
					fis.close();
				}
			}
			catch (Exception ex)
			{
				// Any read, deserialization or cast failure deletes the file, so the next start
				// does not retry it, and the provider gets no initial status.
				PCNGUtil.warn("Failed to parsed init status file at " + f.getAbsolutePath() + " for " + name + ". This should be ignoreable. The init status file will be deleted", ex);
				f.delete();
			}
		}
	}
	
	
	public interface SessionStatusSaver
	{
		public void saveNow() throws Exception;
	}
	
	public interface SessionStatusProvider
	{
		public Serializable getStatus();
		public void setSaver(SessionStatusSaver saver);
		public void receiveInitStatus(Serializable initStatus);
	}
}
