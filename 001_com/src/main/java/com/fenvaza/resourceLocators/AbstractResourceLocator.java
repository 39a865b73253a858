/*
 * Finds the content of a resource named by a relative path. It walks an ordered list of candidate
 * URLs: the direct file, the path itself when it is a URL, a checked local cache file, factory
 * URLs, servlet and encrypted paths under configured prefixes, and finally URLs added by hand. It
 * stops at the first URL that serves, using the subclass's open(URL) through
 * goThroughResources4Stream, which turns the collected failures into one exception. A local cache
 * copy is kept when caching is forced or judged sensible, which needs a server-side sum read from
 * the sibling ".md5sum" resource and reused until a mismatch clears it. Static hooks shape the URL
 * list and caching for every instance, and write pushes a file back by HTTP PUT along the same URL
 * order.
 */
package com.fenvaza.resourceLocators;

import com.fenvaza.util.HttpFilePublishUtil;
import com.fenvaza.util.MD5Sum;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TimeDisplayUtil;
import com.fenvaza.util.URLUtil;
import com.fenvaza.util.Visitor_WithException;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.io.NullOutputStream;
import com.fenvaza.util.url.pcng.PCNGURLCacheManagement;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.log4j.Logger;

public abstract class AbstractResourceLocator implements Serializable, LocalResourceResolver, InputStreamResourceLocator{
	
	private static final long serialVersionUID = 2229535432568987199L;
	private static final Logger logger = Logger.getLogger(AbstractResourceLocator.class);

	/**
	 * Marker that getLocalCacheFile looks for: a file named "<cache file name>" + this marker +
	 * any suffix, in the cache folder, counts as another process still downloading that cache
	 * file.
	 */
	static final String CACHE_IN_PROGRESS = ".cache.in.progress.";

	
	/**
	 * Static and shared by every locator; when present, visitCurrentURLList asks it for extra URLs
	 * right after the local candidates.
	 */
	protected static StoredFileUrlCalculatorFactory defaultAlternativeURLCalculatorFactory;
	private static CustomNetworkLocationProvider customNetworkLocationProvider;
	private static CustomCacheControl customCacheControl;
	
	/**
	 * Can be set only once: a second call with a non-null factory already in place throws
	 * RuntimeException, though a first call with null leaves the slot open. A factory that also
	 * implements CustomNetworkLocationProvider is registered as the provider as well.
	 */
	public static void setDefaultUrlCalculatorFactory(StoredFileUrlCalculatorFactory f){
		if (defaultAlternativeURLCalculatorFactory != null){
			throw new RuntimeException("defaultAlternativeURLCalculatorFactory is already set");
		}
		defaultAlternativeURLCalculatorFactory = f;
		
		if (f instanceof CustomNetworkLocationProvider){
			customNetworkLocationProvider = (CustomNetworkLocationProvider)f;
		}
	}
	
	
	private String relativePath;
	/**
	 * URLs added through add or copyInto; they are offered last, after every computed location.
	 */
	private ArrayList<URL> fullUniversalPathList;
	/**
	 * Byte length of the direct audio file; -1 means not known yet, and getLength keeps retrying
	 * until the file exists.
	 */
	private long length = -1;

	/**
	 * Three-state switch: null means no explicit choice, FALSE blocks caching unless
	 * forceLocalCaching is set, and TRUE is what isEnableLocalCaching reports.
	 */
	private Boolean enableLocalCaching;
	private boolean forceLocalCaching;
	private boolean blindTrustLocalCache;
	/**
	 * Server-side sum cached in memory; paired with the next flag so that the server is asked at
	 * most once until compareMD5Sum resets both.
	 */
	private String servrVersionMD5Sum;
	private boolean tried2ObtainServerMD5SumAlready;
	
	/**
	 * Starts true here and is changed only through copyInto; when false, upfrontCache never fills
	 * the cache before opening.
	 */
	private boolean cacheAllContentOnOpening = true;
	
	
	public AbstractResourceLocator(String relativePath, URL fullUniversalPath) throws IOException {
		super();
		this.relativePath = relativePath;
		
		
		if (fullUniversalPath != null){
			add(fullUniversalPath);
		}
		
		// Reads the direct file's length at construction so that it is already known when the file
		// exists locally.
		getLength();
		
	
	}

	/**
	 * Copies path, length, caching switches and added URLs into arl. blindTrustLocalCache and the
	 * fetched server sum are not copied, so arl fetches its own sum. URLs are appended to whatever
	 * arl already holds.
	 */
	protected void copyInto(AbstractResourceLocator arl){
		arl.relativePath = relativePath;
		arl.length = length;
		arl.enableLocalCaching = enableLocalCaching;
		arl.forceLocalCaching = forceLocalCaching;
		arl.cacheAllContentOnOpening = cacheAllContentOnOpening;

		if (fullUniversalPathList != null){
			for (URL u : fullUniversalPathList){
				arl.add(u);
			}
		}
	}
	
	/**
	 * Appends without checking for duplicates; the list is created on first use.
	 */
	public void add(URL url){
		if (fullUniversalPathList == null){
			fullUniversalPathList = new ArrayList<URL>();
		}
		fullUniversalPathList.add(url);
	}
	
