/*
 * Holds the process-wide configuration as a Java Properties set loaded from a main file plus
 * sibling and local override files, and answers lookups in layers. Per-thread overrides come
 * first, then system properties and some environment variables, then the loaded file values, with
 * references inside values resolved recursively. The per-thread layer is plain properties, a stack
 * of ConfigProvider objects and a bound SubscriberBO. The wrap4 methods set it and undo it in
 * finally blocks, and the carryThreadLocals wrappers copy it to other threads. Typed getters parse
 * values as numbers, booleans, dates, lists or regexes, and fall back to script evaluation for
 * arithmetic. The same instance maps relative audio paths into bucketed storage directories and
 * picks per-host profile pages; one of the init methods must run before lookups see file values.
 */
package com.fenvaza.util;

import bsh.Interpreter;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.util.io.NullOutputStream;
import com.fenvaza.util.os.CommandRunnerUtil;
import com.fenvaza.util.url.pcng.Handler;
import com.fenvaza.web.util.ReadOnlyConfig;
import com.fenvaza.web.util.WrappedHttpEnvironmentRegistry;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.ServletContext;

import org.apache.jcs.JCS;
import org.apache.log4j.Logger;

/**
 * this class is a file based configuration holder and parser
 * the format of the config files should follow Java properties (key=value)
 */
public class PCNGConfig implements ReadOnlyConfig, PCNGConfigFace {

    private static final Logger logger = Logger.getLogger(PCNGConfig.class);
    private static final String PROP_STORAGE_LOCATION = "quavibex.storage.location";
    /**
     * Names with this prefix that have no value anywhere are treated as code: getConfig evaluates
     * the text after the prefix with a BeanShell interpreter.
     */
    private static final String JAVA_PROP_LEAD = "java:";
    /**
     * A system property named this prefix plus a key overrides that key, and is checked ahead of a
     * system property with the bare key name.
     */
    public static final String SYSTEM_PROP_START = "pcng.config.";
    public static final long PCNG_STARTED_AT = PCNGUtil.CREATED_AT;
    /**
     * parseAsList passes this to String.split as a regex, which works because ";" has no special
     * meaning there.
     */
    public static final String CONFIG_ARRAY_SEPARATOR = ";";

    /**
     * Lookups that walk the thread-local provider list compare entries to this marker by identity
     * and stop there. Any provider behind it is hidden from getThreadLocalOverridenConfig and
     * getAllKnownPropNames.
     */
    private static final ConfigProvider CHAIN_STOPPER = new ConfigProvider() {

        public String getConfig(String key) {
            return null;
        }

        public Set<String> getConfigNames() {
            return Collections.emptySet();
        }
        
    };

    /**
     * Static fields initialise in textual order, so this constructor runs before the thread-local
     * fields below and before systemPropsCopy is filled. The constructor must not touch those
     * fields or call getSystemProperty.
     */
    private static final PCNGConfig instance = new PCNGConfig();
    private boolean disableAutoReload;
    /**
     * re_init reloads from this path, so init(String) has to set it before any reload.
     */
    private String configFileLoc;
    /**
     * re_init replaces this as a whole, while setConfig and load change it in place. Values set
     * that way are lost at the next re_init unless the files carry them.
     */
    private Properties props = new Properties();
    /**
     * Web root on disk taken from the servlet context. It is null in standalone processes, where
     * getTopRealDir falls back to a config key.
     */
    private String topRealDir;
    private String contextPath;
    /**
     * When set, checkAudioStorage reports success without looking at the disk.
     */
    private boolean batchProcess;
    @SuppressWarnings("unchecked")
    private ArrayList<CallBack<Properties>> onReInitCallbacks = new ArrayList<CallBack<Properties>>();
    /**
     * Compiled patterns keyed by the regex text, so repeated getConfigAsRegex calls on the same
     * value reuse one Pattern.
     */
    private SimpleCache2<Pattern> cachedPatterns = new SimpleCache2(20 * 60 * 1000);

    /**
     * Plain per-thread key/value overrides set through wrap4ThreadLocal(job, key, value). They are
     * consulted before the provider list.
     */
    private static final ThreadLocal<Properties> threadLocalConfig = new ThreadLocal<Properties>();
    /**
     * Per-thread stack of providers with the newest at index 0; the first non-null answer wins.
     */
    private static final ThreadLocal<List<ConfigProvider>> threadLocalConfigers = new ThreadLocal<List<ConfigProvider>>();
    /**
     * Subscriber bound to this thread. Its config properties are the last thread-local source
     * consulted, and while wrapped its id tags the thread name.
     */
    private static final ThreadLocal<SubscriberBO> threadLocalSubscriber = new ThreadLocal<SubscriberBO>();
    /**
     * When TRUE, getOverridenConfig skips the whole thread-local layer; wrap4BaseConfigOnly sets
     * it.
     */
    private static final ThreadLocal<Boolean> disableThreadLocalConfigProviders = new ThreadLocal<Boolean>();

    /**
     * Created lazily by the first evalScript call and then shared by all later calls.
     */
    private static ScriptEngine scriptEngine;
    /**
     * Makes isOnCentralStorage true even when neither front-end nor back-end functions are
     * configured.
     */
    private boolean hardAssumed2BeOnCentralStorage;
    /**
     * setConfig and deleteConfig notify these in registration order.
     */
    private ArrayList<ConfigListener> configListeners = new ArrayList<ConfigListener>();
    private ArrayList<SimpleDateFormat> dateFormats = new ArrayList<SimpleDateFormat>();

    /**
     * getConfigAsDate tries the date formats in this order, those with separators first: the
     * lenient digits-only format would misread "2024-01-02 03:04:05". Registration with
     * PCNGConfigFace.Util happens during class initialization.
     */
    private PCNGConfig() {
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        dateFormats.add(new SimpleDateFormat("yyyyMMdd HHmmss"));
        dateFormats.add(new SimpleDateFormat("yyyyMMddHHmmss"));
        PCNGConfigFace.Util.set(this);
    }

    /**
     * True after any successful load, because the static loader always puts a "hostname" entry
     * into the set. initFromDefaultLoc relies on this to skip a second load.
     */
    public boolean isInited() {
        return props != null && props.size() > 0;
    }

    public void addReInitCallBack(CallBack<Properties> cb) {
        onReInitCallbacks.add(cb);
    }
    
    public void init(ServletContext servletContext) throws Exception {
        // The web root is recorded before loading so that getRealPath and the domain profile
        // lookups resolve against it.
        String topRealDir = servletContext.getRealPath("/");
        configTopRealdir(topRealDir);
        contextPath = servletContext.getContextPath().replace("/", "");
        TmpFileUtil.setPathElement(contextPath);
        // Loading the main file from WEB-INF also runs configJVM and the storage check, and throws
        // if either the file or the storage is missing.
        init(topRealDir + "/WEB-INF/pcng.config");
        
        // The optional word list is read line by line, and each line is trimmed and lower-cased
        // before LanguageUtil gets it, so blank lines arrive as empty strings.
        File offensiveWordList = new File(topRealDir, "/WEB-INF/offensive.words.txt");
        if(offensiveWordList.exists()){
        	LineNumberReader lnr  = new LineNumberReader( new FileReader(offensiveWordList));
        	String line;
        	while((line=lnr.readLine())!=null){
        		LanguageUtil.getInstance().addOffensiveWord(line.trim().toLowerCase());
        	}
        	lnr.close();
        }
    }

    public static void configJVM() {
        // Sets JVM-wide connect and read timeouts of 120000 ms for the built-in URL clients.
        System.setProperty("sun.net.client.defaultConnectTimeout", "120000");
        System.setProperty("sun.net.client.defaultReadTimeout", "120000");
        // The JVM looks up URL handlers as <pkg>.<protocol>.Handler, so the last segment of
        // Handler's package is cut off and the parent package is registered.
        String pkgName = Handler.class.getPackage().getName();
        int index = pkgName.lastIndexOf(".");
        pkgName = pkgName.substring(0, index);
        String protocolPkgsStr = "java.protocol.handler.pkgs";
        // The value comes from the snapshot taken at class load, not the live property. Repeated
        // calls, one per init, therefore write the same value instead of appending the package
        // again.
        String pkgValue = getSystemProperty(protocolPkgsStr);
        if (pkgValue == null || pkgValue.length() == 0) pkgValue = pkgName;
        else pkgValue = pkgValue + "|" + pkgName;
        System.setProperty(protocolPkgsStr, pkgValue);
        logger.debug("Registered pcng protocol with system property: " + protocolPkgsStr + "=" + pkgValue);
        JCS.setConfigFilename("/cache.ccf");
    }

