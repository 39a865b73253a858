/*
 * Restores the canonical spelling of single words. init reads one word per line from a data file
 * into a map keyed by the lowercase form, skipping blank lines and lines starting with "#".
 * replace looks a word up in that map and then in the people-name registry, and returns the input
 * unchanged when neither knows it. init must run before replace can find file entries; a missing
 * file leaves the map empty.
 */
package com.fenvaza.userInterface.postprocessing;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PeopleNameRegistry;
import com.fenvaza.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.HashMap;

public class FixedReplaceMan {
	private static final FixedReplaceMan instance = new FixedReplaceMan();

	private HashMap<String, String> fixedReplace = new HashMap<String, String>();

	private FixedReplaceMan() {

	}

	public void init() throws Exception {
		File f = new File(PCNGConfig.getInstance().getRealPath(
				"pcng.data/english/Fixed.Words"));
		if (!f.exists()) {
			return;
		}

		LineNumberReader lnr = new LineNumberReader(new FileReader(f));
		String line;
		while ((line = lnr.readLine()) != null) {
			line = line.trim();
			if (StringUtil.getInstance().isEmpty(line)) {
				continue;
			}

			if (line.startsWith("#")) {
				continue;
			}

			// Keying by lowercase makes lookup case-insensitive; a later line with the same
			// lowercase form overwrites the earlier one.
			fixedReplace.put(line.toLowerCase(), line);
		}
		lnr.close();
	}

	public String replace(String s) {
		if ("i'm".equalsIgnoreCase(s))
			return "I'm";

		if (fixedReplace.containsKey(s.toLowerCase())) {
			return fixedReplace.get(s.toLowerCase());
		}

		PeopleNameRegistry.PeopleName pn = PeopleNameRegistry.getInstance().find(s.toLowerCase());
		if (pn != null) {
			return pn.getName();
		}

		return s;
	}

	public static FixedReplaceMan getInstance() {
		return instance;
	}
}