	/**
	 * Collects only the file: URLs produced by visitLocalURLList (direct file, URL-form path,
	 * checked cache file), converting each through its URI; the visitor always returns true so
	 * every local candidate is seen.
	 */
	public List<File> getUseableLocalFiles() throws Exception{
	
		final ArrayList<File> f = new ArrayList<File>();
		
			
		visitLocalURLList(new Visitor_WithException<URL>(){

			@Override
			public boolean visit(URL u) throws Exception {
				if (u.getProtocol().equals("file")){
					f.add(new File(u.toURI()));
				}
				return true;
			}
			
		});
		
		return f;
	}
	
	
	/**
	 * Returns the cache file when caching makes sense, filling it first if it is absent; otherwise
	 * it returns the first file from getUseableLocalFiles.
	 */
	public File getUseableLocalFile() throws Exception {
		
	
		File f = getLocalCacheFile();


		if (f != null){
			if (!f.exists()){
				f.getParentFile().mkdirs();

				ReliableInputStream ris = new ReliableInputStream(this);
				try {
					// Caching stays switched on for this locator after the call returns. The
					// content is read into a NullOutputStream and discarded, because only the side
					// effect of reading with caching on is wanted here.
					setEnableLocalCaching(true);
					
					PCNGUtil.readAll(ris, new NullOutputStream());
				} finally {
					ris.close();
				}
				
			}

			return f;
		}
		
		//Caching doesn't make sense. Return the first usable local file
		
		return getUseableLocalFiles().get(0);
		
	}
	