    private void configTopRealdir(String topDir){
        topRealDir = topDir;
    }
    public void initFromDefaultLoc()throws Exception{
        if(isInited()){
            //already inited
            return;
        }
        // A location given as a startup system property wins over the candidate list. Relative
        // candidates resolve against the working directory, and the first one that exists is used.
        String s = getSystemProperty("pcng.config.location");
        if(StringUtil.getInstance().isEmpty(s)){
            for (String ss : new String[]{
                "./pcng.config",
                "config/pcng.config",
                "/etc/quavibex/pcng.config",
                "/opt/build/PC-NG-AA/WebContent/WEB-INF/pcng.config",
                "../PC-NG-AA/WebContent/WEB-INF/pcng.config",
                "/home/devuser/workspace/PC-NG-AA/WebContent/WEB-INF/pcng.config",
                "/opt/build/PCNG_Backend_JobSlave_BootStrap/config/pcng.config",
            }){
                if(new File(ss).exists()){
                    s = ss;
                    break;
                }
            }
        }
        // If no location was found, s is still empty and init fails on it.
        init(s);
    }
    public void init(String configFileLoc)throws Exception{
        // JVM settings are applied first, even when the existence check below then throws.
        configJVM();
        logger.warn("Loading config: configFileLoc=" + configFileLoc);
        if(!new File(configFileLoc).exists()){
            throw new RuntimeException("PCNG config file not exist: " + configFileLoc);
        }
        // The location is stored before re_init because re_init reads it.
        this.configFileLoc = configFileLoc;
        re_init();
        // The first load throws when storage is missing or not writable, unless the process is
        // batch; re_init only warns.
        if(!checkAudioStorage()){
            throw new RuntimeException("Check Audio Storage Failed: not exist, or cannot write: " + getStorageDirLocation().getAbsolutePath());
        }
        logger.info("Done loading properties.");
    }
    
    public String getConfigFileLoc(){
        return configFileLoc;
    }

    public void re_init() throws Exception {
        logger.info("Loading properties from " + configFileLoc);
        // The new set is built from disk with a fresh visited set, and the current props stay
        // untouched until the swap below, so readers never see a half-loaded set.
        Properties tmpProps = init(new File(configFileLoc), new HashSet<File>(), contextPath);
        // A callback that throws aborts the reload and leaves the previous properties active.
        for(CallBack<Properties> cb : onReInitCallbacks){
            cb.onCallBack(tmpProps);
        }
        props = tmpProps;
        getDefaultDomainTargetFunction();
        checkAudioStorage();
        // The temp folder is re-pointed after each reload so that a changed "pcng.tmp.dir" takes
        // effect.
        TmpFileUtil.setTmpFolder(getTmpDir());
        logger.debug("Storage Loc is " + getStorageDirLocation().getAbsolutePath());        
    }
    
    /**
     * Merges one more properties file over the current values. Its entries win over file-loaded
     * ones until the next re_init.
     */
    public void loadProps(File f)throws Exception{
        logger.warn("Loading from 2nd level config file: " + f.getAbsolutePath());
        Properties secondProps = new Properties();
        FileReader fr = new FileReader(f.getAbsolutePath());
        try {
            secondProps.load(fr);
        } finally {
            fr.close();
        }
        logger.warn("Loaded " + secondProps.size() + " from 2nd level properties file.");
        load(secondProps);
    }
    /**
     * Merges without notifying listeners, unlike setConfig.
     */
    public void load(Properties newProps){
        if(props == null){
            props = new Properties();
        }
        props.putAll(newProps);
    }

    /**
     * Loads without a context path, so context-specific variants are skipped.
     */
    public static Properties init(File f) throws Exception {
        return init(f, new HashSet<File>(), null);
    }

    /**
     * Loads a file and everything hanging off it into a new set, where later loads overwrite
     * earlier keys. Precedence from low to high: the file, its ".dyn" sibling, its numbered
     * siblings, second-level files with their own siblings, their context variants, then
     * pcng.local.config in the user home. loadedAlready loads each File at most once, which stops
     * cycles when a local file points back.
     */
    private static Properties init(File f, HashSet<File> loadedAlready, String contextPath) throws Exception {
        Properties props = new Properties();
        // Every returned set, including the near-empty ones for missing or already loaded files,
        // carries the output of the host's "hostname" command, so merging them never drops it.
        props.put("hostname", CommandRunnerUtil.execute4Output(new ExternalCmd("hostname")).trim());

        if (!f.exists() || loadedAlready.contains(f)) {
            return props;
        }
        init(props, f);
        loadedAlready.add(f);

        //possible dynamic content
        File dynContent = new File(f.getAbsolutePath() + ".dyn");
        init(props, dynContent);
        loadedAlready.add(dynContent);
        // Numbered siblings are read from 1 upward and stop at the first gap: with "pcng.config.1"
        // and "pcng.config.3" present, only ".1" is read.
        int i = 1;
        while (true) {
            dynContent = new File(f.getAbsolutePath() + "." + i);
            if (dynContent.exists()) {
                init(props, dynContent);
                loadedAlready.add(dynContent);
            } else {
                break;
            }
            i++;
        }

        //2nd level files
        String secondLevelConfigFileLoc = getSystemProperty("pcng.local.config");
        if(StringUtil.getInstance().isEmpty(secondLevelConfigFileLoc)){
            secondLevelConfigFileLoc = props.getProperty("pcng.local.config");
        }else{
            logger.warn("Using pcng.local.config from system property. The file is at " + secondLevelConfigFileLoc);
        }
        if (!StringUtil.getInstance().isEmpty(secondLevelConfigFileLoc)) {
            final File localConfig = new File(secondLevelConfigFileLoc);
            TreeSet<File> files = new TreeSet<File>();
            // A location ending in ".*" uses its file name part as a regex over the parent
            // directory, so "local.config.*" matches "local.config" and "local.config.x". The
            // filter collects matches and returns false, so listFiles itself returns nothing, and
            // the TreeSet keeps them in path order.
            if (secondLevelConfigFileLoc.endsWith(".*")) {
                final String fileNameMatcher = localConfig.getName();
                localConfig.getParentFile().listFiles(new FileFilter() {
                    public boolean accept(File f) {
                        if (f.getName().matches(fileNameMatcher)) {
                            files.add(f);
                        }
                        return false;
                    }
                });
            } else {
                files.add(localConfig);
            }

            // Each file is loaded recursively, so it can bring its own siblings, and its result is
            // merged over what is already here.
            for (File f1 : files) {
                if (f1.exists() && !loadedAlready.contains(f1)) {
                    props.putAll(init(f1, loadedAlready, contextPath));
                }
                // The context variant is loaded after its base file and overrides it: for context
                // "app", "local.config" is followed by "local.config.app".
                if (!StringUtil.getInstance().isEmpty(contextPath)) {
                    f1 = new File(f1.getAbsolutePath() + "." + contextPath);
                    if (f1.exists() && !loadedAlready.contains(f1)) {
                        props.putAll(init(f1, loadedAlready, contextPath));
                    }
                }
            }
        }

        // The user-home file is merged last and so has the highest file precedence.
        File userLocalConfig = new File(PCNGUtil.getUserHome(), "pcng.local.config");
        props.putAll(init(userLocalConfig, loadedAlready, contextPath));

        return props;
    }

    /**
     * A missing file leaves props unchanged; Properties.load adds keys or overwrites existing
     * ones.
     */
    private static Properties init(Properties props, File f) throws Exception {
        if (f.exists()) {
            logger.warn("Loading config from " + f.getAbsolutePath());
            FileReader fr = new FileReader(f);
            try {
                props.load(fr);
            } finally {
                fr.close();
            }
        }
        return props;
    }

    /**
     * Returns the live set, not a copy, so changes made through it bypass the listeners.
     */
    public Properties getProperties() {
        return props;
    }

