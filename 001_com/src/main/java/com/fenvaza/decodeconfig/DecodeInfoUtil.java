package com.fenvaza.decodeconfig;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.businessobjects.UserGroup;
import com.fenvaza.constants.RecognizerEngine;
import com.fenvaza.util.AccountUtil;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.SupportedASRWords;
import com.fenvaza.util.io.NullOutputStream;

import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertySheet;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;
import org.apache.log4j.Logger;

/**
 * Finds decoding profiles on disk and turns them into ProcessorInfo. Each profile is named by an
 * "ENGINE:location" string. Also reads values out of a profile's Sphinx config.
 */
public class DecodeInfoUtil extends Util
{
    private static final Logger logger = Logger.getLogger(DecodeInfoUtil.class);
    
    private static final String GLOBAL_DECODER_TYPE = "decoderType";

    /**
     * Global config property name for the decoder location.
     */
    public static final String GLOBAL_DECODE_LOC        = "decoder_loc";

    /**
     * Holds two kinds of entries: "all" maps to the scanned global strings, and a Long tracking id
     * maps to that subscriber's sorted set. A null subscriber uses key 0L.
     */
    private static JCS decodeConfigCache;

    static
    {
        try
        {
            // cache for folder scan results, keyed by "all" or by the
            // subscriber tracking id.
            decodeConfigCache = JCS.getInstance("decodeConfigCache");
        }
        catch (CacheException e)
        {
            // A failure here fails class initialisation, so every later use of this class throws.
            throw new RuntimeException(e);
        }
    }

    public static String getVoicemailConfigName()
    {
        return "voicemail";
    }

    /**
     * Configured default config name, falling back to
     * {@link #getVoicemailConfigName()}
     */
    public static String getDefaultConfigName()
    {
        return PCNGConfig.getInstance().getConfig(
                "pcng.default.processor.config",
                getVoicemailConfigName());
    }

    /**
     * This method is at risk of exception throwing. Callers needs to handle
     * this.
     */
    public static ProcessorInfo getDefaultConfig() throws Exception
    {
        // this will be null if the default config can't be found.
        ProcessorInfo pi = lookup(null, getDefaultConfigName());

        // Never returns null; a missing default always ends in this exception.
        if (pi == null)
            throw new RuntimeException("Unable to find default decoding config? Check if "
                    + PCNGConfig.getInstance().getFullAudioFilePath("/pcng.private/decoding/")
                    + " folder is populated correctly.");

        return pi;
    }

    /**
     * @return true if the given config is the default decoding config.
     */
    public static boolean isDefaultDecodingConfig(ProcessorInfo pi)
    {
        // Case-insensitive, matching how lookup compares names.
        return pi != null && getDefaultConfigName().equalsIgnoreCase(pi.getConfigName());
    }

    /**
     * @return all configs for dropdown to display purposes. These should be the
     *         "String representations of ProcessorInfo". To convert one back
     *         to a ProcessorInfo, use 'fromString()'.
     */
    public static List<String> getConfigsVariationString(SubscriberBO sbo)
    {
        // Order matters: the subscriber's own profiles, then experiments, then global configs.
        // getConfigsVariations keeps the first entry per config name, so earlier sources win.
        ArrayList<String> ret = new ArrayList<String>();
        if (sbo != null)
        {
            String relativePath = sbo.getTrackingId() + "/decoding.profiles/";
            File configFolder = PCNGConfig.getInstance().getFullAudioFilePath(relativePath);
            ret.addAll(scanFolder(configFolder));
        }

        // Experiments are listed only for accounts passing isGod() or the AccountUtil email check.
        if (sbo != null && (sbo.isGod() || AccountUtil.isQuavibexOwnEmail(sbo.getEmail())))
        {
            File configFolder = PCNGConfig.getInstance().getFullAudioFilePath(
                    "/pcng.private/decoding/experiments");

            ret.addAll(scanFolder(configFolder));
        }

        // this is cached. cache key is "all".
        Collection<String> configsFromDirScan = (Collection<String>) decodeConfigCache.get("all");

        // An empty cached list counts as a miss. An empty scan throws, so an empty list is never
        // cached.
        if (configsFromDirScan == null || configsFromDirScan.size() == 0)
        {
            File configFolder = PCNGConfig.getInstance().getFullAudioFilePath(
                    "/pcng.private/decoding/");
            configsFromDirScan = scanFolder(configFolder);
            if (configsFromDirScan == null || configsFromDirScan.size() == 0)
                throw new RuntimeException("No decoding profile in "
                        + configFolder.getAbsolutePath()
                        + ". Was the folder deleted, or nor configured properly?");

            try
            {
                decodeConfigCache.put("all", configsFromDirScan);
            }
            catch (CacheException e)
            {
                throw new RuntimeException(e);
            }
        }

        // The list may hold several entries with one config name; callers dedupe.
        ret.addAll(configsFromDirScan);
        return ret;
    }