	/**
	 * Returns null when caching does not make sense or the content path is empty. Otherwise it may
	 * block, polling every 30 seconds, while another process appears to be writing the same cache
	 * file, and then returns the file whether or not it exists yet.
	 */
	public File getLocalCacheFile() {
		if (!isMakingSense2Cache_Bare()){
			return null;
		}
		

		
		String ss = getRelativePath4ContentAccess();
		if (StringUtil.getInstance().isEmpty(ss)) {
			return null;
		}
		final File localCache = PCNGConfig
		.getInstance().getFullAudioFilePath(ss);

		File cacheFolder = localCache.getParentFile();
		
		if (!cacheFolder.exists()){
			cacheFolder.mkdirs();
		}
		
		if (cacheFolder.exists()){
			final String cacheInProgressStart = localCache.getName() + CACHE_IN_PROGRESS;
			
			// Baseline for detecting that another process finished. File.lastModified gives 0 for
			// a missing file, so any later write counts as a change.
			long lastModifiedWhenChecking = localCache.lastModified();
			while (true) {
				File[] ff = cacheFolder.listFiles(new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						// An in-progress file older than an existing cache file is stale and
						// ignored.
						if (localCache.exists() && 
								localCache.lastModified() > pathname.lastModified()){
							return false;
						}
						
						//The temp file must be modifed recently (within last 5 minute)
						//And created later than the actual audio file
						
						if (System.currentTimeMillis() - pathname.lastModified() < 300000L
								&& pathname.getName().startsWith(cacheInProgressStart)
								&& pathname.lastModified() > localCache.lastModified()){
							return true;
						}
						
						return false;
					}

				});

				if (ff == null || ff.length <= 0){
					logger.debug("No other process is downloading for "
							+ localCache.getAbsolutePath() + ".");
					break;
				}else{
					//Maybe sleep seconds and check again. 
					//Another process may have finished caching.
					
					if (localCache.lastModified() > lastModifiedWhenChecking){
						logger.info("The last modeifed time has changed since I started waiting. Another process must have finished downloading " + localCache.getAbsolutePath() + ". Break out");
						break;
					}
					
					StringBuilder sb = new StringBuilder();
					sb.append("It appears there is another progress that is downloading the cache file ").append(localCache.getAbsolutePath()).append(" at these locations. I'll wait. \n");
					
					for (File f : ff){
						sb.append("\t").append(f.getName()).append(" -> modified " + TimeDisplayUtil.toLengthString(System.currentTimeMillis() - f.lastModified(), TimeDisplayUtil.COMPACT_DISPLAY_ALL) + " ago\n");
					}
					logger.info(sb.toString());
					
					try {
						// Interruption is rethrown as RuntimeException, ending the wait with an
						// unchecked exception.
						Thread.sleep(1000 * 30);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		
		return localCache;
	}

	
	/**
	 * A missing file reports length 0 through File.length, so both null and missing files are
	 * rejected, as are empty ones.
	 */
	protected boolean isValid4Content(File f){
		if (f == null){
			return false;
		}
		
		return f.length() > 0;
	}
	
	/**
	 * 
	 * @param visitor
	 * @return true - The visitor wants to continue visiting everything.
	 * @throws Exception 
	 */
	protected boolean visitLocalURLList(Visitor_WithException<URL> visitor) throws Exception{
		logger.debug("Calculating URLs for " + this.getDescriptiveFileName() + " ...");
		
		String loc = getRelativePath4ContentAccess();
		// Any content path containing "NON_EXISTENT" fails at once with FileNotFoundException
		// before any location is tried.
		if (loc != null && loc.contains("NON_EXISTENT")){
			//Just a safety check so that if it is just one of these fake file for testing, don't accidentally
			//return the file at a potentially existing location
			throw new FileNotFoundException("This file is not supposed to exist. Loc=" + loc);
		}
		
		//Direct open the real file first
		File realFile = getDirectFile();
		if (realFile != null){
			
			if (isValid4Content(realFile)){
			
				// On central storage the direct file is offered as soon as it is non-empty, with
				// no sum check.
				if (PCNGConfig.getInstance().isOnCentralStorage()){
					logger.debug("OK, the direct real file exists on central storage at " + realFile.getAbsolutePath());
					
					if (!visitor.visit(realFile.toURI().toURL())){
						return false;
					}

				}
				
				
				//Don't compare md5sum for md5sum files. -- There literally is no md5sum sum 
				//of a md5sum file.
				if (	!realFile.getName().endsWith(".md5sum")
						&&
						(
								!PCNGConfig.getInstance().getConfigAsBoolean("quavibex.paranoid.storage.check", false)
								||
								compareMD5Sum(realFile)
						)
				){
					logger.debug("OK, the direct real file exists at " + realFile.getAbsolutePath());

					if (!visitor.visit(realFile.toURI().toURL())){
						return false;
					}
				}
				
			}
		}
		
		// A content path that is itself a URL is offered as is, after the direct file and before
		// the cache.
		if (loc != null && URLUtil.isURL(loc)){
			if (!visitor.visit(new URL(loc))){
				return false;
			}
		}
		
		
		logger.debug("Do we have cache for " + this.getDescriptiveFileName() + " ...");
		File localCache = getLocalCacheFile();
		
		if (isValid4Content(localCache)){
			// Blind trust skips the server sum entirely, so no network request for the ".md5sum"
			// resource is made on this path.
			if(blindTrustLocalCache){
				logger.debug("Blind trust is enable for local cache and the cache file does exist locally at " + localCache.getAbsolutePath() + ". It will be used");

				if (!visitor.visit(localCache.toURI().toURL())){
					return false;
				}
			}
			else{

				// Computed before the comparison for logging only; compareMD5Sum may clear the
				// MD5Sum cache and compute it again.
				String cachedMd5Sum = MD5Sum.getFileMD5Sum(localCache);
				
				//If there is no md5sum, just go on.
				//If there is md5sum, it must match what's in the local cache.
				if (compareMD5Sum(localCache)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Good, local cached file exists and md5sum matches: "
								+ localCache.getAbsolutePath()
								+ ".Local cache's md5sum: " + cachedMd5Sum + ", server md5sum: " + getServrVersionMD5Sum());
					}
	
					if (!visitor.visit(localCache.toURI().toURL())){
						return false;
					}
	
				} else {
					logger.warn("Local cache file "
							+ localCache.getAbsolutePath()
							+ " has different md5sum. Local is " + cachedMd5Sum 
							+ ", server is " + getServrVersionMD5Sum());
	
					
					// The cached sum for the old file is cleared and the file is renamed to
					// "<path>.pcng_deleted.<millis>". This keeps the bad copy aside and leaves the
					// cache path free, so a later cache run rewrites it.
					MD5Sum.clearCache(localCache);
					
					File renameTo = new File(localCache.getAbsolutePath()
							+ ".pcng_deleted." + System.currentTimeMillis());
	
					logger.warn("Local cache file "
							+ localCache.getAbsolutePath()
							+ " has diff MD5sum from server. We should delete it. For now, we rename it to "
							+ renameTo.getAbsolutePath());
	
					localCache.renameTo(renameTo);
				}
			}
		}
		else{
			// localCache can be null here, which prints as "null".
			logger.debug("Local cache file is not usable: " + localCache);
		}
		
		return true;
	}

	
	/**
	 * 
	 * @param visitor
	 * @return true - The visitor wants to continue visiting everything; false: don't need to (don't want to) continue.
	 * @throws Exception 
	 */
	protected boolean visitCurrentURLList(Visitor_WithException<URL> visitor) throws Exception{
		// Order of candidates: local ones first, then factory URLs, then the "/file" servlet path,
		// then the encrypted path, then hand-added URLs. A false from any stage means the visitor
		// is done and stops the walk.
		if (!visitLocalURLList(visitor)){
			return false;
		}
		
		
		String myRelativePath = getRelativePath4ContentAccess();
		
		if (defaultAlternativeURLCalculatorFactory != null){
			StoredFileUrlCalculator calculator = defaultAlternativeURLCalculatorFactory.make(myRelativePath);
			if (calculator != null){
				if (!calculator.calculate(visitor)){
					return false;
				}
			}
		}
		
		
		if (!StringUtil.getInstance().isEmpty(myRelativePath)) {
			String path = toFileServletAccessPath(myRelativePath);
			if (!visitNetworkAccessUrl(path, visitor)){
				return false;
			}
		}

		//Md5sum files don't visit the encrypted file location
		if (
				myRelativePath != null && myRelativePath.endsWith(".md5sum") ||	
				visitNetworkAccessUrl(getEncryptedURLFilePath(), visitor)
			
		){
			
			if (fullUniversalPathList != null){

				logger.debug("Adding pre-added url list: " + fullUniversalPathList);
				for (URL u : fullUniversalPathList){
					if (!visitor.visit(u)){
						return false;
					}
				}
			}

		}else{
			return false;
		}
		
		return true;
	}
	