    /**
     * The subscriber goes through the provider path, so it is both bound as the thread subscriber
     * and pushed as a provider.
     */
    public static <T1> T1 wrap4Subscriber(SubscriberBO sbo, Executable_WithReturn<T1> job) throws Exception{
        return wrap4ThreadLocal(job, sbo);
    }
    public static void wrap4Subscriber(SubscriberBO sbo, final Executable job) throws Exception{
        wrap4ThreadLocal(sbo, job);
    }
    /**
     * disableThreadLocalConfigProviders is left as it is.
     */
    public static void clearThreadLocals(){
        setThreadLocal(null);
        threadLocalConfigers.set(null);
        threadLocalConfig.set(null);
    }
    @Deprecated
    public static SubscriberBO setThreadLocal(SubscriberBO sbo){
        return setThreadLocalExt(sbo);
    }
    private static SubscriberBO setThreadLocalExt(SubscriberBO sbo){
        SubscriberBO old = threadLocalSubscriber.get();
        threadLocalSubscriber.set(sbo);
        return old;
    }
    private static void restoreThreadLocal(SubscriberBO o){
        threadLocalSubscriber.set(o);
    }
    public static SubscriberBO getThreadLocalSubscriber(){
        return threadLocalSubscriber.get();
    }
    /**
     * Returns 0 when no subscriber is bound.
     */
    public static long getThreadLocalSubscriberId(){
        SubscriberBO sbo = getThreadLocalSubscriber();
        if(sbo == null){
            return 0;
        }
        return sbo.getTrackingId();
    }

    /**
     * Compares by value after unboxing. With no subscriber bound, only 0 matches.
     */
    public static boolean isWrappedFor(Long sid){
        if(sid == null){
            return false;
        }
        return getThreadLocalSubscriberId() == sid;
    }
    
    public static <T1> T1 wrap4BaseConfigOnly(Executable_WithReturn<T1> job) throws Exception{
        // The flag is restored to its previous value, which may be null, so nested calls unwind
        // correctly. Only getOverridenConfig honours it; getAllKnownPropNames still lists
        // thread-local names.
        Boolean old = disableThreadLocalConfigProviders.get();
        disableThreadLocalConfigProviders.set(true);
        try{
            return job.run();
        }finally{
            disableThreadLocalConfigProviders.set(old);
        }
    }
    /**
     * wrap up the running with a threadlocal parameter
     */
    public static <T1> T1 wrap4ThreadLocal(Executable_WithReturn<T1> job, String localProp, String localV) throws Exception{
        // Properties rejects null values, so localV must not be null. In finally the old value is
        // put back, or the key is removed when there was none.
        String oldV = setThreadLocal(localProp, localV);
        try{
            return job.run();
        }finally{
            if(oldV == null){
                removeThreadLocal(localProp);
            }else{
                setThreadLocal(localProp, oldV);
            }
        }
    }
    
    /**
     * Providers are pushed to the front, so the latest wrapper is consulted first. A provider
     * already in the list keeps its place. More than 15 entries only logs a warning. Returns
     * true only when the provider was added by this call.
     */
    private static boolean addThreadLocalConfigurer(ConfigProvider configure) {
    	if(configure == null){
    		return false;
    	}
        List<ConfigProvider> configures = threadLocalConfigers.get();
        if (configures == null) {
            configures = new LinkedList<ConfigProvider>();
            threadLocalConfigers.set(configures);
        }
        if (!configures.contains(configure)) {
            configures.add(0, configure);
            if(configures.size()>15){
                PCNGUtil.warn("Too many " + configures.size() + " threadlocal configures: " + configures);
            }
            return true;
        }
        return false;
    }
    
    /**
     * The pair becomes a map provider, not a plain thread-local property, so it stacks with the
     * other providers in order.
     */
    public static <T1> T1 wrap4ThreadLocal(String k, String v, Executable_WithReturn<T1> job) throws Exception{
        HashMap<String, String> m = new HashMap<String, String> ();
        m.put(k, v);
        return wrap4ThreadLocal(job, m);
    }
    /**
     * Each element is pushed to the front in list order, so the last element ends first and wins:
     * [A, B] on an empty stack gives [B, A]. Only the entries actually added are removed
     * afterwards, so an entry added by an outer wrapper stays.
     */
    public static <T1> T1 wrap4ThreadLocal(List<ConfigProvider> configures, Executable_WithReturn<T1> job) throws Exception{
        List<ConfigProvider> added = new ArrayList<ConfigProvider>();
        if(configures != null){
            for(ConfigProvider sp : configures){
                if(addThreadLocalConfigurer(sp)){
                    added.add(sp);
                }
            }
        }
        try{
            return job.run();
        }finally{
            for(ConfigProvider sp : added){
                removeThreadLocal(sp);
            }
        }
    }
      
    /**
     * Removes the first entry equal to cp.
     */
    private static void removeThreadLocal(ConfigProvider cp){
        if(cp == null){
            return;
        }
        List<ConfigProvider> l = threadLocalConfigers.get();
        if(l!=null){
            l.remove(cp);
        }
    }
    /**
     * warp up the running job with a threadlocal parameter
     */
    @Deprecated
    public static <T1> T1 wrap4ThreadLocal(ConfigProvider configure, Executable_WithReturn<T1> job) throws Exception {
        return wrap4ThreadLocal(job, configure);
    }
    public static <T1> T1 wrap4ThreadLocal(Executable_WithReturn<T1> job, ConfigProvider...configures) throws Exception {
    	// A null array runs the job with nothing changed.
    	if(configures == null){
    		return job.run();
    	}
        String oldThreadName = Thread.currentThread().getName();
        boolean replacedThreadLocalSBO = false;
        SubscriberBO oldBO = null;
        boolean allEmptyConfig = true;
        List<ConfigProvider> added = new ArrayList<ConfigProvider>();
        for(ConfigProvider configure : configures){
	        if (configure != null) {
	            // A subscriber is both bound and pushed. The thread name gets ".sid-<trackingId>"
	            // appended unless it is already present: "worker-3" becomes "worker-3.sid-42".
	            if(configure instanceof SubscriberBO){
	                replacedThreadLocalSBO = true;
	                SubscriberBO sbo = (SubscriberBO)configure;
	                oldBO = setThreadLocalExt(sbo);
	                String threadNameSuffix = ".sid-" + sbo.getTrackingId();
	                if(!oldThreadName.contains(threadNameSuffix)){
	                    Thread.currentThread().setName(oldThreadName + threadNameSuffix);
	                }
	            }
	            if(addThreadLocalConfigurer(configure)){
	                added.add(configure);
	            }
	            allEmptyConfig = false;
	        }
        }
        // When every entry was null nothing was changed, so the job runs without the cleanup.
        if(allEmptyConfig){
        	return job.run();
        }
        try {
            return job.run();
        } finally {
        	// Cleanup restores the thread name, removes the providers this call added, then
        	// rebinds the previous subscriber.
        	Thread.currentThread().setName(oldThreadName);
        	for(ConfigProvider configure : added){
		        removeThreadLocal(configure);
        	}
        	if(replacedThreadLocalSBO){
        		restoreThreadLocal(oldBO);
        	}
        }
    }
    public static void wrap4ThreadLocal(ConfigProvider configure, final Executable job) throws Exception{
        // Adapts the void job to the returning form, which gives back null.
        wrap4ThreadLocal(new Executable_WithReturn<Void>() {
            public Void run() throws Exception {
                job.run();
                return null;
            }
        }, configure);
    }
    
    public static <T1> T1 wrap4ThreadLocal(Executable_WithReturn<T1> job, Map<String, String> configure) throws Exception{
        // The whole map becomes one provider, pushed like any other.
        return wrap4ThreadLocal(job, new ConfigProvider_Map(configure));
    }
    public static <T1> T1 wrap4ThreadLocal(Executable_WithReturn<T1> job, Properties configure) throws Exception{
        return wrap4ThreadLocal(job, new ConfigProvider_Map(configure));
    }

    /**
     * Returns the previous value, which Properties.setProperty hands back.
     */
    private static String setThreadLocal(String name, String val) {
        Properties props = threadLocalConfig.get();
        if (props == null) {
            props = new Properties();
            threadLocalConfig.set(props);
        }
        return (String)props.setProperty(name, val);
    }

    private static void removeThreadLocal(String name) {
        Properties props = threadLocalConfig.get();
        if (props == null) {
            return;
        }
        props.remove(name);
        // The ThreadLocal slot is cleared once the last key goes, so isNothingToCarry sees null
        // rather than an empty set.
        if (props.size() == 0) {
            threadLocalConfig.remove();
        }
    }

    /**
     * Copies the list in order with duplicates dropped, so later pushes on the caller's thread
     * cannot leak into a carried task. Returns null when the thread has no list.
     */
    private static List<ConfigProvider> copyThreadLocalConfigProviders(){
        List<ConfigProvider> configures = threadLocalConfigers.get();
        if(configures != null){
            List<ConfigProvider> copy = new ArrayList<ConfigProvider> ();
            for(ConfigProvider cp : configures){
                if(!copy.contains(cp)){
                    copy.add(cp);
                }
            }
            configures = copy;
        }
        return configures;
    }
    
