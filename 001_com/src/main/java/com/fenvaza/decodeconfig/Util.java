/*
 * Static helpers for Sphinx configurations: a string key for a ProcessorInfo, opening a
 * ConfigurationManager from a URL or a file path, reading global properties such as locale and
 * sample rate, probing an acoustic model folder for a quick MLLR matrix, and applying that matrix
 * to a loaded Sphinx3Loader. ProcessorInfoImpl uses the probe, locale, sample-rate and transform
 * helpers. Each helper that takes a path or ProcessorInfo parses the config afresh, with no
 * caching here.
 */
package com.fenvaza.decodeconfig;

import com.fenvaza.constants.RecognizerEngine;
import com.fenvaza.util.I18nUtils;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.URLUtil;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.io.NullOutputStream;

import edu.cmu.sphinx.decoder.adaptation.ClusteredDensityFileData;
import edu.cmu.sphinx.decoder.adaptation.Transform;
import edu.cmu.sphinx.linguist.acoustic.tiedstate.Sphinx3Loader;
import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertySheet;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.net.URL;
import java.util.Locale;

import org.apache.log4j.Logger;

public class Util {
	final static private Logger logger = Logger.getLogger(Util.class);

	/**
	 * Joins the config location and the acoustic model in toString.
	 */
	protected static final String CONFIG_SEPARATOR = "_pcng_sep_";

	public static final String GLOBAL_LOCALE = "locale";

	/**
	 * Builds the Sphinx4 engine string, ":", the config file, then the separator and acoustic
	 * model only if one is set, e.g. the engine string + ":cfg.xml_pcng_sep_/models/am".
	 */
	public static String toString(ProcessorInfo pi) {
		StringBuilder sb = new StringBuilder(RecognizerEngine.SPHINX4.toString());
		sb.append(":");
		sb.append(pi.getSphinxConfigFile());
		if (!StringUtil.getInstance().isEmpty(pi.getAcousticModelName())) {
			sb.append(CONFIG_SEPARATOR).append(pi.getAcousticModelName());
		}
		return sb.toString();
	}

	/**
	 * Returns the configuration mananager for a given Processor Info.
	 */
	public static ConfigurationManager getConfigurationManager(ProcessorInfo pi)
			throws Exception {
		return getConfigurationManager(pi.getSphinxConfigFile());
	}

	 /**
	  * Strings that URLUtil recognises as URLs are opened as URLs; anything else is treated as a
	  * file path.
	  */
	 protected static ConfigurationManager
	 getConfigurationManager(String loc) throws Exception {
		if (URLUtil.isURL(loc)) {
			return new ConfigurationManager(new URL(loc));
		} else {// file type
			return new ConfigurationManager(loc);

		}
	}

	/**
	 * A matrix counts as available only if it opens and holds at least one byte; an empty file or
	 * any exception gives false, and the closer releases the stream in either case.
	 */
	static public boolean isQuickMLLRAvailable(String amFolder) {
		if (!URLUtil.isURL(amFolder))
			amFolder = "file:" + amFolder;
		CloseHelper closer = new CloseHelper();
		try {
			URL u = new URL(amFolder + "/" + "mllr_matrix");
			InputStream in = u.openStream();
			closer.add(in);
			long len = PCNGUtil.readAll(in, NullOutputStream
					.getSharedInstance());
			logger.debug("Read " + len + " bytes from " + u);
			if (len < 1) {
				logger.debug("quick mllr matrix is not available at " + u);
				return false;
			}
			return true;
		} catch (Exception ex) {
			logger.info("No fast mllr data vailable at " + amFolder
					+ ". We got ignorable " + ex.getMessage());
			return false;

		} finally {
			closer.close();
		}
	}

	public static float getIntendedSampleRate(ProcessorInfo pi)
			throws Exception {
		ConfigurationManager cm = Util.getConfigurationManager(pi);
		PropertySheet ps = cm
				.getPropertySheet("streamDataSource");
		if (ps == null) {// no stream data source; the sample rate is a global property
			String s = cm
					.getGlobalProperty("intendedSampleRate");
			// Parsed as an integer, so "16000" works but "16000.0" throws NumberFormatException,
			// while the sampleRate branch below accepts decimals.
			return Integer.parseInt(s);
		}
		return Float.parseFloat(ps.getRaw(
				"sampleRate").toString());
	}

	public static Locale getLocaleFromConfig(String sphinxXml) throws Exception {
		return parseLocale(getGlobaleFromConfig(sphinxXml, GLOBAL_LOCALE));
	}

	public static Locale parseLocale(String val) throws Exception {
		return I18nUtils.getLocaleFromString(val);
	}

	/**
	 * Returns null after printing the trace on any failure, so callers cannot tell a missing
	 * property from an unreadable config.
	 */
	public static String getGlobaleFromConfig(String sphinxXml, String name) {
		try {
			ConfigurationManager cm = Util.getConfigurationManager(sphinxXml);

			return cm.getGlobalProperty(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Applies a sphinx3 MLLR matrix to the loaded acoustic model. No matrix means nothing to apply
	 * (true). sphinx4's Transform reads single-class matrices only, so a matrix that comes with a
	 * codebook (multi-class) is not applied (false).
	 */
	static boolean mllrTransform(Sphinx3Loader loader, URL mllrMatrix, URL mllrCodebook) throws Exception {
		if (mllrMatrix == null) {
			return true;
		}
		if (mllrCodebook != null) {
			logger.warn("Multi-class MLLR (codebook " + mllrCodebook + ") is not supported. Not applied.");
			return false;
		}
		File matrix;
		// File URLs are read in place; other schemes are copied to a temp file because
		// Transform.load takes a path, and the copy is removed when the JVM exits.
		if ("file".equals(mllrMatrix.getProtocol())) {
			matrix = new File(mllrMatrix.toURI());
		} else {
			matrix = File.createTempFile("mllr_matrix", ".txt");
			matrix.deleteOnExit();
			InputStream in = mllrMatrix.openStream();
			try {
				Files.copy(in, matrix.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
		}
		// One class, matching the single-cluster density data passed to update.
		Transform transform = new Transform(loader, 1);
		transform.load(matrix.getAbsolutePath());
		loader.update(transform, new ClusteredDensityFileData(loader, 1));
		return true;
	}
}