	/**
	 * Ensures a leading "/file" servlet prefix: "a/b.mp3" becomes "/a/b.mp3" and then
	 * "/file/a/b.mp3". Any path already starting with "/file" is kept unchanged.
	 */
	private static String toFileServletAccessPath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		if (!path.startsWith("/file")){
			path = "/file" + path;
		}
		return path;
	}
	
	/**
	 * Turns one network path into full URLs in this order: each custom server address, then (off
	 * central storage only) "network.http.file.access.prefix", the numbered variants ".1", ".2"
	 * and so on, and finally "network.http.prefix". An empty path visits nothing and returns true.
	 */
	protected boolean visitNetworkAccessUrl(String path, Visitor_WithException<URL>visitor) throws Exception{

		if (StringUtil.getInstance().isEmpty(path)){
			return true;
		}

		path = PCNGConfig.normalizeRelativePath(path);
		
		if (customNetworkLocationProvider != null){
			final String myPath = path;
			if (!customNetworkLocationProvider.visitCustomFileServerAddr(getOriginalFileRelativePath(), new Visitor_WithException<String>() {
				@Override
				public boolean visit(String serverLoc) throws Exception {
					if (!visitor.visit(new URL(serverLoc + myPath))) {
						return false;
					}
					return true;
				}
			})) {
				return false;
			}
		}
		
		
		if (!PCNGConfig.getInstance().isOnCentralStorage()) {
			
			if (!StringUtil
					.getInstance()
					.isEmpty(PCNGConfig.getInstance().getConfig("network.http.file.access.prefix"))) {

				String url = PCNGConfig.getInstance().getConfig("network.http.file.access.prefix")
						+ path;
				logger.debug("Relative file access url based on property network.http.file.access.prefix. Calculated as: " + url);
				if (!visitor.visit(new URL(url))){
					return false;
				}
				
				int i = 1;
				// Numbered prefixes are read from 1 upward and stop at the first missing key, so a
				// gap (".1" and ".3" without ".2") hides ".3".
				while (true){
					url = PCNGConfig.getInstance().getConfig("network.http.file.access.prefix." + i);
					if (url == null){
						break;
					}
					
					url = url + path;
					logger.debug("Relative file access url based on property network.http.file.access.prefix. Calculated as: " + url);
					if (!visitor.visit(new URL(url))){
						return false;
					}
					i++;
				}
			}

			if (!StringUtil.getInstance().isEmpty(PCNGConfig.getInstance().getConfig("network.http.prefix"))) {
			
				String url = PCNGConfig.getInstance().getConfig("network.http.prefix")
						+ path;
						
				logger.debug("Relative file access url based on property network.http.prefix. Calculated as: " + url);
				// The last candidate's visit result is returned directly, ending this stage either
				// way.
				return visitor.visit(new URL(url));
				
			}
		}
		
		return true;
	}

	/**
	 * Maps the content path to a file through PCNGConfig; null only when the content path is null.
	 */
	public File getDirectFile(){
		if (getRelativePath4ContentAccess() == null){
			return null;
		}
		return PCNGConfig.getInstance().getFullAudioFilePath(getRelativePath4ContentAccess());
		
	}
	
	protected String getEncryptedURLFilePath(){
		if (getRelativePath4ContentAccess() == null){
			return null;
		}
		return getEncryptedAudioFileLocation_PathOnly(getRelativePath4ContentAccess(), null);
	}
	
	/**
	 * A path that is not relative is made relative with a warning, then encrypted together with
	 * the suggested download name, and always prefixed with "/file". For example, an encrypted
	 * value "abc" yields "/file/abc", and "/abc" yields the same.
	 */
	public static String getEncryptedAudioFileLocation_PathOnly(String loc, String suggestedDownloadFilename) {
 		if (!PCNGConfig.getInstance().isRelativePath(loc)) {
			PCNGUtil.warn("Client code asking to encoded an absolute path. Will still proceed. Path="
					+ loc);
			loc = PCNGConfig.getInstance().getRelativeAudioFilePath(loc);
		}

		loc = HttpFilePublishUtil.encrypt(loc, suggestedDownloadFilename);
		
		if (!loc.startsWith("/")){
			loc = "/" + loc;
		}
		
		return "/file" + loc;
	}
	
	public String getOriginalFileRelativePath(){
		return relativePath;
	}
	
	/**
	 * Overridable path used for lookup, caching and sums; the base returns the same value as
	 * getOriginalFileRelativePath, which is what the custom hooks receive.
	 */
	public String getRelativePath4ContentAccess(){
		return relativePath;
	}

	@Override
	public String getDescriptiveFileName(){
		return relativePath;
	}
	
	/**
	 * Rules that block caching regardless of the enable and force switches: an empty path, a
	 * ".md5sum" path, a path PCNGURLCacheManagement marks as not cacheable, an existing direct
	 * file on central storage, or a veto from the custom cache control, checked in that order.
	 */
	protected boolean isMakingSense2Cache_Bare(){
		String ss = getRelativePath4ContentAccess();
		if (StringUtil.getInstance().isEmpty(ss)){
			logger.debug("Doesn't make sure to cache this resource. The relative path for content is empty: |" + ss + "|");
			return false;
		}
		
		if (isMD5Sum()){
			logger.debug("This is md5sum cache file already. Don't cache it.");
			return false;
		}
		
		if (PCNGURLCacheManagement.getInstance().isNotCacheable(ss)){
			logger.debug("This is not cacheable resource.");
			return false;
		}
		
		if (PCNGConfig.getInstance().isOnCentralStorage()){
			File directFile = getDirectFile();
			if (directFile != null && directFile.exists()){
				logger.debug("Doesn't make sense to cache. We are instructed to trust all local file and the local file does exist at " + directFile.getAbsolutePath());
				return false;
			}
		}
		
		if (customCacheControl != null){
			if (!customCacheControl.isMakingSense2Cache(ss, getOriginalFileRelativePath())){
				return false;
			}
		}
		
		return true;
	}
	
	private boolean isMD5Sum(){
		String ss = getRelativePath4ContentAccess();
		if (StringUtil.getInstance().isEmpty(ss)){
			return false;
		}
		
		return ss.endsWith(".md5sum");
	}
	
	/**
	 * Force overrides an explicit FALSE, but the bare rules still apply. Caching is then allowed
	 * only when a non-empty server sum exists, which proves the file is on the server. A
	 * FileNotFoundException while fetching the sum also means no caching.
	 */
	private boolean isMakingSense2Cache() {
		
		
		
		if (!forceLocalCaching){
			//If caching is forced, then ignore enableLocalCaching.

			if (Boolean.FALSE.equals(enableLocalCaching)){
				//Request should not be cached. This has the highest precedency.
				return false;
			}
		}

		if (!isMakingSense2Cache_Bare()){
			return false;
		}
		
		
		try{
			if (!StringUtil.getInstance().isEmpty(getServrVersionMD5Sum())){
				//We have a MD5Sum for the server. 
				//this means the file must exist on the server.
				//We can cache it.
				return true;
			}else{
				logger.debug("The server side md5sum is empty. We cannot cache this resource " + this.getRelativePath4ContentAccess());
				return false;
			}
		}catch(FileNotFoundException fnfe){
			logger.debug("The resource doesn't seem to exist on the server at all. No cache for " + getRelativePath4ContentAccess());

			return false;
		}
		
	}
	

	/**
	 * Offers each candidate URL to streamObtainer and returns the first non-null stream, which
	 * also stops the walk. A null result moves on without recording an exception. A
	 * FileNotFoundException or other Throwable is recorded and skipped, while
	 * UnsupportedAudioFileException aborts the walk at once.
	 */
	protected final InputStream goThroughResources4Stream(StreamObtainer streamObtainer) throws Exception {

		final ObjectHolder<Throwable> exceptionOtherThanFileNotFound = new ObjectHolder<Throwable>();
		final ObjectHolder<FileNotFoundException> lastFileNotFoundException = new ObjectHolder<FileNotFoundException>();
	
		final HashMap<URL, Throwable> exceptions = new HashMap<URL, Throwable>();
		final ArrayList<URL> triedURLs = new ArrayList<URL>();
		
		logger.debug("Going thru the url list for " + getDescriptiveFileName() + " ...");
		
		final ObjectHolder<InputStream> resultIn = new ObjectHolder<InputStream>();
		
		visitCurrentURLList(new Visitor_WithException<URL>(){

			@Override
			public boolean visit(URL u) throws Exception {
				
				try{
					
					logger.debug("Trying to open the stream with url: " + u);
					triedURLs.add(u);
					
					resultIn.value = streamObtainer.obtain(u);
					
					if ( resultIn.value == null){
						return true;
					}
					
					logger.info("Returning input stream " + getDescriptiveFileName() + " obtained from " + u);
	
					return false;
				}catch(FileNotFoundException fnfe){
					logger.info("File not found at " + u);
					lastFileNotFoundException.value = fnfe;
					exceptions.put(u, fnfe);
					return true;
				
				}catch(UnsupportedAudioFileException uae){
					exceptions.put(u, uae);
					throw uae;
					
				}catch(Throwable th){
					if (isMD5Sum()){
						logger.debug("Caught exception when iterate thru an url: " + u + " . Ignored because this is md5sum check file. Ignorable exception was " + th.getMessage());
					}else{
						logger.debug("Caught exception when iterate thru an url: " + u, th);
					}
					
					exceptions.put(u, th);
					exceptionOtherThanFileNotFound.value = th;
					return true;
				}
			}
			
		});
	
		
		if (resultIn.value != null){
			return resultIn.value;
		}
		
		StringBuilder errorMsg = new StringBuilder("The file does not exist at any of the locations: " + getDescriptiveFileName());
		errorMsg.append("\nTried these addresses:\n");
		
		int count = 0;
		for (URL u : triedURLs){
			errorMsg.append("\nAddress ").append(count).append(":\n");
			errorMsg.append(u).append("\n");
			errorMsg.append(PCNGUtil.getPrintableStackTrace(exceptions.get(u))).append("\n");
			count ++;
		}

		//First of all, other Exceptions take precedency
		if (exceptionOtherThanFileNotFound.value != null){
			throw new IOException(errorMsg.toString());
		}
		
		if (lastFileNotFoundException.value != null){
			logger.info("Last exception was FileNotFound. Throw it out.");
			
			throw new FileNotFoundException(errorMsg.toString());
		}
		
		logger.debug("Hmm, none of the audio url is reachable for " + getRelativePath4ContentAccess());
		
		// This case covers no URL tried at all, or every obtainer returning null without an
		// exception.
		if (exceptions.size() == 0){
			throw new FileNotFoundException("No exception was found for all possible url for " + getRelativePath4ContentAccess() + ". This file must not exist.");
		}
		
		return null;
	}
	
	@Override
	public final InputStream seekCurrentInputStream() throws Exception{
		// A URL that serves is first checked for upfront caching; when caching succeeds the stream
		// is opened on the local cache file instead of the remote URL.
		return goThroughResources4Stream(new StreamObtainer() {
			
			@Override
			public InputStream obtain(URL u) throws Exception {
				
				
				if (upfrontCache(u)){
					return open(getLocalCacheFile().toURI().toURL());
				}
				
				return open(u);
			}
		});
	}
	
	/**
	 * Decides whether to copy the whole content of u into the cache file before use, and does so.
	 * It returns true only when the cache file then exists and is non-empty. When not forced, it
	 * skips file URLs, an explicit FALSE, paths not cacheable without an explicit choice, and
	 * anything isMakingSense2Cache rejects.
	 */
	protected boolean upfrontCache(URL u) throws Exception{
		
		logger.info("Great, obtained input stream from "
				+ u + " . Do we need to cache it? Checking...");
		
		
		boolean shouldCache = forceLocalCaching;
		
		if (!shouldCache){
			if (u.getProtocol().toLowerCase().contains("file")){
				logger.info("No caching for " + this.getDescriptiveFileName() + ". The url is file already: " + u);
			}
			else if (Boolean.FALSE.equals(enableLocalCaching)){
				logger.info("Caching is not enabled.");
			}
			else if (enableLocalCaching == null && PCNGURLCacheManagement.getInstance().isNotCacheable(getDescriptiveFileName())){
				logger.info("Will not cache " + this.getDescriptiveFileName() + ". The object wasn't instructed to cache explicitly and the file path doesn't look like making sense to cache..");
			}
			else{
			
			
				if (!isMakingSense2Cache()) {
					logger.info("Will not cache " + this.getDescriptiveFileName() + ". It doesnot make sense to cache.");
				}
				else{
					shouldCache = true;
				}
			}
		}else{
			//that is, we are forced to cache.
			//BUT even forced to cache,
			//we should still obey the general rules about not caching
			
			if (!isMakingSense2Cache_Bare()){
				shouldCache = false;
				PCNGUtil.warn("Even though force local cache is on, but we really should not cache. Please check the code! Resource is " + this);
			}else{
				logger.debug("Cache is force enabled already.");
			}
		}
		
		if (shouldCache){
			
			if (!cacheAllContentOnOpening){
				return false;
			}
			
			final File cacheTargetFile = getLocalCacheFile();
			if (cacheTargetFile != null) {
				logger.debug("Upfront Caching is enabled for " + this.getDescriptiveFileName() + ". Preparing to cache the content...");
				
				CloseHelper closer = new CloseHelper();
				
				
				try{
					InputStream in = open(u);
					
					closer.add(in);
					
					// The content is copied into cacheTargetFile while it is read, and
					// compareMD5Sum serves as the check on the finished file. Any exception from
					// that check is wrapped in IOException.
					final InputStream wis = new CachedInputStream(in,
							u.toString(), cacheTargetFile,
							new CachedInputStream.ResultVerifier() {

								@Override
								public boolean verify(File f) throws IOException {
									try {
										return compareMD5Sum(f);
									} catch (Exception e) {
										throw new IOException(e);

									}
								}
							});

					closer.add(wis);

					logger.debug("We have asked to cache the whole content first. Read the whole stream now...");
					//Fully read the remote content and cache it into cache target file
					
					long len = PCNGUtil.readAll(wis, NullOutputStream
							.getSharedInstance());

					logger.debug("Good, finished reading all " + len
							+ " bytes of "
							+ getDescriptiveFileName()
							+ ". The content should be cached into "
							+ cacheTargetFile.getAbsolutePath());

					// Close it so that we release the file lock

					
					wis.close();
					// Closed explicitly before the existence check so the file lock is released.
					// CloseHelper also closes both streams in finally, covering the failure path.
					in.close();
					
					// Now the cache target file should contain the whole content 
					// just like the stream we return.
				}finally{
					closer.close();
				}

				if (cacheTargetFile.exists() && cacheTargetFile.length() > 0){
					logger.debug("Great, cache target file exist. Open it and use it as input stream: " + cacheTargetFile.getAbsolutePath());
					//Will open that file later.				
					return true;
				}else{
					PCNGUtil.warn("Hmm, cache target file does not exist: " + cacheTargetFile.getAbsolutePath());					
				}
			}
		}
		
		return false;
	}
	
	protected abstract InputStream open(URL u) throws Exception;
	
	
	/**
	 * Uses relativePath directly, not getRelativePath4ContentAccess, so a subclass that changes
	 * the content path does not change where the length is read from.
	 */
	public long getLength(){
		if (length < 0){
			File audioFile = PCNGConfig.getInstance().getFullAudioFilePath(relativePath);
			if (audioFile.exists()){
				length = audioFile.length();
			}
		}
		return length;
	}

	/**
	 * Reports false both for an explicit FALSE and for no choice (null).
	 */
	public boolean isEnableLocalCaching() {
		return Boolean.TRUE.equals(enableLocalCaching);
	}

	public void setEnableLocalCaching(boolean enableLocalCaching) {
		this.enableLocalCaching = enableLocalCaching;
	}
	
	/**
	 * Walks the direct file or folder and returns the relative paths of every file beneath it,
	 * skipping anything named "*.backup" (whole folders included) and any "*.md5sum" file.
	 */
	public Set<String> collectSubResources(){
		HashSet<String> subResources = new HashSet<String>();
		recordCacheableSubResource(this.getDirectFile(), subResources);
		return subResources;
	}

	
	
	private void recordCacheableSubResource (File f, Set<String>subResources){
		if (f.getName().toLowerCase().endsWith(".backup")){
			return;
		}
		
		if (f.isFile()){
			if (f.getName().toLowerCase().endsWith(".md5sum")){
				return;
			}
			
			subResources.add(PCNGConfig.getInstance().getRelativeAudioFilePath(f));
		}else if (f.isDirectory()){
			for(File f1 : f.listFiles()){
				recordCacheableSubResource(f1,subResources);
			}
		}
	}
	

	/**
	 * Compares with one retry allowed, so a stale in-memory server sum gets one refresh before a
	 * mismatch is reported.
	 */
	private boolean compareMD5Sum(File f) throws Exception{
		return compareMD5Sum(f, true);
	}

	/**
	 * 
	 * @param f
	 * @param doubleCheck
	 * @return true - no md5sum is available on server or the md5sums matchs; otherwise the md5sum mismatch, which may be caused by either server has changed or local cached file has changed.
	 * @throws Exception
	 */
	private boolean compareMD5Sum(File f, boolean doubleCheck) throws Exception{

		String serverMD5SumCopy = null;
		try{
			serverMD5SumCopy = getServrVersionMD5Sum();
		}catch(FileNotFoundException fnfe){
			//A missing sum file is no sum.
		}

		// No server sum, including a missing ".md5sum" resource, counts as a match.
		if (StringUtil.getInstance().isEmpty(serverMD5SumCopy)){
			//There is no server side md5sum check.
			return true;
		}
		
		if (!serverMD5SumCopy.equals(MD5Sum.getFileMD5Sum(f))){
			logger.warn("For " + getDescriptiveFileName() + " , In-memory cached Server MD5Sum " + serverMD5SumCopy + " is different from local cached file MD5Sum " + MD5Sum.getFileMD5Sum(f) + "");

			// Example: the in-memory sum "A" differs from the file's "B". Both caches are cleared
			// and the flag is reset, so the retry fetches the sum again. If the server now says
			// "B" the result is true, and if it still says "A" the retry returns false without
			// another retry.
			if (doubleCheck){
				//The in-memory copy of md5sum may already be out dated.
				//Check again from server.
				servrVersionMD5Sum = null;
				MD5Sum.clearCache(f);
				
				//Reset the flag so that there will be another attempt in next call
				//to getServrVersionMD5Sum
				tried2ObtainServerMD5SumAlready = false;
				
				
				logger.warn("Clean both in-memory cached server md5sum and file md5sum. Do check again.");
				
				return compareMD5Sum(f, false);
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when the bare caching rules reject this resource. Otherwise it fetches the
	 * sibling "<content path>.md5sum" resource at most once until compareMD5Sum resets the flag.
	 * The raw bytes become the sum string.
	 */
	public String getServrVersionMD5Sum() throws FileNotFoundException{
		if (!isMakingSense2Cache_Bare()){
			return null;
		}
		
		if (StringUtil.getInstance().isEmpty(servrVersionMD5Sum) && !tried2ObtainServerMD5SumAlready){
			//Try from server. 
			
			tried2ObtainServerMD5SumAlready = true;
			
			CloseHelper closer = new CloseHelper();
			try{
				
				String md5Path = getRelativePath4ContentAccess() + ".md5sum";
				

				// The nested locator's path ends in ".md5sum", so by this class's rules it skips
				// caching and sum lookup of its own, which prevents recursion.
				InputStreamResourceLocatorImpl isl = new InputStreamResourceLocatorImpl(md5Path,null);
				
				InputStream in = isl.seekCurrentInputStream();
				if (in == null){
					
					logger.info("No inputstream for server md5sum.");
					
				}else{

					closer.add(in);
					
					byte[] content = PCNGUtil.readAll(in);
					servrVersionMD5Sum = new String(content);
				}
				
			}catch(FileNotFoundException fnfe){
				// FileNotFoundException reaches the caller, where isMakingSense2Cache and
				// compareMD5Sum read it as "no sum". Any other failure is logged and leaves the
				// sum null.
				throw fnfe;
			}catch(Exception e){
				if (!PCNGConfig.getInstance().getConfigAsBoolean("pcng.standalone.mode", false) 
						&& logger.isDebugEnabled()){
					logger.debug("Failed to obtain md5sum for " + getDescriptiveFileName() + ". Ignorable exception was " + e.getMessage());
				}
				
				logger.info("Failed to obtain md5sum for " + getDescriptiveFileName() + ". And we didn't get file not found. The server may not be available.");
			}finally{
				closer.close();
			}
		}
		
		
		return servrVersionMD5Sum;
	}

	public boolean isForceLocalCaching() {
		return forceLocalCaching;
	}

	/**
	 * Turning force on also sets the enable switch to true; turning it off leaves the enable
	 * switch unchanged.
	 */
	public void setForceLocalCaching(boolean forceLocalCaching) {
		this.forceLocalCaching = forceLocalCaching;
		if (forceLocalCaching){
			setEnableLocalCaching(true);
		}
	}

	
	/**
	 * Offers localFile by HTTP PUT to each candidate URL in visit order and stops at the first 200
	 * response. Non-http URLs (https included as http) are skipped. The walk returning true means
	 * no URL accepted the file, which raises IOException.
	 */
	public void write(final File localFile) throws Exception{
		if (!visitCurrentURLList(new Visitor_WithException<URL>(){

			@Override
			public boolean visit(URL u) throws Exception {
				
				if (!u.getProtocol().startsWith("http")){
					logger.warn("Only HTTP is supported for posting back to server. " + u);
					return true;
				}

				PutMethod putMethod = new PutMethod(u.toExternalForm());
				FileRequestEntity entity = new FileRequestEntity(localFile, "application/octetstream");
				
				putMethod.setRequestEntity(entity);
				logger.debug("Putting back " + localFile.getAbsolutePath() + " to " + u);
				
				HttpClient client = new HttpClient();
				try {
					int ret = client.executeMethod(putMethod);

					if (ret == 200){
						logger.debug("Posted back to server with " + u);
						return false;
					}
					
					logger.warn("Post back failed with return code " + ret);
					return true;
				} finally {
					// Releases the connection whether the PUT succeeds, fails or throws.
					putMethod.releaseConnection();
				}
			}})){
			return;
		
		
		}
		
		throw new IOException("Failed to post " + localFile.getAbsolutePath() + " to server. Tried all url");
	}

	@Override
	public String toString() {
		return "relative resource: " + relativePath;
	}

	
	
	public boolean isBlindTrustLocalCache() {
		return blindTrustLocalCache;
	}

	public void setBlindTrustLocalCache(boolean blindTrustLocalCache) {
		this.blindTrustLocalCache = blindTrustLocalCache;
	}

	
	
	public static CustomCacheControl getCustomCacheControl() {
		return customCacheControl;
	}

	/**
	 * Static and shared by every locator; null removes the veto, and any other value applies to
	 * all later caching decisions.
	 */
	public static void setCustomCacheControl(CustomCacheControl customCacheControl) {
		AbstractResourceLocator.customCacheControl = customCacheControl;
	}







	/**
	 * Returning null means "nothing here", and goThroughResources4Stream then moves on to the next
	 * URL without recording an error.
	 */
	protected interface StreamObtainer {
		public InputStream obtain(URL u) throws Exception;		
	}
	
	
	/**
	 * Implementation of this interface make the customized decision about
	 * whether to cache certain relative path resource.
	 * 
	 * <br/>
	 * If this interface returns false, then the cache will not be performed AT ALL.
	 * No matter if the resource is on central storage or not.
	 */
	public interface CustomCacheControl{
		/**
		 * 
		 * @param relativePath resource relative path used for content access 
		 * @param originalRelativePath original relative path that is used to create this resource
		 * @return if returns false, then this resource will always bypass caching, no matter what.
		 */
		public boolean isMakingSense2Cache(String relativePath, String originalRelativePath);
	}
	
	/**
	 * Implementation of this interface can provide custom file server addresses.
	 */
	public interface CustomNetworkLocationProvider{
		/**
		 * Add more server addresses to the visitor.
		 *  
		 *  Each visited address is prefixed to the network access path of the resource.
		 * 
		 * @param origianlRelativePath
		 * @param visitor
		 * @return false -- the visitor already found the needed thing. Stop traversing. 
		 * @throws Exception
		 */
		public boolean visitCustomFileServerAddr(String origianlRelativePath, Visitor_WithException<String> visitor) throws Exception;
	}

}
