/*
 * Keeps one pronunciation dictionary per locale, mapping upper-cased words to phoneme lists, and
 * answers word-lookup questions against it. load(Locale, String) builds a private map from the
 * current one plus a file or URL, then publishes it into language2Dictionary under the instance
 * lock. Readers take no lock: they read the volatile map reference and treat a missing locale as
 * an empty dictionary. Lookups treat every word as supported until a locale holds more than 5000
 * entries.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.decodeconfig.DecodeInfoUtil;
import com.fenvaza.decodeconfig.ProcessorInfo;
import com.fenvaza.web.util.filters.GeneralThreadLocalFilter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SupportedASRWords {
    private static final Logger logger = Logger.getLogger(SupportedASRWords.class);
    private static final SupportedASRWords instance = new SupportedASRWords();

    private static final Locale DEFAULT_LANGUAGE = Locale.US;
    
    private CallBack<Object> callBack;

    /**
     * A new locale is added by copying this map and swapping the copy in. Dictionaries already in
     * it are copied, filled and swapped in the same way.
     */
    private volatile Map<Locale, Map<String, List<String>>> language2Dictionary = new HashMap<Locale, Map<String, List<String>>>();
    /**
     * Paths or URLs already read, shared by all locales and touched only inside the synchronized
     * load methods. Any location is read at most once per instance.
     */
    private HashSet<String> locationLoaded = new HashSet<String>();

    private SupportedASRWords() {
    }

    public static SupportedASRWords getInstance() {
        return instance;
    }

    
    /**
     * A failing configuration is skipped so the rest still load, and the result sums the counts
     * DecodeInfoUtil.loadDictionary reports.
     */
    public synchronized long loadAll() throws Exception {
        logger.debug("Loading dictionaries...");
        long loadedWords = 0;
        for (ProcessorInfo pi : DecodeInfoUtil.getConfigsVariations(null)) {
            try {
                loadedWords += DecodeInfoUtil.loadDictionary(pi);
            } catch (Exception e) {
                //maybe file does not exists
            }
        }
        
        return loadedWords;
    }
    
    /**
     * Returns the key set of the map current at call time; a later load publishes a new map, so
     * this set does not show locales added afterwards.
     */
    public Set<Locale> getSupportedLocales() {
        return language2Dictionary.keySet();
    }

    /**
     * Returns the first configured language-model directory that exists and contains pcng.dic,
     * falling back to a fixed path resolved through getFullAudioFilePath.
     */
    public static File getDefaultDicFile() {        
        for (String s : PCNGConfig.getInstance().getConfigAsArray("pcng.recognizer.seeker.step3.lm")) {
            File dir = new File(s);
            if (! dir.exists()) continue;
            File f = new File(dir, "pcng.dic");
            if (f.exists()) return f; 
        }
        return PCNGConfig.getInstance().getFullAudioFilePath("/pcng.private/pcng.models/lm/default/pcng.dic");
    }
    
    /* sphinx specific stuff */
    private void addDefaults(Map<String, List<String>> dict) {
        // Seeds a fresh dictionary with sentence, silence and filler tokens; add upper-cases the
        // key, so <sil> is stored as <SIL>.
        add(dict, "<s>", "<s>");
        add(dict, "</s>", "</s>");
        add(dict, "<sil>", "<sil>");
        add(dict, "<unk>", "<unk>");
        add(dict, "<noop>", "<noop>");
        add(dict, "++NOISE++", "+NOISE+");
        add(dict, "++LIPSMACK++", "+LIPSMACK+");
        add(dict, "++COUGH++", "+COUGH+");
        add(dict, "++BREATH++", "+BREATH+");
        add(dict, "++SKIP++", "+SKIP+");
        add(dict, "++SIGH++", "+SIGH+");
        add(dict, "++LAUGH++", "+LAUGH+");
        add(dict, "++UH++", "+UH+");
        add(dict, "++UM++", "+UM+");
        add(dict, "++MHM++", "+MHM+");
        add(dict, "++HMM++", "+HMM+");
    }
    
    /**
     * Only sentence-start, sentence-end and silence markers count, matched ignoring case and
     * surrounding whitespace; fillers such as ++NOISE++ return false.
     */
    public static boolean isSphinxMarker(String s) {
        if (s == null) return false;
        s = s.toLowerCase().trim();
        if ("</s>".equals(s) || "<s>".equals(s) || "<sil>".equals(s)) return true;
        return false;
    }
    
    /**
     * Appends a pronunciation to the word's list, creating the list on first use and ignoring a
     * pronunciation already present.
     */
    private void add(Map<String, List<String>> dict, String word, String pronounciation) {
        word = word.toUpperCase();
        List<String> list = dict.get(word);
        if (list == null) {
            list = new ArrayList<String>();
            dict.put(word, list);
        }
        if (!list.contains(pronounciation)) {
            list.add(pronounciation);
        }
    }

    public synchronized long load(Locale language, String sphinxDictFile) throws Exception {        
        if (! "en".equals(language.getLanguage())) return 0L; //only English locales are loaded
        logger.info("Loading Supported ASR for " + language + " from " + sphinxDictFile + "...");
        Map<String, List<String>> dict = getModifiableDictionary(language);
        boolean newDict = false;
        // Either branch produces a map no reader can see yet, so filling it below needs no further
        // locking; an absent or empty dictionary starts from the defaults instead.
        if (dict == null || dict.size() == 0) {
            dict = new HashMap<String, List<String>>();
            addDefaults(dict);
            newDict = true;
        } else {
            dict = new HashMap<String, List<String>>(dict);
            newDict = true;
        }

        long l = load(dict, sphinxDictFile);
        if (newDict) {
            // Publishing a copied outer map through the volatile field lets lock-free readers see
            // either the old dictionary or the complete new one, never a half-filled one.
            Map<Locale, Map<String, List<String>>> newEntries = new HashMap<Locale, Map<String, List<String>>>(language2Dictionary);
            newEntries.put(language, dict);
            language2Dictionary = newEntries;
        }

        return l;
    }

    /**
     * Returns how many entries this file added, or 0 for a location seen before. An entry replaces
     * any existing pronunciation list for the same word rather than merging with it.
     */
    private long load(Map<String, List<String>> newDict, String f) throws Exception {
        if (locationLoaded.contains(f))
            return 0; // to avoid load the same file
        // The location is marked before opening, so a file that fails to open is not read again by
        // later calls.
        locationLoaded.add(f);

        logger.debug("Loading pronounciation dictionary from " + f + "...");

        LineNumberReader lnr;
        if (!URLUtil.isURL(f)) {
            lnr = new LineNumberReader(new FileReader(f));
        } else {
            lnr = new LineNumberReader(new InputStreamReader(new URL(f).openStream()));
        }
        String line;
        long count = 0;
        try {
        while ((line = lnr.readLine()) != null) {
            // Whole lines are upper-cased, so words and phonemes are both stored in upper case.
            line = line.trim().toUpperCase();
            if (line.length() == 0) {
                continue;
            }
            // Splits at whichever of the first tab or first space comes first; "READ(2) R EH D"
            // gives word READ(2) and phonemes R, EH, D, and "HELLO\tHH AH L OW" splits at the tab.
            int index = line.indexOf("\t");
            int index2 = line.indexOf(" ");
            if ((index2 > 0 && index2 < index) || index < 0) {
                index = index2;
            }

            // A line with neither tab nor space leaves index at -1, so substring throws; the
            // exception is printed and only that line is skipped.
            try {
                String word = line.substring(0, index).trim();
                
                // Words starting with anything other than a letter, digit, apostrophe or plus are
                // dropped.
                if (! isValidWord(word)) continue;                                
                
                String phonemesStr = line.substring(index).trim();
                ArrayList<String> phonemes = new ArrayList<String>();
                StringUtil.getInstance().tokenize(phonemesStr, phonemes, " ");
                newDict.put(word, phonemes);
                count++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        } finally {
            lnr.close();
        }
        return count;
    }

    /**
     * Only the first character is checked, and an empty word throws from charAt.
     */
    public static boolean isValidWord(String word) {
        return doesItLookLikeValidChar4Dictionary(word.toLowerCase().charAt(0));
    }

    /**
     * Combines dictionary misses from findUnknownWords with words whose first character is
     * invalid. Below 5000 loaded words the first set is always empty, so only the character check
     * applies.
     */
    public Set<String> findInvalidWords4StraightDictionry(Locale language, String sentence, boolean checkOnly) {
        StringTokenizer st = new StringTokenizer(sentence, " ");
        Set<String> invalidWords = findUnknownWords(language, sentence, checkOnly);
        // An empty result becomes null so the immutable empty set from findUnknownWords is never
        // added to.
        if (invalidWords.size() == 0) invalidWords = null;
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            if (!isValidWord(word)) {
                if (invalidWords == null)
                    invalidWords = new HashSet<String>();
                invalidWords.add(word);
            }
        }
        if (invalidWords == null) {
            return Collections.emptySet();
        } else {
            return invalidWords;
        }

    }

    public static boolean doesItLookLikeValidChar4Dictionary(char c) {
        if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9') || c == '\'' || c == '+')
            return true;
        return false;
    }

    /**
     * Writes words in sorted order, one word, a tab and the space-joined phonemes per line, which
     * is the layout load reads back. An existing file is first renamed with a timestamp and a
     * .backup suffix.
     */
    public void dump(Locale language, File f, boolean lowercaseWord) throws Exception {
        logger.info("Dumping " + getDictionary(language).size() + " to " + f.getAbsolutePath());
        if (f.exists()) {
            File newf = new File(f.getAbsolutePath() + "." + System.currentTimeMillis() + ".backup");
            f.renameTo(newf);
            logger.warn("Existing dictionary File " + f.getAbsolutePath() + " was renamed to " + newf.getAbsolutePath());
        }
        FileWriter fos = new FileWriter(f);
        try {

        for (String word : new TreeSet<String>(getDictionary(language).keySet())) {
            if (!isValidWord(word)) {
                continue;
            }

            List<String> phonemes = getDictionary(language).get(word);
            if (lowercaseWord) {
                word = word.toLowerCase();
            } else {
                word = word.toUpperCase();
            }
            StringBuffer sb = new StringBuffer();
            for (String s : phonemes) {
                sb.append(s).append(" ");
            }

            fos.write(word);
            fos.write("\t");
            fos.write(sb.toString().trim());
            fos.write("\n");
        }
        } finally {
            fos.close();
        }

        logger.info("Done dumping");
    }

    /**
     * A locale counts as loaded only above 5000 words; an absent locale gives an empty map and
     * therefore false.
     */
    public boolean isLanguageLoaded(Locale language) {
        Map<String, List<String>> dict = getDictionary(language);
        return dict.size() > 5000;
    }

    public boolean isSupportedWords(String word) throws Exception {
        return isSupportedWords(getDefaultLocale(),  word);
    }

    public boolean isSupportedWords(Locale language, String word) {
        return isSupportedWords(language, word, false);
    }

    /**
     * Until the locale holds more than 5000 words every word is reported as supported; after that
     * the upper-cased word must be a key.
     */
    public boolean isSupportedWords(Locale language, String word, boolean onlyCheck) {        
        Map<String, List<String>> dict = getDictionary(language);
        if (! isLanguageLoaded(language)) {
            logger.debug("Hmm, dictionary doesn't look like loaded yet for locale " + language + ". It only has " + dict.size() + " words. We should have at least 5000 words. Support all words.");
            return true;
        }
        word = word.toUpperCase();
        return dict.get(word) != null;
    }

    /**
     * Tries every split into two non-empty parts and keeps each one where both halves are
     * supported; with SUN and LIGHT in the dictionary, "sunlight" yields [sun, light]. Returns
     * null rather than an empty set for input shorter than 5 characters or when no split matches.
     */
    public Set<List<String>> suggestComboWord(Locale locale, String comboWord) {
        if (StringUtil.getInstance().isEmpty(comboWord))
            return null;
        if (comboWord.length() < 5)
            return null;
        HashSet<List<String>> breakedWords = null;
        for (int i = 1; i < comboWord.length(); i++) {
            String part1 = comboWord.substring(0, i);
            String part2 = comboWord.substring(i);
            if (isSupportedWords(locale, part1, true) && isSupportedWords(locale, part2, true)) {
                if (breakedWords == null)
                    breakedWords = new HashSet<List<String>>();
                ArrayList<String> al = new ArrayList<String>();
                breakedWords.add(al);
                al.add(part1);
                al.add(part2);
            }
        }
        return breakedWords;
    }

    /**
     * Returns -1 when the word is absent, which includes every word of a locale that has no
     * dictionary.
     */
    public int getNumberOfPhonemes(Locale language, String s) {
        List<String> al = getDictionary(language).get(s.toUpperCase());
        if (al == null)
            return -1;
        return al.size();
    }

    public int getNumberOfWords(Locale language) {
        return getDictionary(language).size();
    }

    public Set<String> findUnknownWords(Locale language, String sentence) {
        return findUnknownWords(language, sentence, false);
    }

    /**
     * Splits on spaces, tabs, newlines and double quotes after lower-casing. The result holds
     * lower-case words and is an immutable empty set when nothing is unknown.
     */
    public Set<String> findUnknownWords(Locale language, String sentence, boolean checkOnly) {
        HashSet<String> unknownWords = null;
        StringTokenizer st = new StringTokenizer(sentence.toLowerCase(), " \t\n \"");
        while (st.hasMoreTokens()) {
            String word = st.nextToken().trim();
            if (StringUtil.getInstance().isEmpty(word))
                continue;
            if (!isSupportedWords(language, word, checkOnly)) {
                if (unknownWords == null)
                    unknownWords = new HashSet<String>();
                unknownWords.add(word);
            }
        }
        if (unknownWords == null) {
            return Collections.emptySet();
        } else {
            return unknownWords;
        }
    }

    /**
     * Returns the published map itself, or null for an unknown locale. load copies it before
     * adding entries, and the shown callers only read it.
     */
    private Map<String, List<String>> getModifiableDictionary(Locale language) {
        if (callBack != null) {
            callBack.onCallBack(null);
        }
        Map<String, List<String>> dict = language2Dictionary.get(language);
        if (dict == null)
            return null;
        return dict;
    }

    private Map<String, List<String>> getDictionary(Locale language) {
        Map<String, List<String>> dict = getModifiableDictionary(language);
        if (dict == null) {
            return Collections.emptyMap();
        }
        return dict;
    }

    /**
     * With a subscriber, the locale comes from its target processor configuration. Otherwise US
     * English is kept if the sentence has no invalid words; if it has some, each other locale must
     * score strictly fewer to replace the current pick. For example, US with 3 and GB with 1 gives
     * GB.
     */
    public Locale guessLanguage(SubscriberBO sbo, String sentence) throws Exception {
        if (sbo != null) {
            return DecodeInfoUtil.getTargetProcessorInfo(sbo, null).getLocale();
        }
        int unknownWords = this.findInvalidWords4StraightDictionry(DEFAULT_LANGUAGE, sentence, true).size();
        if (unknownWords == 0) {
            return DEFAULT_LANGUAGE; //found matching language
        }

        Locale guessedLanguage = DEFAULT_LANGUAGE;
        for (Locale language : this.language2Dictionary.keySet()) {
            if (DEFAULT_LANGUAGE.equals(language))
                continue;

            int thisUnknown = this.findInvalidWords4StraightDictionry(language, sentence, true).size();
            if (thisUnknown < unknownWords) {
                guessedLanguage = language;
                unknownWords = thisUnknown;
            }
        }

        return guessedLanguage;
    }

    /**
     * The thread-local locale from GeneralThreadLocalFilter takes precedence, and US English is
     * the fallback.
     */
    public static Locale getDefaultLocale() {
        Locale locale = GeneralThreadLocalFilter.getThreadLocalLocale();
        if (locale != null) return locale;        
        return DEFAULT_LANGUAGE;
    }

}