    /**
     * Wraps the task so that it runs with the caller's thread locals.
     */
    public static Executable carryThreadLocals(final Executable r) throws Exception{
        // When nothing is bound, the same task is returned unwrapped. Otherwise the snapshot is
        // taken now, on the calling thread, through the ObjectCallBack2 form.
        if(r == null || isNothingToCarry()){
            return r;
        }
        CallBack2<Void> cb = carryThreadLocals(new CallBack2<Void>() {

            public void onCallBack(Void src) throws Exception {
                r.run();
            }

        });
        return new Executable(){
            public void run() throws Exception {
                cb.onCallBack(null);
            }
        };
    }
    /**
     * Wraps the task so that it runs with the caller's thread locals.
     */
    public static Runnable carryThreadLocals(final Runnable r){
        if(r == null || isNothingToCarry()){
            return r;
        }
        // Funnels through the ObjectCallBack2 form, which takes the snapshot at this point.
        CallBack2<Void> cb = carryThreadLocals(new CallBack2<Void>() {

            public void onCallBack(Void src) throws Exception {
                r.run();
            }

        });
        return new Runnable(){
            public void run() {
                try{
                    cb.onCallBack(null);
                }catch(Exception e){
                    // Runnable.run cannot throw checked exceptions, so they are rethrown wrapped
                    // in RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        };
    }
    
    /**
     * Wraps the callback so that it runs with the caller's thread locals.
     */
    public static <T1> CallBack2<T1> carryThreadLocals(final CallBack2<T1> cb2){
        if(cb2 == null || isNothingToCarry()){
            return cb2;
        }
        // Adapts the one-argument callback to the two-argument form, which does the capturing.
        ObjectCallBack2<T1, Void, Void> cb = carryThreadLocals(new ObjectCallBack2<T1, Void, Void>() {

            public Void get(T1 t, Void x) throws Exception {
                cb2.onCallBack(t);
                return null;
            }
            
        });
        return new CallBack2<T1>(){
            public void onCallBack(T1 t) throws Exception {
                cb.get(t, null);
            }
        };
    }
    
    /**
     * Wraps the callback so that it runs with the caller's thread locals.
     */
    public static <T1, T2, TReturn> ObjectCallBack2<T1, T2, TReturn> carryThreadLocals(final ObjectCallBack2<T1, T2, TReturn> cb2) {
        if(cb2 == null || isNothingToCarry()){
            return cb2;
        }
        
        // The plain thread-local properties are copied, so later changes on the caller's thread do
        // not reach the task.
        Properties _localProps = threadLocalConfig.get();
        if(_localProps != null){
            Properties props = new Properties();
            props.putAll(_localProps);
            _localProps = props;
        }
        final Properties localProps = _localProps;
        // Providers and subscriber are captured now; the returned callback installs them on
        // whatever thread later runs it.
        final List<ConfigProvider> configures = copyThreadLocalConfigProviders();
        final SubscriberBO sbo = getThreadLocalSubscriber();
        
        ObjectCallBack2<T1, T2, TReturn> rr = new ObjectCallBack2<T1, T2, TReturn>() {
            public TReturn get(T1 tparam1, T2 tparam2) throws Exception {
                //bup current
                SubscriberBO oldSBO = getThreadLocalSubscriber();
                ConfigProvider localPropsConfigProvider = null;
                List<ConfigProvider> added = new ArrayList<ConfigProvider>();
                if(configures != null){
                    // Pushing from last to first rebuilds the caller's order, since each push goes
                    // to the front: snapshot [A, B] is pushed as B then A, giving [A, B, ...].
                    for(int i = configures.size() - 1; i >= 0; i--){
                        if(addThreadLocalConfigurer(configures.get(i))){
                            added.add(configures.get(i));
                        }
                    }
                }
                // The caller's plain properties become a provider pushed on top of the carried
                // ones, so on the running thread they still take precedence over them.
                if(localProps != null){
                    localPropsConfigProvider = new ConfigProvider_Map(localProps);
                    addThreadLocalConfigurer(localPropsConfigProvider);
                }
                if(sbo != null){
                    setThreadLocal(sbo);
                }
                try{
                    return cb2.get(tparam1, tparam2);
                }finally{
                    //recover
                    restoreThreadLocal(oldSBO);
                    for(ConfigProvider cp : added){
                        removeThreadLocal(cp);
                    }
                    if(localPropsConfigProvider != null){
                        removeThreadLocal(localPropsConfigProvider);
                    }
                    // A subscriber or provider still bound other than the carried subscriber, such
                    // as one the thread had before or one pushed by an outer wrapper, is only
                    // logged; the result is not affected.
                    if(!isThreadLocalsClean(sbo)){
                        Object unclean = checkThreadLocalsClean(sbo);
                        logger.warn("Thread locals are not clean after final: " + unclean);
                    }
                }
            }
            public String toString() {
                return "PCNGConfig Wrapper for " + cb2;
            }
        };
        return rr;
    }
    
    /**
     * True when no bound subscriber and no non-null provider remain, apart from those equal to an
     * argument.
     */
    private static boolean isThreadLocalsClean(Object... exceptIf){
        return checkThreadLocalsClean(exceptIf) == null;
    }
    /**
     * Nothing for a carried task to take along: no subscriber, no providers and no plain
     * thread-local properties.
     */
    private static boolean isNothingToCarry(){
        return isThreadLocalsClean() && threadLocalConfig.get() == null;
    }
    /**
     * Returns the first offending object: the subscriber itself, or the whole provider list when
     * any entry is left. Returns null when nothing is left.
     */
    private static Object checkThreadLocalsClean(Object... exceptIf){
        SubscriberBO sbo = getThreadLocalSubscriber();
        if(sbo != null && matchNone(sbo, exceptIf)){
            return sbo;
        }
        List<ConfigProvider> configures = threadLocalConfigers.get();
        if(configures != null){
            for(ConfigProvider cp : configures){
                if(cp != null && matchNone(cp, exceptIf)){
                    return configures;
                }
            }
        }
        return null;
    }

    /**
     * True when o equals none of objs; a null o or a null array counts as matching none. A single
     * null passed as exceptIf arrives as a one-element array holding null.
     */
    private static boolean matchNone(Object o, Object...objs){
        if(objs == null || o == null){
            return true;
        }
        for(Object oo : objs){
            if(o.equals(oo)){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only the thread-local layer is checked, so system properties and environment values do not
     * count as overrides here.
     */
    public boolean isThreadLocalOverriden(String configName){
        return getThreadLocalOverridenConfig(configName) != null;
    }
    
    /**
     * Order: plain thread-local properties, then providers from the newest until the chain stopper
     * with nulls skipped, then the bound subscriber's own config property.
     */
    private static String getThreadLocalOverridenConfig(String name){
        String val = null;
        if (val == null) {
            Properties localProps = threadLocalConfig.get();
            if (localProps != null) {
                val = localProps.getProperty(name);
            }
        }
        if (val == null) {
            List<ConfigProvider> configures = threadLocalConfigers.get();
            if (configures != null) {
                for (ConfigProvider cp : configures) {
                    if(cp == CHAIN_STOPPER){
                        break;
                    }
                    if(cp == null){
                        continue;
                    }
                    val = cp.getConfig(name);
                    if (val != null) {
                        break;
                    }
                }
            }
        }
        if(val == null){
            SubscriberBO sbo = getThreadLocalSubscriber();
            if(sbo != null){
                String val1 = sbo.getConfigProperty(name);
                if(val1 != null){
                    return val1;
                }
            }
        }
        return val;
    }
    
    /**
     * The thread-local layer is used unless wrap4BaseConfigOnly is active. Then come
     * "pcng.config." plus the name and the bare name from the startup system property snapshot,
     * then the environment. The first non-null wins, and an empty string counts as a value.
     */
    private static String getOverridenConfig(String name) {
        String val = null;
        //note: thread local overrides beat system properties
        if(!Boolean.TRUE.equals(disableThreadLocalConfigProviders.get())){
            val = getThreadLocalOverridenConfig(name);
        }
        if (val == null) {
            val = getSystemProperty(SYSTEM_PROP_START+ name);
        }
        if (val == null) {
            val = getSystemProperty(name);
        }
        // Only names with this prefix are looked up in the environment, so environment variables
        // cannot shadow ordinary keys.
        if (val == null && name.startsWith("pcng.env.")) {
            val = System.getenv(name);
        }
        return val;
    }

    public Set<String> getAllKnownPropNames(){
        try{
            // A null filter accepts every name; the try only converts the declared exception.
            return getAllKnownPropNames((ObjectCallBack)null);
        }catch(Exception e){
            //never
            throw new RuntimeException(e);
        }
    }
    public Set<String> getAllKnownPropNames(final String nameLead){
        try{
            return getAllKnownPropNames(new ObjectCallBack<String, Boolean>() {
                public Boolean get(String tparam) throws Exception {
                    return tparam != null && tparam.startsWith(nameLead);
                }
            });
        }catch(Exception e){
            //never
            throw new RuntimeException(e);
        }
    }
    /**
     * Union of the names from the loaded file values, plain thread-local properties, providers up
     * to the chain stopper and the bound subscriber. System properties and environment variables
     * are not included.
     */
    public Set<String> getAllKnownPropNames(ObjectCallBack<String, Boolean> filter) throws Exception{
        HashSet<String> names = new HashSet<String> ();
        for(Object o : props.keySet()){
            String s = o + "";
            if(filter != null && !filter.get(s)){
                continue;
            }
            names.add(s);
        }
        Properties localProps = threadLocalConfig.get();
        if (localProps != null) {
            for(Object o : localProps.keySet()){
                String s = o + "";
                if(filter != null && !filter.get(s)){
                    continue;
                }
                names.add(s);
            }
        }
        List<ConfigProvider> configures = threadLocalConfigers.get();
        if (configures != null) {
            for (ConfigProvider cp : configures) {
                if(cp == CHAIN_STOPPER){
                    break;
                }
                if(cp == null){
                    continue;
                }
                Set<String> ss = cp.getConfigNames();
                if(ss != null){
                    for(String s : ss){
                        if(filter != null && !filter.get(s)){
                            continue;
                        }
                        names.add(s);
                    }
                }
            }
        }        
        SubscriberBO sbo = getThreadLocalSubscriber();
        if(sbo != null){
            Properties val1 = sbo.getConfigProperties();
            if(val1 != null){
                for(Object o : val1.keySet()){
                    String s = o + "";
                    if(filter != null && !filter.get(s)){
                        continue;
                    }
                    names.add(s);
                }
            }
        }
        return names;
    }
    
    public static String getConfig(String name, Properties props) {
        return getConfig(name, props, true);
    }
    public static String getConfig(String name, Properties props, boolean enableJavaHotCode) {
        // An override turns off code evaluation for this value and for every reference it pulls
        // in, so values from threads or system properties never get interpreted.
        String val = getOverridenConfig(name);
        if (val == null) {
            if (props != null) {
                val = props.getProperty(name);
            }
        }else{
            enableJavaHotCode = false;
        }
        // This one key falls back to the detected local address when nothing sets it.
        if(val == null && "runtime.preferred.public.ip".equals(name)){
            val = PCNGUtil.getPreferredLocalIP();
        }
        // Reached only when no value exists for the name: "java:1+2" evaluates "1+2" and returns
        // "3". The result is built with + "", so a null result becomes "null". Interpreter
        // failures are logged and rethrown unchecked.
        if (val == null && enableJavaHotCode && name.startsWith(JAVA_PROP_LEAD)) {
            Interpreter interpreter;
            try {
                interpreter = new Interpreter();
                val = interpreter.eval(name.substring(JAVA_PROP_LEAD.length())) + "";
            } catch (Exception e) {
                logger.warn("Failed to parse java code from property name " + name, e);
                throw new RuntimeException(e);
            }
        }
        if(val!=null){
            // References inside the value are resolved by PCNGUtil.replaceRef, and each referenced
            // key is looked up again through this method with the same base set and code setting.
            val = replaceRef(props, val, enableJavaHotCode);
        }
        return val;
    }

    public static String makeRefKey(String refedKey){
        return PCNGUtil.makeRefKey(refedKey);
    }
    
    private static String replaceRef(final Properties props, String val, boolean enableJavaHotCode) {
        return PCNGUtil.replaceRef(val, new ObjectCallBack<String, String>() {
            public String get(String subKey) throws Exception {
                return getConfig(subKey, props, enableJavaHotCode);
            }            
        });
    }
    
    
    /**
     * A default is resolved for references too, with code evaluation on. An empty string from the
     * config is returned as is, not replaced by the default.
     */
    public String getConfig(String name, String defaultVal) {
        String s = getConfig(name);
        if (s == null) {
            s = defaultVal;
            if (s != null) {
                s = replaceRef(props, s, true);
            }
        }
        return s;
    }
    
    public String getConfig(String name) {
        return getConfig(name, props);
    }
    
    /**
     * Reads baseKey, baseKey.1, baseKey.2 and so on until the first empty or missing value: with
     * "a", "a.1" and "a.3" set it returns two values. getConfigAsList instead starts at ".0".
     */
    public List<String> getConfigSeq(String baseKey) { 
        ArrayList<String> al = new ArrayList<String>();
        for(int i=0;;i++){
            String k = baseKey;
            if(i>0) {
                k += "." + i;
            }
            String s = getConfig(k);
            if(StringUtil.getInstance().isEmpty(s)){
                break;
            }
            al.add(s);
        }
        return al;
    }

    public List<String> getConfigAsArray(String name) {
        return getConfigAsArray(name, ",");
    }
    /**
     * An empty or missing value gives an empty list; the splitting is done by StringUtil.
     */
    public List<String> getConfigAsArray(String name, String separator) {
        ArrayList<String> arrayList = new ArrayList<String>();
        String s = getConfig(name);
        if (!StringUtil.getInstance().isEmpty(s)) {
            StringUtil.getInstance().tokenize(s, arrayList, separator);
        }
        return arrayList;
    }

    public Date getConfigAsDate(String name) {
        return getConfigAsDate(name, null);
    }
    /**
     * Formats are tried in order and the first that parses wins; "HH" is the 0-23 hour field.
     * Returns null when both the value and the default are empty; otherwise a value that no format
     * parses throws.
     */
    public Date getConfigAsDate(String name, String defaultVal){
        String s = getConfig(name);
        if (StringUtil.getInstance().isEmpty(s)) {
            s = defaultVal;
        }
        if (StringUtil.getInstance().isEmpty(s)) {
            return null;
        }
        // Each format is used under its own lock because SimpleDateFormat keeps mutable parse
        // state and these instances are shared across threads. parse(String) accepts a leading
        // match and ignores trailing text.
        for(SimpleDateFormat sdf : dateFormats){
            try{
                synchronized(sdf){
                    return sdf.parse(s);
                }
            }catch(ParseException pe){
                //might be parsed from other sdfs
            }
        }
        String plainS = s.replaceAll("[^0-9]", "");
        if(plainS.length() > s.length() * 2){
            for(SimpleDateFormat sdf : dateFormats){
                try{
                    synchronized(sdf){
                        return sdf.parse(plainS);
                    }
                }catch(ParseException pe){
                    //might be parsed from other sdfs
                }
            }
        }
        throw new RuntimeException("Unable to parse date value for |" + name + "=" + s + "|");        
    }

    /**
     * Takes alternating names and values, so the array length must be even. Returns each name
     * mapped to its previous value, or to null when it was unset.
     */
    public Map<String, String> setConfigs(String...nameValuePairs) {
        HashMap<String, String> m = new HashMap<String, String>();
        for(int i=0;i<nameValuePairs.length; i+=2){
            String key = nameValuePairs[i];
            String old = setConfig(key, nameValuePairs[i + 1]);
            m.put(key, old);
        }
        return m;
    }
    /**
     * Each value in the caller's map is replaced with the previous one, so passing the same map
     * again undoes the change, and a previous null removes the key. The key set is copied before
     * the loop.
     */
    public void setConfigs(Map<String, String> m) {
        for(String k : new HashSet<String>(m.keySet())){
            String old = setConfig(k, m.get(k));
            m.put(k, old);
        }
    }
    /**
     * A null val removes the key. Listeners run only on a real change and get the new value, null
     * for a removal. The first listener exception stops the rest and is rethrown unchecked after
     * the value has already changed.
     */
    public String setConfig(String name, String val) {
        String oldV = (String)(val == null ? props.remove(name) : props.setProperty(name, val));
        boolean changed = false;
        if (val == null) {
            if (oldV != null) {
                changed = true;
            }
        } else if (!val.equals(oldV)) {
            changed = true;
        }
        if (changed) {
            for (ConfigListener cl : configListeners) {
                try {
                    cl.onChange(name, val);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return oldV;
    }
    /**
     * Listeners get onDelete only when the key existed; setConfig(name, null) instead sends
     * onChange with null.
     */
    public void deleteConfig(String name){
        Object oldV = props.remove(name);
        if(oldV != null){
            for (ConfigListener cl : configListeners) {
                try {
                    cl.onDelete(name);
                }catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }            
        }
    }
    /**
     * Plain integers parse directly. Text that fails, such as "60*1000", is evaluated by the
     * script engine and truncated through float, giving 60000.
     */
    private int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return (int)Float.parseFloat(evalScript(s));
        }
    }

    /**
     * Same script fallback as parseInt, with the script result passing through float.
     */
    private long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return (long)Float.parseFloat(evalScript(s));
        }
    }

    private float parseFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return Float.parseFloat(evalScript(s));
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, and false for everything else.
     */
    private boolean parseBoolean(String s) {
        try {
            return Boolean.parseBoolean(s.trim());
        } catch (Exception e) {
            return Boolean.parseBoolean(evalScript(s));
        }
    }

    /**
     * System.err is redirected to a null stream while the engine is created, which hides its
     * start-up output, and is restored in finally even if creation throws.
     */
    private String evalScript(String s) {
        if (scriptEngine == null) {
            PrintStream err = System.err;
            try {
                System.setErr(new PrintStream(NullOutputStream.getSharedInstance()));
                scriptEngine = new ScriptEngineManager().getEngineByName("JavaScript");
            } finally {
                System.setErr(err);
            }
        }
        try {
            return scriptEngine.eval(s) + "";
        } catch (ScriptException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing or unparsable value throws.
     */
    public int getConfigAsInt(String name) {
        return parseInt(getConfig(name));
    }
    /**
     * Any failure, including a missing key, gives the default.
     */
    public int getConfigAsInt(String name, int defaultVal) {
        try {
            return parseInt(getConfig(name));
        } catch (Exception e) {
            return defaultVal;
        }
    }
    public String getConfig2(String...names){
        return getConfig2(null, names);
    }
    /**
     * Returns the first non-empty value among the names and stores its name in configUsed. When
     * none is non-empty it returns the last value looked up, which may be "" or null, and leaves
     * configUsed unchanged.
     */
    public String getConfig2(ObjectHolder<String> configUsed, String...names){
        String s = null;
        if(names!=null){
            for(int i=0;i<names.length;i++){
                s = getConfig(names[i]);
                if(!StringUtil.getInstance().isEmpty(s)){
                    if(configUsed!=null){
                        configUsed.value = names[i];
                    }
                    break;
                }
            }
        }
        return s;
    }
    public String getConfig2(ObjectHolder<String> configUsed, Collection<String> names){
        String s = null;
        if(names!=null){
            for(String name : names){
                s = getConfig(name);
                if(!StringUtil.getInstance().isEmpty(s)){
                    if(configUsed!=null){
                        configUsed.value = name;
                    }
                    break;
                }
            }
        }
        return s;
    }
    /**
     * Tries the most specific key first and drops one suffix at a time: name "timeout" with "eu"
     * and "web" tries "timeout.eu.web", "timeout.eu", then "timeout". Lookup exceptions are
     * swallowed and the next key is tried; an empty string counts as found.
     */
    public String getConfig(String defaultVal, String name, String... moreSubNames) {
        int maxAdditionalNames = moreSubNames == null ? 0 : moreSubNames.length;
        for (int i = maxAdditionalNames; i >= 0; i--) { //from highest level to lowest level
            String myname = name;
            for (int j = 0; j < i; j++) { //extend by i elements
                myname = myname + "." + moreSubNames[j];
            }
            try {
                String s = getConfig(myname);
                if (s == null) {
                    continue; //later or return default
                }
                return s;
            } catch (Exception e) { //get value failure        
            }
        }
        return defaultVal;
    }

    public int getConfigAsInt(int defaultVal, String name, String... moreSubNames) {
        try {
            // When nothing is found the chain returns null, parseInt fails on it, and the default
            // is returned.
            return parseInt(getConfig(null, name, moreSubNames));
        } catch (Exception e) { //get value failure        
            return defaultVal;
        }
    }

    public long getConfigAsLong(String name) {
        return parseLong(getConfig(name));
    }

    public long getConfigAsLong(String name, long defaultVal){
        try{
            return parseLong(getConfig(name));
        }catch(Exception ex){
            return defaultVal;
        }
    }
    
    public float getConfigAsCurrency(String name){
        // The value is rounded through PCNGUtil.displayCurrency's text and parsed back, so that
        // text must be a plain float.
        return Float.parseFloat(PCNGUtil.displayCurrency(getConfigAsFloat(name)));
    }
    /**
     * Only a missing key gives the default; an empty or unparsable value still goes to parseFloat
     * and can throw.
     */
    public float getConfigAsCurrency(String name, float f){
        String s = getConfig(name);
        if(s == null){
            return f;
        }
        return Float.parseFloat(PCNGUtil.displayCurrency(parseFloat(s)));
    }    
    
    public float getConfigAsFloat(String name) {
        return parseFloat(getConfig(name));
    }
    /**
     * Only a missing key gives the default; an empty or unparsable value can throw.
     */
    public float getConfigAsFloat(String name, float f){
        String s = getConfig(name);
        if(s == null){
            return f;
        }
        return parseFloat(s.trim());
    }
    
    public boolean getConfigAsBoolean(String name) {
        return parseBoolean(getConfig(name));
    }
    
    /**
     * An empty or missing value gives the default. Any error is logged together with the raw
     * value, and the default is returned.
     */
    public Boolean getConfigAsBoolean(String name, Boolean defaultV) {
        String knownVal = null;
        try{
            knownVal = getConfig(name);
            if(StringUtil.getInstance().isEmpty(knownVal)){
                return defaultV;
            }
            return parseBoolean(knownVal);
        }catch(Throwable th){
            logger.warn("Failed to parse config value |" + knownVal + "| for " + name + " as boolean. Return default |" + defaultV + "|", th);
            return defaultV;
        }
    }
    
    public Pattern getConfigAsRegex(String name) throws Exception{
        // An empty or missing value gives null; otherwise the compiled pattern comes from the
        // cache keyed by the regex text.
        String val = getConfig(name, props);
        if(StringUtil.getInstance().isEmpty(val)){
            return null;
        }
        return cachedPatterns.get(val, new ObjectCallBack<String, Pattern>(){

            public Pattern get(String s) throws Exception {
                return Pattern.compile(s);
            }
            
        });
    }

    /**
     * PCNGConfig is a singleton
     */
    public static PCNGConfig getInstance() {
        return instance;
    }

    /**
     * Resolves the value as a path under WEB-INF of the web root: "x/y.txt" gives topRealDir +
     * "/WEB-INF/x/y.txt".
     */
    public String getConfigAsRealPath(String name) {
        return getRealPath("/WEB-INF/" + getConfig(name));
    }

    /**
     * Plain concatenation, so name should start with "/".
     */
    public String getRealPath(String name){
        return topRealDir + name;
    }
    
    /**
     * False when the storage key has no value, even if a local storage directory exists.
     */
    public boolean isHavingAudioStorage(){
        if(StringUtil.getInstance().isEmpty(getConfig(PROP_STORAGE_LOCATION))){
            return false;
        }
        return getStorageDirLocation().exists();
    }
    
    private File getStorageDirLocation(){
        return getStorageDirLocation(props);
    }
    /**
     * Order: an override of the storage key, then the local storage root under the user home when
     * that directory exists, then the configured value from props. An existing local directory
     * therefore wins over the file setting.
     */
    public static File getStorageDirLocation(Properties props){
        String overridenLoc = getOverridenConfig(PROP_STORAGE_LOCATION);
        if(!StringUtil.getInstance().isEmpty(overridenLoc)){
            return new File(overridenLoc);
        }
        File localStorage = new File(getLocalStorageRoot());
        if(localStorage.exists()){
            return localStorage;
        }else{
            return new File(PCNGConfig.getConfig(PROP_STORAGE_LOCATION, props));
        }
    }
    
    public boolean checkAudioStorage(){
        // Batch processes skip the check. Otherwise a missing or unwritable directory logs a
        // warning, emails the system admins and returns false.
        if(batchProcess){
            return true;
        }
        if(!getStorageDirLocation().exists()){
            PCNGUtil.warn("Hmm, audio storage directory does not exist: " + getStorageDirLocation().getAbsolutePath());
            DisasterUtil.sendSysAdminEmail("Audio storage not exist/mounted at " + getStorageDirLocation().getAbsolutePath(), "", "No Audio storage");
            return false;
        }
        if((!getStorageDirLocation().canWrite())){
            PCNGUtil.warn("Hmm, audio storage directory cannot write: " + getStorageDirLocation().getAbsolutePath());            
            DisasterUtil.sendSysAdminEmail("Audio storage cannot write: " + getStorageDirLocation().getAbsolutePath(), "", "Cannot write audio storage");
            return false;
        }
        return true;
    }
    
    /**
     * Uses a single replaceAll pass: "a//b" becomes "/a/b", but "///" only collapses to "//".
     */
    public static String normalizeRelativePath(String fileName){
        //normalize the path
        fileName = fileName.replaceAll("//", "/");
        if(!fileName.startsWith("/")){
            fileName = "/" + fileName;
        }
        return fileName;
    }
    
    public boolean isRelativePath(String path){
        return !isFullPath(path);
    }
    /**
     * A plain string-prefix test against the absolute storage path.
     */
    public boolean isFullPath(String path) {
        return path.startsWith(getStorageDirLocation().getAbsolutePath());
    }
    
    public static String getLocalStorageRoot(){
        return PCNGUtil.getUserHome() + "/storage/quavibex/mount_point/content";
    }
    public boolean isInLocalStorageModel(){
        // Compares the raw configured value, not the resolved location, with the local storage
        // root path.
        return getConfig(PROP_STORAGE_LOCATION).equals(getLocalStorageRoot());
    }
    
    /**
     * get the full audio path from relative audio file path
     */
    public File getFullAudioFilePath(String relativePath) {
        return _getFullAudioFilePath(relativePath, false);
    }
    public File getFullAudioFilePathCheckLocal(String relativePath) {
        return _getFullAudioFilePath(relativePath, true);        
    }
    private File _getFullAudioFilePath(String relativePath, boolean checkLocal){
        if(StringUtil.getInstance().isEmpty(relativePath)){
            return null;
        }
        String leadingPath;
        relativePath = relativePath.replace("//", "/");
        try {
            long subscriberId;
            // The subscriber id is the first path segment, with or without a leading slash:
            // "/12345/a.wav" and "12345/a.wav" both give 12345. A non-numeric segment leaves the
            // bucket empty.
            int index = relativePath.indexOf("/");
            if (index == 0) {
                int index2 = relativePath.indexOf("/", index + 1);
                if (index2 > 0) {
                    subscriberId = Long.parseLong(relativePath.substring(index + 1, index2));
                } else {
                    subscriberId = Long.parseLong(relativePath.substring(index + 1));
                }
            } else if (index > 0) {
                subscriberId = Long.parseLong(relativePath.substring(0, index));
            } else {
                subscriberId = Long.parseLong(relativePath);
            }

            // Ids below 5000 go to "/a0". Above that there is one letter per 5000, and after "z"
            // an extra "a" is prefixed. 5000 gives "/a", 12345 gives count 1 and "/b", 130000
            // gives count 25 and "/z", and 135000 gives count 26 and "/aa".
            if (subscriberId < 5000) {
                leadingPath = "/a0";
            } else {
                leadingPath = "/";
                int count = (int) (subscriberId / 5000) - 1;
                char c = 'a';
                for (int i = 0; i < count; i++) {
                    if (c == 'z') {
                        leadingPath += "a";
                        c = 'a';
                    } else {
                        c++;
                    }
                }
                leadingPath += c;
            }
        } catch (NumberFormatException nfe) {
            leadingPath = "";
        }
        // The bucket directory sits between the storage root and the relative path: storage + "/b"
        // + "/12345/a.wav".
        File f = new File(getStorageDirLocation() + leadingPath, relativePath);
        // The local storage copy is used only when the primary file is missing and the local
        // candidate exists.
        if(checkLocal){
            if(!f.exists()){
                File ff = new File(getLocalStorageRoot() + leadingPath, relativePath);
                if(ff.exists()){
                    f = ff;
                }
            }
        }
        // The private subscriber area is tried last and accepted only when it holds a regular file
        // there. The returned File may still not exist.
        if(!f.exists()){
            //fall back to the private subscriber storage
            File ff = new File(getStorageDirLocation() + "/pcng.private/subscribers/" + leadingPath, relativePath);
            if(ff.exists() && !ff.isDirectory()){
                f = ff;
            }
        }
        return f;
    }
    
    public File getAudioStoragePurgatory(){
        // ".purgatory" has no numeric segment, so no bucket directory is inserted.
        return getFullAudioFilePath(".purgatory");
    }

    public String getRelativeAudioFilePath(File audioFile) {
        return getRelativeAudioFilePath(audioFile.getAbsolutePath());
    }
    /**
     * get relative path from full path Assume that the audio is always inside the storagedir, no<br/>
     * alternative storage scheme is supported so far
     */
    public String getRelativeAudioFilePath(String fullPath) {
        // Strips the storage root prefix, turns backslashes into "/" and ensures a leading slash:
        // with storage "/data/s", "/data/s/b/12345/a.wav" gives "/b/12345/a.wav". Paths outside
        // the storage root throw.
        if (isRelativePath(fullPath)) {
            throw new RuntimeException("Path is relative  already: " + fullPath + ". It should start with: " + getStorageDirLocation().getAbsolutePath());
        }
        if (!isFullPath(fullPath)) {
            throw new RuntimeException("Path is not full path: " + fullPath + ". It needs to start with: " + getStorageDirLocation().getAbsolutePath());
        }
        String s = fullPath.substring(getStorageDirLocation().getAbsolutePath().length());
        s = s.replaceAll("\\\\", "/");
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        return s;
    }

    /**
     * get indexed property values pattern:
     * <p>base-name.0
     * <p>base-name.1
     * <p>base-name.2
     * <p>...
     */
    public List<String> getConfigAsList(String configName) {
        // Starts at ".0" and stops at the first empty or missing index.
        ArrayList<String> values = new ArrayList<String>();
        int i = 0;
        while (true) {
            String s = getConfig(configName + "." + i);
            if (StringUtil.getInstance().isEmpty(s)) {
                break;
            }
            values.add(s);
            i++;
        }
        return values;
    }
    
    public String getTopRealDir() {
        // Processes not started from a servlet context get the web root from the config key.
        if(StringUtil.getInstance().isEmpty(topRealDir)){
            return getConfig("pcng.top.real.dir");
        }
        return topRealDir;
    }
    
    /**
     * Cache from host name to profile page, filled by getDomainProfileJsp and guarded by its own
     * lock. Entries are never removed here.
     */
    private HashMap<String, String> domainNameMap = new HashMap<String, String>();
    
    public String getDomainProfileJsp(String hostname) {
        if (StringUtil.getInstance().isEmpty(hostname)) {
            hostname = getSiteName() + ".com";
        }
        hostname = hostname.toLowerCase();
        if(hostname.startsWith("www.")){
            hostname = hostname.substring(4);
        }
        
        String domainNameFile;
        synchronized(domainNameMap){
            domainNameFile = domainNameMap.get(hostname);
        }
        if (domainNameFile != null) {
            return domainNameFile;
        }
        // PCNGUtil.search looks for "<host>.jsp" under domain.profiles, and a hit is turned into a
        // path relative to the web root with a leading "/".
        File top = new File(topRealDir);
        File f = new File(top, "/domain.profiles");
        f = PCNGUtil.search(f, hostname + ".jsp");
        if (f != null) {
            domainNameFile = f.getAbsolutePath().substring(top.getAbsolutePath().length());
            if (!domainNameFile.startsWith("/")) {
                domainNameFile = "/" + domainNameFile;
            }
        }
        // The fallback page is cached as well, so a profile page added later is not seen for a
        // host already cached.
        if (domainNameFile == null) {
            domainNameFile = getDefaultDomainTargetFunction().getDomainProfileFile();
        }
        synchronized(domainNameMap){
            domainNameMap.put(hostname, domainNameFile);
        }
        return domainNameFile;
    }

    /**
     * Each constant carries the domain name that getSiteName returns for it, and several constants
     * share the same one.
     */
    public static enum DomainTargetFunction{
        QuaviBex("quavibex"),
        NexiMeeting("SearchMyMeetings"),
        NexiCall("quavibex"),
        NexiRecord("quavibex"),
        NexiBot("quavibex"),
        NexiTranscriber("quavibex"),
        ;
        private String domainName;
        private DomainTargetFunction(String domainName){
            this.domainName = domainName;
        }
        public String getDomainName(){
            return domainName;                    
        }
        /**
         * QuaviBex has a fixed file. Other constants use
         * "/domain.profiles/<constant>/<domain>.com.jsp" in lower case, e.g. NexiMeeting gives
         * "/domain.profiles/neximeeting/searchmymeetings.com.jsp".
         */
        public String getDomainProfileFile(){
            if(this.equals(QuaviBex)){
                return "/domain.profiles/quavibex.com.jsp";
            }else{
                return "/domain.profiles/" + this.toString().toLowerCase() + "/" + domainName.toLowerCase() + ".com.jsp";
            }
        }
    }
    /**
     * Checks one subdirectory per constant in a fixed order, and the first existing "<host>.jsp"
     * wins. Nothing is cached, so every call touches the file system.
     */
    public DomainTargetFunction getDomainTargetFunction(String hostname) {
        if (StringUtil.getInstance().isEmpty(hostname)) {
            hostname = getSiteName() + ".com";
        }
        hostname = hostname.toLowerCase();
        if(hostname.startsWith("www.")){
            hostname = hostname.substring(4);
        }
        //nexi meeting
        String path = "/domain.profiles/neximeeting/"+hostname+".jsp";
        if(new File(topRealDir,path).exists()){
            return DomainTargetFunction.NexiMeeting;
        }
        //nexi call
        path = "/domain.profiles/nexicall/"+hostname+".jsp";
        if(new File(topRealDir,path).exists()){
            return DomainTargetFunction.NexiCall;
        }
        //nexibot
        path = "/domain.profiles/nexibot/"+hostname+".jsp";
        if(new File(topRealDir,path).exists()){
            return DomainTargetFunction.NexiBot;
        }
        //nexirecord
        path = "/domain.profiles/nexirecord/"+hostname+".jsp";
        if(new File(topRealDir,path).exists()){
            return DomainTargetFunction.NexiRecord;
        }
        //nexitranscriber
        path = "/domain.profiles/nexitranscriber/"+hostname+".jsp";
        if(new File(topRealDir,path).exists()){
            return DomainTargetFunction.NexiTranscriber;
        }
        return getDefaultDomainTargetFunction();
    }
    
    /**
     * Only a site name equal, ignoring case, to NexiMeeting's domain name selects NexiMeeting.
     * Anything else, including an unset name, gives QuaviBex.
     */
    public DomainTargetFunction getDefaultDomainTargetFunction(){
        if (DomainTargetFunction.NexiMeeting.getDomainName().equalsIgnoreCase(getDefaultSiteName())) {
            return DomainTargetFunction.NexiMeeting;
        }
        if (DomainTargetFunction.QuaviBex.getDomainName().equalsIgnoreCase(getDefaultSiteName())) {
            return DomainTargetFunction.QuaviBex;
        }
        return DomainTargetFunction.QuaviBex;        
    }
    
    public String getDefaultSiteName(){
        return getConfig("pcng.site.name");
    }
    public String getSiteName(){
        try{
            // A DomainTargetFunction stored as a request attribute under its class name selects
            // the site name. Without a current request, as in standalone processes, the exception
            // is swallowed and the configured default is used.
            DomainTargetFunction dtf = (DomainTargetFunction)WrappedHttpEnvironmentRegistry.getRequest().getAttribute(DomainTargetFunction.class.getName());
            if(dtf != null){
                return dtf.getDomainName();
            }            
        }catch(Exception e){
            //for standalone process, by pass
        }
        return getDefaultSiteName();
    }
    
    public boolean isBackEndFunctionEnabled(){
        // A case-sensitive substring test on the functions list, so "BackEnd,FrontEnd" enables
        // both; a separate boolean key also switches it on.
        if(getConfig("pcng.instance.functions", "").contains("BackEnd")){
            return true;
        }
        if(getConfigAsBoolean("Is.Really.Inside.Backend.Server", false)){
            return true;
        }
        return false;
    }
    public boolean isFrontEndFunctionEnabled(){
        if(getConfig("pcng.instance.functions", "").contains("FrontEnd")){
            return true;
        }
        if(getConfigAsBoolean("Is.Really.Inside.Frontend.Server", false)){
            return true;
        }
        return false;
    }
    public boolean isConfCallFunctionEnabled(){
        return getConfig("pcng.instance.functions", "").contains("ConfCall");
    }
    
    public boolean isOnCentralStorage(){
        // Front-end or back-end functions imply central storage; otherwise the hard-set flag
        // decides.
        if(isFrontEndFunctionEnabled()){
            return true;
        }
        if(isBackEndFunctionEnabled()){
            return true;
        }
        return hardAssumed2BeOnCentralStorage;
    }
    
    public File getTmpStorageLoc(String myName){
        return new File(getTmpDir(), myName);
    }
    public String getTmpDir(){
        // Uses the config value, else java.io.tmpdir from the startup snapshot, else "/tmp"; an
        // empty config value skips java.io.tmpdir and goes straight to "/tmp". A missing directory
        // is created, and a mkdirs failure is ignored.
        String s = getConfig("pcng.tmp.dir");
        if(s == null){
            s = getSystemProperty("java.io.tmpdir");
        }
        if(StringUtil.getInstance().isEmpty(s)){
            s = "/tmp";
        }
        File d = new File(s);
        if(!d.exists()){
            d.mkdirs();
        }
        return s;
    }
    public File getNewTempFileName(String suffix){
        return TmpFileUtil.getNewTempFile(suffix);
    }
    
    /**
     * Copied once at class load, so later System.setProperty calls, including those in configJVM,
     * are not visible through getSystemProperty.
     */
    private static final Map<String, String> systemPropsCopy = new HashMap<String, String>();
    static{
        Properties props = System.getProperties();
        for(String k : props.stringPropertyNames()){
            systemPropsCopy.put(k, props.getProperty(k));
        }
    }
    public static String getSystemProperty(String k){
        return systemPropsCopy.get(k);
    }
    
    public void markAsBatchProcess(){
        // Must be called before init for the storage check to be skipped.
        logger.debug("This process is being marked as batch process.");
        batchProcess = true;
    }
    public boolean isBatchProcess(){
        return batchProcess;
    }
    public boolean isDisableAutoReload() {
        return disableAutoReload;
    }
    public void setDisableAutoReload(boolean disableAutoReload) {
        this.disableAutoReload = disableAutoReload;
    }
    public void setHardAssumed2BeOnCentralStorage(boolean hardAssumed2BeOnCentralStorage) {
        this.hardAssumed2BeOnCentralStorage = hardAssumed2BeOnCentralStorage;
    }
   
    public boolean isDebugEnabled(){
        return getConfigAsBoolean("quavibex.debug", false);
    }
    public static long getNetworkOperationTimeoutInMS(){
        // Minutes times 60000 as a long: the default of 10 gives 600000 ms.
        return getInstance().getConfigAsInt("quavibex.network.operation.timeout.in.min", 10) * 60000L;
    }
    public static long getNetworkOperationTimeoutFastInMS(){
        return getInstance().getConfigAsInt("quavibex.network.operation.timeout.fast.in.min", 2) * 60000L;
    }
    public void add(ConfigListener cl) {
        configListeners.add(cl);
    }

    public boolean isMockedTestEnv() {
        // True when either mock flag is set.
        return getInstance().getConfigAsBoolean("quavibex.payment.mocked", false) || getInstance().getConfigAsBoolean("quavibex.mocked", false);
    }
    
    public static JobRunner.ThreadLocalAware<SubscriberBO> createThreadLocalAware(){
    	// Moves only the subscriber across an async hop. prepare captures it on the submitting
    	// thread, ready binds it on the worker when non-null and returns the worker's previous
    	// one, and finished rebinds that one.
    	return new JobRunner.ThreadLocalAware<SubscriberBO>(){

			public SubscriberBO prepare4AsyncRun() {
				return getThreadLocalSubscriber();
			}

			public SubscriberBO ready4AsyncRun(SubscriberBO yourLocalObject) {
				SubscriberBO sbo = getThreadLocalSubscriber();
				if(yourLocalObject!=null){
					setThreadLocal(yourLocalObject);
				}
				return sbo;
			}

			public void asyncRunFinished(SubscriberBO yourReturnedLocalObject) {
				setThreadLocal(yourReturnedLocalObject);				
			}
    		
    	};
    }
    
    public static void initStandaloneProcess() throws Exception{
		// Logging is configured first so the load can log. The batch mark comes before the load so
		// the storage check passes without touching the disk, and the timer pool is set up after
		// the config is available.
		PCNGUtil.configureLog4J();
		PCNGConfig.getInstance().markAsBatchProcess();
        PCNGConfig.getInstance().initFromDefaultLoc();
        JobRunner.getInstance().configTimerInvokerPool();
    }
    
    public static List<String> parseAsList(String s){
    	ArrayList<String> al = new ArrayList<String>();
    	// String.split drops trailing empty strings but keeps inner ones, so "a;;b;" gives ["a",
    	// "", "b"]; a null input throws.
    	for(String ss : s.split(CONFIG_ARRAY_SEPARATOR)){
    		al.add(ss);
    	}
    	return al;
    }
}
