/*
 * Defines the lowercase Lucene field names used to index and query recordings, two arrays of
 * fields to search over, and helpers that locate a subscriber's index directory and build
 * analyzers. getAnalyzer builds on getAnalyzer4Search. The search analyzer is a Snowball stemming
 * analyzer with the locale's stop words when a stemmer class for the language can be loaded, or a
 * StandardAnalyzer otherwise. The indexing variant then adds a separate analyzer for the
 * confusion-network field.
 */
package com.fenvaza.constants;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.index.AudioAnalyzer;
import com.fenvaza.index.StopWordsMan;
import com.fenvaza.util.PCNGConfig;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public interface SearchConstants {

    /**
     * Each name is lowercased once at class initialization, so the key stored for "recordingID" is
     * "recordingid", not the camel-case literal.
     */
    public static final String FIELD_RECORDINGID = "recordingID".toLowerCase();

    public static final String FIELD_CONTENT = "content".toLowerCase();

    public static final String FIELD_CALLTIME = "startTime".toLowerCase();

    public static final String FIELD_ENDTIME = "endTime".toLowerCase();

    public static final String FIELD_NOTES = "notes".toLowerCase();

    public static final String FIELD_FIRSTNAME = "firstName".toLowerCase();

    public static final String FIELD_LASTNAME = "lastName".toLowerCase();

    public static final String FIELD_NICKNAME = "nickName".toLowerCase();

    public static final String FIELD_PHONE_NAME = "phoneName".toLowerCase();

    public static final String FIELD_PHONE = "phone".toLowerCase();

    public static final String FIELD_LABEL_NAME = "labelName".toLowerCase();

    public static final String FIELD_LABEL_KEY_WORDS = "labelKeywords".toLowerCase();

    public static final String FIELD_ACTION = "action".toLowerCase();

    public static final String FIELD_MEETING_TOPIC = "meetingTopic".toLowerCase();

    public static final String FIELD_MEETING_DESCRPTION = "meetingDescription".toLowerCase();

    /**
     * the content fetched from the confuction network of the audio recording
     */
    public static final String FIELD_CONFUSION_NETWORK =
            "contentConfusionNetwork".toLowerCase();

    /**
     * a key that points to the recording on the external system.
     */
    public static final String FIELD_EXTERNAL_KEY = "externalKey".toLowerCase();

    /**
     * Covers every field constant except the recording id and action fields, so searches driven by
     * this array skip those two.
     */
    public final static String[] SEARCHABLE_FIELDS = new String[] {
            FIELD_CONTENT,
            FIELD_CALLTIME,
            FIELD_ENDTIME,
            FIELD_NOTES,
            FIELD_FIRSTNAME,
            FIELD_LASTNAME,
            FIELD_NICKNAME,
            FIELD_PHONE_NAME,
            FIELD_PHONE,
            FIELD_LABEL_NAME,
            FIELD_LABEL_KEY_WORDS,
            FIELD_MEETING_TOPIC,
            FIELD_MEETING_DESCRPTION,
            FIELD_EXTERNAL_KEY,
            FIELD_CONFUSION_NETWORK
    };

    /**
     * The confusion field only
     */
    public final static String[] SEARCHABLE_FIELDS_CONFUSION_NETWORK_ONLY =
            new String[] {
                    FIELD_CONFUSION_NETWORK
            };

    public class Util {
        private static final Logger logger = Logger.getLogger(Util.class);

        /**
         * Delegates to the id overload with the subscriber's tracking id.
         */
        public static File getIndexDir(SubscriberBO sbo) {
            return getIndexDir(sbo.getTrackingId());

        }

        /**
         * Passes "<sid>/index" (e.g. "42/index" for sid 42) to the configured audio path resolver
         * and creates the directory if it is missing.
         */
        public static File getIndexDir(long sid) {
            File indexDir = PCNGConfig.getInstance().getFullAudioFilePath(sid + "/index");

            if (!indexDir.exists()) {
                logger.debug("Index dir for " + indexDir + " doesn't exist. Creating it now...");

                // When mkdirs returns false the directory could not be made, so an unchecked
                // exception is raised rather than returning a path that does not exist.
                if (!indexDir.mkdirs()) {
                    throw new RuntimeException("Unable to create index directory for " + sid);
                }
            }

            return indexDir;
        }

        /**
         * the analyzer with generic stemmer. But the confusion network field is analyzed
         * by a customized analyzer.
         */
        public static PerFieldAnalyzerWrapper getAnalyzer(Locale locale)
                throws
                Exception {
            // The search analyzer becomes the default for all fields, and only the
            // confusion-network field is then overridden with the locale's AudioAnalyzer.
            PerFieldAnalyzerWrapper wrapper = getAnalyzer4Search(locale);

            wrapper.addAnalyzer(SearchConstants.FIELD_CONFUSION_NETWORK, new AudioAnalyzer(locale));

            return wrapper;
        }


        /**
         * The analyzer based on various stemmers. The corresponding lucene jar
         * that supports the language is required. Else, the standard analyzer
         * is used in which case the language specific word stemmers are not used.
         *
         * @param locale
         * @return
         * @throws Exception
         */
        public static PerFieldAnalyzerWrapper getAnalyzer4Search(Locale locale)
                throws
                Exception {

            // The English display name of the language, e.g. "German", serves both as the Snowball
            // language name and in the warning.
            final String language = locale.getDisplayLanguage(Locale.ENGLISH);
            Analyzer analyzer;
            // Snowball is used only when the matching stemmer class loads, and its stop words come
            // from StopWordsMan for the locale.
            if (isStemmerAvailable(locale)) {
                String[] stopWords = StopWordsMan.getStopWords(locale);
                analyzer = new SnowballAnalyzer(Version.LUCENE_CURRENT, language, stopWords);
            } else {
                logger.warn("Stemmer for " + language + " not exist. Will use the default standard analyzer.");
                analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT);
            }

            // The chosen analyzer becomes the default for every field, so getAnalyzer can add
            // per-field overrides.
            final PerFieldAnalyzerWrapper wrapper = new PerFieldAnalyzerWrapper(analyzer);
            return wrapper;
        }

        public static boolean isStemmerAvailable(Locale locale) {
            String language = locale.getDisplayLanguage(Locale.ENGLISH);

            // The class name is built from the English language name, e.g. Locale.GERMAN gives
            // "org.tartarus.snowball.ext.GermanStemmer". If that class cannot be found, no stemmer
            // is reported.
            String stemmerClz = "org.tartarus.snowball.ext." + language + "Stemmer";

            try {
                Class.forName(stemmerClz);
                return true;
            } catch (ClassNotFoundException cnfe) {
                return false;
            }
        }

    }
}
