/*
 * Describes one recognizer configuration: a Sphinx XML config location plus optional acoustic and
 * language model overrides, layered on an optional base ProcessorInfo that supplies any value left
 * unset here. The constructor opens the config once and reads its name, description, locale,
 * decoder location and revision from global properties into a per-instance cache; getConfig serves
 * that cache first and reopens the config only on a miss. config() lets the base configure the
 * ConfigurationManager first, then repoints pcng: language models at local copies, then calls
 * postConfig, which loads the acoustic model and applies a quick MLLR matrix from the acoustic
 * model folder when one exists.
 */
package com.fenvaza.decodeconfig;

import com.fenvaza.constants.RecognizerEngine;
import com.fenvaza.util.CallBack;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.URLUtil;
import com.fenvaza.util.io.NullOutputStream;
import com.fenvaza.util.url.pcng.PCNGURLConnection;

import edu.cmu.sphinx.linguist.acoustic.tiedstate.Sphinx3Loader;
import edu.cmu.sphinx.linguist.language.ngram.large.LargeNGramModel;
import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertySheet;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ProcessorInfoImpl extends AbstractProcessorInfo {

	private static final long serialVersionUID = -8856569985294932163L;

	static final String FILE_PROTOCOL = "file:";
	static final private Logger logger = Logger
			.getLogger(ProcessorInfoImpl.class);
	private static final String PROG_CONFIG_REVISION = "configRevision";
	/**
	 * Fallback for every getter whose own value is null or empty; may be null, in which case
	 * getters return null or a default.
	 */
	private ProcessorInfo baseProcessorInfo;
	private String sphinxConfigFile;
	private String acousticModelName;
	private String languageModelName;
	private RecognizerEngine targetRecognizerEngine;
	private String configName;
	private String configDescription;
	/**
	 * Null until the acoustic model folder is first probed, then holds Util.isQuickMLLRAvailable's
	 * answer, so config() and postConfig probe the folder at most once per instance.
	 */
	private Boolean quickMLLR_TransformAvailable = null;
	private String configRevision;
	private Locale cachedLocale;
	/**
	 * Keyed by global property name; filled by getConfig.
	 */
	private HashMap<String, String> cachedConfigValues = new HashMap<String, String>();

	/**
	 * Targets Sphinx4 with no model overrides.
	 */
	public ProcessorInfoImpl(URL sphinxConfigFile) throws Exception {
		this(sphinxConfigFile.toExternalForm(), null, null,
				RecognizerEngine.SPHINX4);
	}

	public ProcessorInfoImpl(File sphinxConfigFile, File acousticModelName)
			throws Exception {
		// Both files become file: URL strings so createConfigurationManager can open them with new
		// URL; a null acoustic model stays null.
		this(sphinxConfigFile.toURI().toURL().toExternalForm(),
				acousticModelName == null ? null : acousticModelName.toURI()
						.toURL().toExternalForm(), null, RecognizerEngine.SPHINX4);
	}

	public ProcessorInfoImpl(String sphinxConfigFile,
			String targetAcousticModelName, String targetLanguageModelName,
			RecognizerEngine targetRecognizerEngine) {
		this(null, sphinxConfigFile, targetAcousticModelName,
				targetLanguageModelName, targetRecognizerEngine);
	}

	public ProcessorInfoImpl(ProcessorInfo baseProcessorInfo,
			String sphinxConfigFile, String targetAcousticModelName,
			String targetLanguageModelName,
			RecognizerEngine targetRecognizerEngine) {
		super();
		this.baseProcessorInfo = baseProcessorInfo;
		this.sphinxConfigFile = sphinxConfigFile;
		this.acousticModelName = targetAcousticModelName;
		this.languageModelName = targetLanguageModelName;
		this.targetRecognizerEngine = targetRecognizerEngine;

		// With no config of its own the instance leans entirely on the base; name, description and
		// revision stay null here.
		if (StringUtil.getInstance().isEmpty(sphinxConfigFile)) {
			return;// No configuration file, nothing to do
		}

		// Throws RuntimeException when the config cannot be loaded, which is not caught in this
		// constructor.
		ConfigurationManager cm = createConfigurationManager();
		try {
			// Because the check below uses indexOf > 0, a path such as
			// "file:/cfg/experiments/a.xml" yields "experiments_" plus this name.
			configName = cm.getGlobalProperty("pcngConfigName");
			// experiment configs get a prefix so their names do not clash
			// with production configs
			if (sphinxConfigFile.indexOf("experiments") > 0)
				configName = "experiments_" + configName;
			configDescription = cm.getGlobalProperty("pcngConfigDescription");

			// Caches the locale through the already open manager so getLocale does not parse the
			// XML again; a bad locale is only printed below.
			getConfig(Util.GLOBAL_LOCALE, cm);
			getLocale();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when the locale step fails; getConfig swallows its own lookup errors.
		getConfig("decoder_loc", cm);
		getConfig(PROG_CONFIG_REVISION, cm);
		getConfigRevision();
	}

	/**
	 * The pcng: scheme only parses once its handler is registered with the JVM, so a
	 * MalformedURLException naming that protocol triggers PCNGConfig.configJVM() and a single
	 * retry; any other failure, or a failed retry, becomes a RuntimeException carrying the path.
	 */
	private ConfigurationManager createConfigurationManager() {
		ConfigurationManager cm;
		try {
			cm = new ConfigurationManager(new URL(sphinxConfigFile));
		} catch (MalformedURLException mue) {
			if (!mue.getMessage().contains("unknown protocol: pcng")) {
				throw new RuntimeException(
						"Failed to load a sphinx config file "
								+ sphinxConfigFile, mue);
			}
			logger.warn("It appears the pcng protocol has not been registered yet. Register it now.");
			PCNGConfig.configJVM();
			logger.warn("pcng protocol has been register. Reload the sphnx config again.");
			try {
				cm = new ConfigurationManager(new URL(sphinxConfigFile));
			} catch (Exception e) {
				throw new RuntimeException("Failed to load a sphinx config file "
						+ sphinxConfigFile, e);
			}
		} catch (Exception e1) {
			throw new RuntimeException("Failed to load a sphinx config file "
					+ sphinxConfigFile, e1);
		}
		return cm;
	}

	public String getConfig(String key) {
		return getConfig(key, null);
	}

	/**
	 * Order: cache, then the config's global property through cm or a freshly opened manager, then
	 * the base if it is a ProcessorInfoImpl. A null result is stored but reads back as null, so an
	 * absent key reopens the config on every call.
	 */
	private String getConfig(String key, ConfigurationManager cm) {
		String val = cachedConfigValues.get(key);
		if (val == null) {
			try {
				if (cm == null)
					cm = createConfigurationManager();
				val = cm.getGlobalProperty(key);
				cachedConfigValues.put(key, val);
			} catch (Exception e) {
				// ignored; the base processor info is consulted below
			}
		}
		if (val == null && baseProcessorInfo instanceof ProcessorInfoImpl)
			val = ((ProcessorInfoImpl) baseProcessorInfo).getConfig(key);
		return val;
	}

	/**
	 * Computed once. If stripping throws, a placeholder with the current time is cached, so later
	 * calls return that same placeholder.
	 */
	public String getConfigRevision() {
		if (configRevision != null)
			return configRevision;
		try {
			String sphinxConfigRevision = getConfig(PROG_CONFIG_REVISION);
			configRevision = DecodeInfoUtil
					.stripConfigRevision(sphinxConfigRevision);
		} catch (Exception ex) {
			configRevision = "unknown (at " + new Date() + ")";
		}
		return configRevision;
	}

	@Override
	public String getAcousticModelName() {
		if (acousticModelName != null)
			return acousticModelName;
		if (baseProcessorInfo != null)
			return baseProcessorInfo.getAcousticModelName();
		return null;
	}

	@Override
	public String getLanguageModelName() {
		if (languageModelName != null)
			return languageModelName;
		if (baseProcessorInfo != null)
			return baseProcessorInfo.getLanguageModelName();
		return null;
	}

	public void setAcousticModelName(String acousticModelName) {
		this.acousticModelName = acousticModelName;
	}

	public void setLanguageModelName(String languageModelName) {
		this.languageModelName = languageModelName;
	}

	@Override
	public boolean postConfig(ConfigurationManager cm,
			CallBack<URL> callBackOnSuccessConfig) throws Exception {
		if (!RecognizerEngine.SPHINX4.equals(getTargetRecognizerEngine())) {
			return true;// nothing to do
		}
		URL mllr_mat = null, mllr_Codebook = null;
		URL mllrFolderLoc = null;
		// The config must define a component named sphinx3Loader; a component of another type
		// makes this cast throw.
		Sphinx3Loader loader = (Sphinx3Loader) cm.lookup("sphinx3Loader");
		// Make quick mllr if available
		String am = getAcousticModelName();
		if (!StringUtil.getInstance().isEmpty(am)) {
			// A bare path becomes a URL, e.g. "/models/am" becomes "file:/models/am".
			if (!URLUtil.isURL(am))
				am = FILE_PROTOCOL + am;
			if (quickMLLR_TransformAvailable == null) {
				quickMLLR_TransformAvailable = Util.isQuickMLLRAvailable(am);
			}
			if (quickMLLR_TransformAvailable) {
				if (!URLUtil.isURL(am))
					am = FILE_PROTOCOL + am;
				// Passed to the callback on success.
				mllrFolderLoc = new URL(am);
				// Matrix and codebook have fixed names in the folder, e.g.
				// "file:/models/am/mllr_matrix".
				String mllrLoc = am + "/" + "mllr_matrix";
				mllr_mat = new URL(mllrLoc);
				logger.info("Applying acoustic model adaptation with "
						+ mllr_mat + "...");
				mllr_Codebook = new URL(am + "/" + "mllr_codebook");
				/*
				 * an empty or unreadable codebook is treated as absent
				 * (single class transform).
				 */
				try {
					// The codebook is read into a discarding stream only to count its bytes; the
					// stream is closed even when reading fails.
					InputStream in = mllr_Codebook.openStream();
					long len;
					try {
						len = PCNGUtil.readAll(in, NullOutputStream
								.getSharedInstance());
					} finally {
						in.close();
					}
					logger.debug("Read " + len + " bytes from "
							+ mllr_Codebook);
					if (len < 1) {
						logger.debug("quick mllr matrix is not available at "
								+ mllr_Codebook
								+ ". no codebook found. This might be a single class.");
						mllr_Codebook = null;
					}
				} catch (Exception ex) {
					logger.debug("quick mllr matrix is not available at "
							+ mllr_Codebook
							+ ". no codebook found. This might be a single class. Also tried to read with ignorable exception "
							+ ex.getMessage());
					mllr_Codebook = null;
				}
				// The acoustic model is loaded only when a matrix exists, so the transform below
				// has loaded data to update.
				loader.load();
			}
		}
		if (mllr_mat == null) {
			logger.debug("No acoustic model adaptation is required. AM target was "
					+ getAcousticModelName() + "");
		}
		// Returns true when there is no matrix and false when a codebook is present; on success
		// the callback receives the folder URL, which is null when no matrix was found.
		if (Util.mllrTransform(loader, mllr_mat, mllr_Codebook)) {
			if (callBackOnSuccessConfig != null)
				callBackOnSuccessConfig.onCallBack(mllrFolderLoc);
			return true;
		}
		return false;
	}

	@Override
	public void config(ConfigurationManager cm)
			throws Exception {
		// The base configures first so this instance's settings are applied on top.
		if (baseProcessorInfo != null)
			baseProcessorInfo.config(cm);
		String am = getAcousticModelName();
		if (!StringUtil.getInstance().isEmpty(am)) {
			if (!URLUtil.isURL(am))
				am = FILE_PROTOCOL + am;
			if (quickMLLR_TransformAvailable == null)
				quickMLLR_TransformAvailable = Util.isQuickMLLRAvailable(am);
		}
		List<PropertySheet> list = cm
				.getPropSheets(LargeNGramModel.class);
		if (list != null)
			for (PropertySheet ps : list) {
				String loc = ps.getString(LargeNGramModel.PROP_LOCATION);
				// Language models stored under pcng: are cached locally and the property is
				// rewritten to the local path.
				if (loc != null && loc.startsWith("pcng:")) {
					// cache the pcng resource locally and point the LM at it
					PCNGURLConnection u = new PCNGURLConnection(new URL(loc));
					File localFile = u.cacheSubResources(null);
					String path = localFile.getAbsolutePath();
					// Drops everything up to the first colon and normalises separators, e.g.
					// "C:\cache\lm.dmp" becomes "/cache/lm.dmp".
					int index = path.indexOf(":");
					if (index >= 0)
						path = path.substring(index + 1);
					path = path.replace('\\', '/');
					logger.info("Set trigram LM's location to  "
							+ localFile.getAbsolutePath() + " or: " + path);
					ps.setString(LargeNGramModel.PROP_LOCATION, path);
				}
			}
		// No callback is needed when configuring.
		postConfig(cm, null);
	}

	@Override
	public String getSphinxConfigFile() {
		// Throws when neither this instance nor its base has a config file.
		if (!StringUtil.getInstance().isEmpty(sphinxConfigFile))
			return sphinxConfigFile;
		if (baseProcessorInfo != null)
			return baseProcessorInfo.getSphinxConfigFile();
		throw new RuntimeException("This should not happen.");
	}

	@Override
	public RecognizerEngine getTargetRecognizerEngine() {
		if (targetRecognizerEngine != null) {
			return targetRecognizerEngine;
		}
		if (baseProcessorInfo != null) {
			return baseProcessorInfo.getTargetRecognizerEngine();
		}
		return RecognizerEngine.SPHINX4;
	}

	@Override
	public String getConfigName() {
		// An empty name, not only null, falls back to the base.
		if (StringUtil.getInstance().isEmpty(configName)
				&& baseProcessorInfo != null) {
			return baseProcessorInfo.getConfigName();
		}
		return configName;
	}

	@Override
	public String getConfigDescription() {
		if (StringUtil.getInstance().isEmpty(configDescription)
				&& baseProcessorInfo != null) {
			return baseProcessorInfo.getConfigDescription();
		}
		return configDescription;
	}

	@Override
	public Locale getLocale() throws Exception {
		if (cachedLocale == null) // not a big deal if the current thread and
		// other thread call this since its
		// recompute and no side effect
		{
			cachedLocale = Util.parseLocale(getConfig(Util.GLOBAL_LOCALE));
		}
		return cachedLocale;
	}

	private float cachedSampleRate = -1;

	@Override
	public float getIntendedSampleRate() throws Exception {
		// Values of zero or below mean not yet computed; Util reopens the config to read the rate.
		if (cachedSampleRate <= 0)
			cachedSampleRate = Util.getIntendedSampleRate(this);
		return cachedSampleRate;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}
}
