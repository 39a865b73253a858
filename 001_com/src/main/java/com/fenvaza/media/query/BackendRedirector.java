/*
 * Points both backend URL settings in PCNGConfig at one server and keeps the settings it replaced,
 * so they can be put back later. The saved state lives in the single shared instance.
 * redirectBackend2 keeps only the first replaced settings, so repeated redirects still restore the
 * originals. restore2OrigConfigs writes them back and clears the saved copy.
 */
package com.fenvaza.media.query;

import com.fenvaza.util.PCNGConfig;

import java.util.Map;

import org.apache.log4j.Logger;

public class BackendRedirector {
	private static final Logger logger = Logger.getLogger(BackendRedirector.class);

	private static final BackendRedirector instance = new BackendRedirector();

	/**
	 * Holds the settings replaced by the first redirect, and isForceRedirected reports whether it
	 * is set.
	 */
	private Map<String,String> origConfigs;
	
	private BackendRedirector(){		
	}
	
	public static BackendRedirector getInstance(){
		return instance;
	}
	
	public void redirectBackend2(String serverLeadingUrl){
		Map<String,String> prevConfigs = redirectBackend(serverLeadingUrl);
		if(origConfigs == null){
			origConfigs = prevConfigs;
		}else{
			logger.warn("Forced all traffic to " + serverLeadingUrl + ". Note that we already saved default traffic, so no save again");
		}
	}
	
	public void restore2OrigConfigs(){
		if(origConfigs != null){
			PCNGConfig.getInstance().setConfigs(origConfigs);
		}
		origConfigs = null;
	}
	
	public boolean isForceRedirected(){
		return origConfigs != null;
	}
	
	//return prev conf settings
	public static Map<String,String> redirectBackend(String serverLeadingUrl){
		logger.warn("Force all backend traffic to " + serverLeadingUrl + " ...");
		return PCNGConfig.getInstance().setConfigs("network.http.job.server", serverLeadingUrl,
				"pcng.backend.http.url", serverLeadingUrl);
	}

	public static String getCurrentBackendLoc(){
		return PCNGConfig.getInstance().getConfig("pcng.backend.http.url");
	}
}
