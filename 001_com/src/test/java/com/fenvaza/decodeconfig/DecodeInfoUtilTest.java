package com.fenvaza.decodeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaza.constants.RecognizerEngine;
import com.fenvaza.util.PCNGConfig;

import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertySheet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecodeInfoUtilTest {

	@ClassRule
	public static TemporaryFolder storage = new TemporaryFolder();

	static File decoding;

	static void sphinxConfig(File f, String name, String locale, String sampleRate) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
		if (locale != null) {
			xml.append("  <property name=\"locale\" value=\"").append(locale).append("\"/>\n");
		}
		xml.append("  <property name=\"pcngConfigName\" value=\"").append(name).append("\"/>\n")
				.append("  <property name=\"pcngConfigDescription\" value=\"").append(name).append(" calls\"/>\n")
				.append("  <property name=\"configRevision\" value=\"$Revision: 1.66 $\"/>\n")
				.append("  <component name=\"streamDataSource\" type=\"edu.cmu.sphinx.frontend.util.StreamDataSource\">\n")
				.append("    <property name=\"sampleRate\" value=\"").append(sampleRate).append("\"/>\n")
				.append("  </component>\n</config>\n");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.toString().getBytes("UTF-8"));
	}

	@BeforeClass
	public static void layOut() throws Exception {
		PCNGConfig.getInstance().setConfig("quavibex.storage.location", storage.getRoot().getAbsolutePath());
		decoding = new File(storage.getRoot(), "pcng.private/decoding");
		sphinxConfig(new File(decoding, "sphinx-config-phone.xml"), "voicemail", "en_US", "8000");
		sphinxConfig(new File(decoding, "quavibex-decode-config-wide.xml"), "wideband", "en_US", "16000");
		sphinxConfig(new File(decoding, "sphinx-config-nolocale.xml"), "nolocale", null, "8000");
		sphinxConfig(new File(decoding, "other.xml"), "other", "en_US", "8000");
		sphinxConfig(new File(decoding, "experiments/sphinx-config-try.xml"), "trial", "en_US", "8000");
		sphinxConfig(new File(storage.getRoot(), "outside/sphinx-config-out.xml"), "outside", "en_US", "8000");
	}

	/** The profiles of a folder become ProcessorInfos over their Sphinx configs. */
	@Test
	public void profilesOfAFolder() throws Exception {
		List<String> names = new ArrayList<String>();
		for (ProcessorInfo pi : DecodeInfoUtil.getConfigsVariations(null)) {
			names.add(pi.getConfigName());
		}
		assertEquals("[voicemail, wideband]", names.toString());

		ProcessorInfo pi = DecodeInfoUtil.getDefaultConfig();
		assertEquals("voicemail", pi.getConfigName());
		assertTrue(DecodeInfoUtil.isDefaultDecodingConfig(pi));
		assertEquals("voicemail calls", pi.getConfigDescription());
		assertEquals("pcng:/pcng.private/decoding/sphinx-config-phone.xml", pi.getSphinxConfigFile());
		assertEquals(RecognizerEngine.SPHINX4, pi.getTargetRecognizerEngine());
		assertEquals(Locale.US, pi.getLocale());
		assertEquals(8000f, pi.getIntendedSampleRate(), 0f);
		assertEquals("1.66", DecodeInfoUtil.getSphinxConfigRevision(pi));

		ProcessorInfo wide = DecodeInfoUtil.lookup(null, "WIDEBAND");
		assertEquals(16000f, wide.getIntendedSampleRate(), 0f);
		assertEquals(EquivalentResult.TOTAL_DIFFERENT, pi.getEquivalentTo(wide));
		assertEquals(EquivalentResult.EXACT, pi.getEquivalentTo(DecodeInfoUtil.fromString(Util.toString(pi))));
	}

	/** All variations: the experiments and any other sphinx*.xml beside the known configs. */
	@Test
	public void allAvailableVariations() throws Exception {
		List<String> names = new ArrayList<String>();
		for (ProcessorInfo pi : DecodeInfoUtil.scanAllAvailableVariations()) {
			names.add(pi.getConfigName());
		}
		assertEquals("[experiments_trial, nolocale, voicemail, wideband]", names.toString());
	}

	/** A pcng: language model is pointed at its file, which has no sum beside it. */
	@Test
	public void languageModelFromStorage() throws Exception {
		File lm = new File(storage.getRoot(), "lm/trigram.dmp");
		lm.getParentFile().mkdirs();
		Files.write(lm.toPath(), new byte[100]);
		File xml = storage.newFile("lm-config.xml");
		Files.write(xml.toPath(), ("<config><component name=\"trigramModel\" type=\"edu.cmu.sphinx.linguist.language.ngram.large.LargeNGramModel\">"
				+ "<property name=\"location\" value=\"pcng:/lm/trigram.dmp\"/></component></config>").getBytes("UTF-8"));
		ConfigurationManager cm = new ConfigurationManager(xml.toURI().toURL());
		PropertySheet ps = cm.getPropertySheet("trigramModel");
		DecodeInfoUtil.getDefaultConfig().config(cm);
		assertEquals(lm.getAbsolutePath(), ps.getString("location"));
	}

	/** Rules of the lookup: experiments, direct files, names outside the folder, unknown names. */
	@Test
	public void lookupRules() throws Exception {
		assertNull(DecodeInfoUtil.lookup(null, "trial"));
		assertEquals("experiments_trial", DecodeInfoUtil.lookup(null, "experiments_trial").getConfigName());
		assertEquals("other", DecodeInfoUtil.lookup(null, "other.xml").getConfigName());
		assertNull(DecodeInfoUtil.lookup(null, "nolocale"));
		assertNull(DecodeInfoUtil.lookup(null, "sphinx-config-nolocale.xml"));
		assertNull(DecodeInfoUtil.lookup(null, "../../outside/sphinx-config-out.xml"));
		assertNull(DecodeInfoUtil.lookup(null, ""));

		ProcessorInfo am = DecodeInfoUtil.fromString("SPHINX4:pcng:/pcng.private/decoding/sphinx-config-phone.xml_pcng_sep_/models/en");
		assertEquals("/models/en", am.getAcousticModelName());
		assertEquals("voicemail", am.getConfigName());
		assertEquals("rec_SPHINX4_configfile_pcng:/pcng.private/decoding/sphinx-config-phone.xml_am__models_en", am.toString());
		assertEquals(EquivalentResult.SAME_BASE_CONFIG, am.getEquivalentTo(DecodeInfoUtil.getDefaultConfig()));
	}
}
