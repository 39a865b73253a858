/*
 * Singleton lookup of known given names, loaded lazily from two word lists under the web
 * application's data folder. init records the male and female file paths. The first find call
 * reads both files through DoubleCheckSynchronizer, builds a lower-cased name map and publishes it
 * in one assignment, after which lookups are plain map reads. init must run before the first find,
 * because loading uses whatever file list exists at that moment.
 */
package com.fenvaza.util;

import com.fenvaza.util.closers.CloseHelper;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class PeopleNameRegistry {

    private static final Logger logger = Logger.getLogger(PeopleNameRegistry.class);

    private static final PeopleNameRegistry instance = new PeopleNameRegistry();

    private ArrayList<File> configFiles = new ArrayList<File>();
    
    
    public static class PeopleName{
    	private String name;
    	private boolean male; 
		public PeopleName(String name, boolean male) {
	        this.name = name;
	        this.male = male;
        }
		public String getName() {
			return name;
		}
		public boolean isMale() {
			return male;
		}
    	
    }

    /**
     * Null until the first successful load. It is volatile so the fully built map is visible to
     * other threads once assigned.
     */
    private volatile HashMap<String, PeopleName> knownNames;

    private PeopleNameRegistry() {

    }

    public void init(ServletContext config) throws Exception {
        // getRealPath may return null when the application is not deployed as a directory, and new
        // File(null) then throws NullPointerException.
        configFiles.add(new File(config.getRealPath("pcng.data/english/name.corpra/male.txt")));
        configFiles.add(new File(config.getRealPath("pcng.data/english/name.corpra/female.txt")));
    }

    public PeopleName find(final String s) {
        DoubleCheckSynchronizer.getAnInstance().doDoubleCheck(this, new DoubleCheckSynchronizer.DoubleChecker() {

            public void perform() throws Exception {
                logger.info("Loading delay loaded people names...");
                final HashMap<String, PeopleName> loaded = new HashMap<String, PeopleName>();

                CloseHelper closer = new CloseHelper();

                for (File configFile : configFiles) {
                    try {
                        LineNumberReader lnr = new LineNumberReader(new FileReader(configFile));
                        closer.add(lnr);
                        String line;
                        while ((line = lnr.readLine()) != null) {
                            // Skips lines starting with # and lines that StringUtil considers
                            // empty.
                            if (!StringUtil.getInstance().isEmpty(line) && !line.startsWith("#")) {
                                // The key is lower-cased but not trimmed, while the stored name is
                                // trimmed, so "Anna " is found only as "anna ". A name in both
                                // files keeps the entry from female.txt, which is read second. Any
                                // file not named female.txt counts as male.
                                loaded.put(line.toLowerCase(), new PeopleName(line.trim(), !"female.txt".equals(configFile.getName())));
                            }
                        }

                    } catch (Exception ex) {
                        // A failed read aborts the whole load before knownNames is assigned, so it
                        // stays null and need2Perform stays true for later calls.
                        throw new RuntimeException(ex);
                    } finally {
                        // Runs after each file, including when reading throws.
                        closer.close();
                    }

                }

                // Assigned only after every file has been read, so readers never see a partly
                // filled map.
                knownNames = loaded;
            }

            public boolean need2Perform() {
                return knownNames == null;
            }

        });

        // Case-insensitive lookup that returns null for an unknown name; s must not be null.
        return knownNames.get(s.toLowerCase());
    }

    public static PeopleNameRegistry getInstance() {
        return instance;
    }
}