    private static Collection<String> scanFolder(File configFolder)
    {
        // A missing folder yields an empty list, not an error.
        if (configFolder == null || !configFolder.exists())
            return Collections.emptyList();

        // listFiles returns null if this is not a directory or on an I/O error.
        File[] configFIles = configFolder.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // sphinx config fiels start with sphinx-config and ends with
                // .xml
                return (name.startsWith("sphinx-config") && name.endsWith(".xml"))
                        // decoder config files start with quavibex-decode-config and ends with .xml
                        || (name.startsWith("quavibex-decode-config") && name.endsWith(".xml"));
            }
        });

        if (configFIles != null)
        {
            ArrayList<String> configs = new ArrayList<String>();

            // null if the folder is not below the audio base folder.
            String relativeName = PCNGConfig.getInstance().getRelativeAudioFilePath(configFolder);

            for (File f : configFIles)
            {
                // Files whose locale cannot be read are dropped from the listing.
                if (isConfigGood(f))
                {
                    String decoderType = getDecoderType(f);
                    if (decoderType == null)
                    {
                        decoderType = RecognizerEngine.SPHINX4.toString();
                    }
                    if (relativeName != null)
                    {
                        // e.g. engine SPHINX4, relativeName "x", file "sphinx-config-a.xml" gives
                        // "SPHINX4:pcng:x/sphinx-config-a.xml". fromString splits at the first
                        // colon, so the location keeps "pcng:".
                        configs.add(decoderType + ":" + "pcng:" + relativeName
                                + "/" + f.getName());
                    }
                    else
                    {
                        try
                        {
                            // this is a file. Lets convert to URL so that we are
                            // consistent in how we handle config file location.
                            configs.add(decoderType + ":" + f.toURI().toURL().toExternalForm());
                        }
                        catch (MalformedURLException e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
            return configs;
        }

        return Collections.emptyList();
    }

    private static boolean isConfigGood(File configFile)
    {
        try
        {
            // if this returns null, we should reject because we can't
            // find language automatically.
            return getLocaleFromConfig(configFile.getAbsolutePath()) != null;
        }
        catch (Exception ex)
        {
            logger.warn("Rejected sphinx config file " + configFile.getAbsolutePath()
                    + ". It does not have a valid Locale global property in there.");
            return false;
        }
    }

    /**
     * All decoding profiles available to the given subscriber, sorted by config
     * name. Results are cached per subscriber.
     * 
     * @throws Exception
     */
    public static Set<ProcessorInfo> getConfigsVariations(SubscriberBO sbo) throws Exception
    {
        return getConfigsVariations(sbo, false);
    }

    private static Set<ProcessorInfo> getConfigsVariations(SubscriberBO sbo, boolean ignoreCache)
            throws Exception
    {
        Long key = 0L;
        if (sbo != null)
            key = sbo.getTrackingId();

        if (!ignoreCache)
        {
            Set<ProcessorInfo> set = (Set<ProcessorInfo>) decodeConfigCache.get(key);
            if (set != null)
                return set;
        }

        HashMap<String, ProcessorInfo> al = new HashMap<String, ProcessorInfo>();
        for (String config : getConfigsVariationString(sbo))
        {
            ProcessorInfo pi = fromString(config);
            // First entry per config name wins, so a subscriber's own profile shadows a global one
            // of the same name.
            if (al.get(pi.getConfigName()) != null)
                continue;

            al.put(pi.getConfigName(), pi);
        }

        // Sorted by config name. A null name makes compareTo throw.
        TreeSet<ProcessorInfo> ts = new TreeSet<ProcessorInfo>(
                new Comparator<ProcessorInfo>()
                {
                    @Override
                    public int compare(ProcessorInfo o1, ProcessorInfo o2)
                    {
                        return o1.getConfigName().compareTo(o2.getConfigName());
                    }
                });
        ts.addAll(al.values());
        // A CacheException here propagates to the caller, unlike in getConfigsVariationString.
        decodeConfigCache.put(key, ts);
        return ts;
    }

    /**
     * Similar to getConfigsVariations except that in addition, this one will
     * also scan for extra hidden experiments in folder
     * pcng.private/decoding/experiments.
     */
    public static Collection<ProcessorInfo> scanAllAvailableVariations() throws Exception
    {
        HashMap<String, ProcessorInfo> al = new HashMap<String, ProcessorInfo>();
        // A null subscriber gives the global configs only: no subscriber folder, no experiments.
        for (ProcessorInfo pi : getConfigsVariations(null))
        {
            // e.g. sphinx-config.xml
            al.put(pi.getConfigName(), pi);
        }

        for (String config : scanFolder(PCNGConfig.getInstance().getFullAudioFilePath(
                "/pcng.private/decoding/experiments/")))
        {
            ProcessorInfo pi = fromString(config);
            if (pi != null)
            {
                String name = pi.getConfigName();
                // Names already found among the global configs take precedence over experiments.
                if (!al.containsKey(name))
                    al.put(name, pi);
            }

        }

        // also pick up any other sphinx*.xml next to the first known config.
        if (al.size() > 0)
        {
            // The location is a pcng: URL; its path is resolved in the storage folder. Only the
            // folder of whichever entry the HashMap yields first is scanned.
            File f = PCNGConfig.getInstance().getFullAudioFilePath(new URL(al.values().iterator().next().getSphinxConfigFile()).getFile());
            File[] files = f.getParentFile().listFiles();
            if (files != null)
                for (File ff : files)
                {
                    // Wider than scanFolder: any sphinx*.xml, with no locale check. Entries get a
                    // file: location and SPHINX4.
                    if (ff.getName().startsWith("sphinx") && ff.getName().endsWith(".xml"))
                    {
                        ProcessorInfo pi = new ProcessorInfoImpl("file:" + ff.getAbsolutePath(),
                                null, null, RecognizerEngine.SPHINX4);

                        boolean found = false;
                        for (ProcessorInfo existing : al.values())
                        {
                            if (existing.getConfigName() != null
                                    && existing.getConfigName().equals(pi.getConfigName()))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            continue;

                        ProcessorInfo oldPI = al.put(pi.getConfigName(), pi);
                        if (oldPI != null)
                            throw new RuntimeException("Sphinx config " + pi + " and " + oldPI
                                    + " has same config name of " + pi.getConfigName()
                                    + ". This is not allowed.");
                    }
                }
        }

        // Sorted by config name. A null name makes compareTo throw.
        TreeSet<ProcessorInfo> ts = new TreeSet<ProcessorInfo>(
                new Comparator<ProcessorInfo>()
                {
                    @Override
                    public int compare(ProcessorInfo o1, ProcessorInfo o2)
                    {
                        return o1.getConfigName().compareTo(o2.getConfigName());
                    }
                });
        ts.addAll(al.values());

        return ts;
    }

    /**
     * @param newConfigInfo
     *            must follow the format ENGINE:configFile, optionally followed
     *            by _pcng_sep_ and the acoustic model name.
     */
    public static ProcessorInfo fromString(String newConfigInfo)
    {
        // e.g. "SPHINX4:pcng:a/s.xml_pcng_sep_en" gives engine SPHINX4, file "pcng:a/s.xml", am
        // "en". No colon makes substring throw; an unknown engine makes valueOf throw.
        String f = newConfigInfo;
        int index = f.indexOf(":");
        RecognizerEngine re = RecognizerEngine.valueOf(f.substring(0, index));
        f = f.substring(index + 1);

        String am = null;
        index = f.indexOf("_pcng_sep_");
        // The separator counts only after position 0. The lm is always null.
        if (index > 0)
        {
            am = f.substring(index + "_pcng_sep_".length());
            f = f.substring(0, index);
        }

        return new ProcessorInfoImpl(f, am, null, re);
    }

    /**
     * Lookup a config profile for a given decoding config name.
     * 
     * @return null if no such config can be found.
     */
    public static ProcessorInfo lookup(SubscriberBO sbo, String pcngConfigName) throws Exception
    {
        // An empty name returns null without scanning anything.
        if (StringUtil.getInstance().isEmpty(pcngConfigName))
            return null;

        // Search order: cached set, fresh scan, experiments listing, then direct files under
        // decoding/, the subscriber's profiles and experiments.
        for (ProcessorInfo pi : getConfigsVariations(sbo))
        {
            if (pcngConfigName.equalsIgnoreCase(pi.getConfigName()))
            {
                return pi;
            }
        }

        // Try again with a fresh scan, bypassing the cache.
        for (ProcessorInfo pi : getConfigsVariations(sbo, true))
        {
            // This rescan rebuilds the subscriber's set but reuses the cached "all" list. A global
            // config added after that list was cached is found only by the file checks below.
            if (pcngConfigName.equalsIgnoreCase(pi.getConfigName()))
            {
                return pi;
            }
        }

        // Experiments are searched here for any subscriber, privileged or not.
        Collection<String> experiments = scanFolder(PCNGConfig.getInstance()
                .getFullAudioFilePath("/pcng.private/decoding/experiments/"));
        for (String c : experiments)
        {
            ProcessorInfo pi = fromString(c);
            if (pi != null && pcngConfigName.equalsIgnoreCase(pi.getConfigName()))
            {
                return pi;
            }
        }

        // try a config from decoding dir.
        File f = PCNGConfig.getInstance().getFullAudioFilePath(
                "/pcng.private/decoding/" + pcngConfigName);
        // Names such as "../x" resolve outside the folder and are refused. The name may also name
        // any file directly, not only the listed prefixes.
        if (isWithinFolder(PCNGConfig.getInstance().getFullAudioFilePath(
                "/pcng.private/decoding/"), f) && f.exists())
            return fromFile(f);

        // try a config from the subscriber's own profiles.
        if (sbo != null)
        {
            f = PCNGConfig.getInstance().getFullAudioFilePath(
                    sbo.getTrackingId() + "/decoding.profiles/" + pcngConfigName);
            if (isWithinFolder(PCNGConfig.getInstance().getFullAudioFilePath(
                    sbo.getTrackingId() + "/decoding.profiles/"), f) && f.exists())
                return fromFile(f);
        }

        // try a config from the experiments dir.
        f = PCNGConfig.getInstance().getFullAudioFilePath("/pcng.private/decoding/experiments/"
                + pcngConfigName);
        if (isWithinFolder(PCNGConfig.getInstance().getFullAudioFilePath(
                "/pcng.private/decoding/experiments/"), f) && f.exists())
            return fromFile(f);

        // Nothing matched. Also reached when fromFile rejected nothing, since a rejected file
        // returns null above instead.
        return null;
    }

    private static boolean isWithinFolder(File folder, File f) throws IOException
    {
        String base = folder.getCanonicalPath();
        // The trailing separator stops "/a/decoding" from accepting "/a/decoding2/...".
        if (!base.endsWith(File.separator))
            base += File.separator;
        // Canonical paths resolve ".." and symlinks. The folder itself is not within itself.
        // IOException propagates.
        return f.getCanonicalPath().startsWith(base);
    }

    private static String getDecoderType(File file)
    {
        // A missing decoderType global means SPHINX4.
        String decoderType = getGlobaleFromConfig(file.getAbsolutePath(), GLOBAL_DECODER_TYPE);
        if (decoderType == null)
        {
            decoderType = RecognizerEngine.SPHINX4.toString();
        }

        return decoderType;
    }
    
    private static ProcessorInfo fromFile(File f)
    {
        // An existing file whose locale cannot be read still gives null.
        if (f.exists() && isConfigGood(f))
        {
            String decoderType = getDecoderType(f);
            String config = decoderType + ":" + "pcng:"
                    + PCNGConfig.getInstance().getRelativeAudioFilePath(f);
            return fromString(config);
        }

        return null;
    }

    /**
     * Config revision revision looks something like this,
     * 
     * <pre>
     * $Revision: 1.66 $
     * </pre>
     * 
     * @return the string without the trailing *$* and beginning *$Revision:*
     */
    public static String stripConfigRevision(String sphinxConfigRevision)
    {
        if (!StringUtil.getInstance().isEmpty(sphinxConfigRevision))
        {
            sphinxConfigRevision = sphinxConfigRevision.trim();
            // "$Revision: 1.66 $" gives "1.66": drop the 11-character prefix and the trailing "
            // $". Input must have that shape; under 13 characters after trimming throws.
            sphinxConfigRevision = sphinxConfigRevision.substring("$Revision: ".length(),
                    sphinxConfigRevision.length() - 2).trim();
        }

        return sphinxConfigRevision;
    }

    /**
     * Given a Sphinx config, return the global config parameter configRevision
     * that indicates when this config file was last changed.
     */
    public static String getSphinxConfigRevision(ProcessorInfo pi) throws Exception
    {
        try
        {
            // ProcessorInfoImpl answers itself, and its value is not stripped here.
            if (pi instanceof ProcessorInfoImpl)
                return ((ProcessorInfoImpl) pi).getConfigRevision();

            // Other types read the configRevision global. Any exception below falls back to the
            // placeholder, as does an empty value.
            String sphinxConfigRevision = getSphinxConfigValue(pi, "configRevision");

            if (!StringUtil.getInstance().isEmpty(sphinxConfigRevision))
            {
                sphinxConfigRevision = stripConfigRevision(sphinxConfigRevision);
                return sphinxConfigRevision;
            }
        }
        catch (Exception e)
        {
        }

        // put this here so that we don't have empty displays.
        return "unknown (at " + new Date() + ")";
    }

    public static String getSphinxConfigValue(ProcessorInfo pi, String sphnixConfigName)
            throws Exception
    {
        // ProcessorInfoImpl answers from its own config. Other types load a ConfigurationManager.
        if (pi instanceof ProcessorInfoImpl)
        {
            return ((ProcessorInfoImpl) pi).getConfig(sphnixConfigName);
        }

        ConfigurationManager cm = getConfigurationManager(pi);

        try
        {
            return cm.getGlobalProperty(sphnixConfigName);
        }
        catch (Exception e)
        {
            // A failed lookup returns this text rather than null, so callers cannot tell it from a
            // real value.
            return "unknown property '" + sphnixConfigName + "'";
        }
    }

    /**
     * Follows linguist.acousticModel, then that component's loader, then location. Any missing
     * property ends in a NullPointerException.
     */
    public static String findAcousticLoc(ProcessorInfo pi) throws Exception
    {
        ConfigurationManager cm = getConfigurationManager(pi);

        PropertySheet ps = findLinguist(cm);

        String componentName = ps.getRaw("acousticModel").toString();
        ps = cm.getPropertySheet(componentName);

        componentName = ps.getRaw("loader").toString();
        ps = cm.getPropertySheet(componentName);

        Object obj = ps.getRaw("location");

        return obj.toString();
    }

    /**
     * Follows linguist.dictionary to dictionaryPath. A missing property ends in a
     * NullPointerException.
     */
    public static String findDictionary(ProcessorInfo pi) throws Exception
    {
        ConfigurationManager cm = getConfigurationManager(pi);

        PropertySheet ps = findLinguist(cm);

        Object obj = ps.getRaw("dictionary");
        String componentName = obj.toString();
        ps = cm.getPropertySheet(componentName);

        obj = ps.getRaw("dictionaryPath");

        return obj.toString();
    }

    /**
     * Finds the dictionary location of the config and loads it into
     * SupportedASRWords.
     * 
     * @return number of words loaded, otherwise throw exception.
     */
    public static long loadDictionary(ProcessorInfo pi) throws Exception
    {
        String loc = findDictionary(pi);
        if (loc == null)
            return 0;

        return SupportedASRWords.getInstance().load(pi.getLocale(), loc);
    }

    /**
     * Try multiple ways to find a language model file: the linguist's
     * languageModel component first, then the trigramModel component.
     * 
     * @return null, if the information is not in the config.
     */
    public static String findLanguageModelPath(ProcessorInfo pi) throws Exception
    {
        logger.debug("Searching for Language model location in " + pi + "");

        ConfigurationManager cm = getConfigurationManager(pi);
        PropertySheet ps = findLinguist(cm);

        // The linguist must name a languageModel, or this throws before any fallback.
        String lmCOmponentName = ps.getRaw("languageModel").toString();
        ps = cm.getPropertySheet(lmCOmponentName);
        Object obj = ps.getRaw("location");

        if (obj != null)
            return obj.toString();

        // Fallback by the fixed component name "trigramModel", used only when the first component
        // has no location.
        ps = cm.getPropertySheet("trigramModel");
        obj = ps.getRaw("location");

        if (obj != null)
            return obj.toString();

        return null;
    }

    /**
     * Each hop must be set, or toString on a missing property throws.
     */
    private static PropertySheet findLinguist(ConfigurationManager cm) throws Exception
    {
        // recognizer -> decoder -> searchManager -> linguist
        PropertySheet ps = cm.getPropertySheet("recognizer");

        String componentName = ps.getRaw("decoder").toString();
        ps = cm.getPropertySheet(componentName);

        String searchManagerComponentName = ps.getRaw("searchManager").toString();
        ps = cm.getPropertySheet(searchManagerComponentName);

        // linguist.
        componentName = ps.getRaw("linguist").toString();
        ps = cm.getPropertySheet(componentName);
        return ps;
    }

    /**
     * Given a procesor info, and sampling rate, try find a more specific config
     * 
     * @param pi
     * @param sampleRate
     * @return the found ProcessorInfo. null if it can't be found.
     */
    public static ProcessorInfo findConfig4SampleRate(ProcessorInfo pi, long sampleRate)
    {
        String sphinxConfig = pi.getSphinxConfigFile();

        int index = sphinxConfig.lastIndexOf("/");
        // e.g. "pcng:a/b/s.xml" at 8000 gives "pcng:a/b/8000/s.xml". A location with no "/" throws
        // here, outside the try.
        String newConfig = sphinxConfig.substring(0, index) + "/" + sampleRate
                + sphinxConfig.substring(index);

        try
        {
            URL u;
            if (newConfig.startsWith("pcng:"))
            {
                // The query is added only to pcng: locations; the returned info uses newConfig
                // without it.
                u = new URL(newConfig + "?retryCount=0");
            }
            else
            {
                u = new URL(newConfig);
            }
            InputStream in = u.openStream();
            try
            {
                // Reading the whole stream is the existence check. Any failure lands in the catch.
                PCNGUtil.readAll(in, NullOutputStream.getSharedInstance());
            }
            finally
            {
                in.close();
            }
            // got it. Found such a config.
            return fromString(RecognizerEngine.SPHINX4 + ":" + newConfig);
        }
        catch (Exception e)
        {
            logger.debug("No sample rate " + sampleRate + " specific sphinx config exists at "
                    + newConfig);
            // fall back to a 16000 specific config.
            if (sampleRate > 16000)
            {
                return findConfig4SampleRate(pi, 16000);
            }
        }

        return null;
    }

    /**
     * Picks the decoding config for a recording: the recording's target
     * config, then the subscriber's default, then the global default.
     * 
     * @param sbo
     * @param rbo
     * @return
     * @throws Exception
     */
    public static ProcessorInfo getTargetProcessorInfo(SubscriberBO sbo, RecordingBO rbo)
            throws Exception
    {
        // Let's see if we requested a special config or special configs was
        // defined.
        ProcessorInfo targetProcessorInfo = null;

        if (rbo != null && targetProcessorInfo == null
                && !StringUtil.getInstance().isEmpty(rbo.getTargetDecodeConfigName()))
        {
            targetProcessorInfo = DecodeInfoUtil.lookup(sbo, rbo.getTargetDecodeConfigName());
        }

        // Order: the recording's name, then the subscriber's default name, else the global default
        // name. A subscriber's missing default falls straight to getDefaultConfig.
        if (targetProcessorInfo == null)
        {
            // fallback.
            if (sbo != null
                    && !StringUtil.getInstance().isEmpty(sbo.getDefaultDecodeConfigName()))
            {
                targetProcessorInfo = DecodeInfoUtil.lookup(sbo, sbo.getDefaultDecodeConfigName());
            }
            else
            {
                targetProcessorInfo = DecodeInfoUtil.lookup(sbo, DecodeInfoUtil
                        .getDefaultConfigName());
            }
        }

        // nothing found. Use default.
        if (targetProcessorInfo == null)
        {
            // Throws rather than returning null when the default is missing.
            targetProcessorInfo = DecodeInfoUtil.getDefaultConfig();
        }

        if (targetProcessorInfo == null)
        {
            throw new RuntimeException(
                    "Unable to find default decoding config. Something is wrong. Exception out.");
        }

        return targetProcessorInfo;
    }

    /**
     * Walk up the user group tree to find an ancestor with a non empty
     * decoding profile name.
     */
    private static String findNonNullDecodingProfile(UserGroup ug)
    {
        // Parent links must not form a cycle, or this recursion never ends.
        if (!StringUtil.getInstance().isEmpty(ug.getDefaultDecodingProfileName()))
            return ug.getDefaultDecodingProfileName();

        if (ug.getParentGroup() != null)
            return findNonNullDecodingProfile(ug.getParentGroup());

        return null;
    }

    /**
     * @return true if the config's global property "64bitOSOnly" is set to
     *         true.
     */
    public static boolean isRequire64BitOS(ProcessorInfo pi)
    {
        // Only "true", in any case, enables the flag. Empty or other text gives false.
        String OS_64Only = getGlobaleFromConfig(pi.getSphinxConfigFile(), "64bitOSOnly");

        if (StringUtil.getInstance().isEmpty(OS_64Only))
            return false;

        return Boolean.parseBoolean(OS_64Only);
    }

}
