/*
 * Holds one recording's transcription as an ordered list of trunks, along with the metadata kept
 * about it, and turns the trunks' units into checks, text and sentences. Most text-producing
 * methods walk the trunks through a TranscriptionUnitIterator, which sees them as one stream of
 * units. The saved subscriber action is loaded lazily, under a double-check lock on this object,
 * from a loader set in advance. Cloning copies the scalar fields and shares the referenced maps,
 * sets and collections, but clones each trunk so that it belongs to the new object. The average
 * confidence and the length in milliseconds are both cached in fields once they are derived.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.PuncationMark;
import com.fenvaza.businessobjects.decodingresults.RepresentedUnits;
import com.fenvaza.businessobjects.decodingresults.RepresentedUnitsFace;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitIterator;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitsProvider;
import com.fenvaza.businessobjects.recordingAccess.RecordingAccessInfo;
import com.fenvaza.constants.ConfidenceMeasure;
import com.fenvaza.constants.RecognizerEngine;
import com.fenvaza.domain.SubscriberAction;
import com.fenvaza.userInterface.postprocessing.processors.PunctuationHandler;
import com.fenvaza.userInterface.postprocessing.punctuation.DictatedPuncutationHandler;
import com.fenvaza.userInterface.postprocessing.punctuation.TimeBasedPunctuationHandler;
import com.fenvaza.util.CacheAware;
import com.fenvaza.util.DoubleCheckSynchronizer;
import com.fenvaza.util.LanguageUtil;
import com.fenvaza.util.LazyLoadHelper;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Recording business object that is cacheable and serializable, and that supplies transcription
 * units to iterators and post-processors.
 */
public class RecordingBO extends RecordingInfoBO implements Serializable, CacheAware, TranscriptionUnitsProvider {
	private static final long serialVersionUID = 2661724001332525025L;
	private static final Logger logger = Logger.getLogger(RecordingBO.class);

	/**
	 * Dictation style of a recording, with each constant bound to the punctuation handler class
	 * that matches it.
	 */
	public static enum DictationFormat {
		none(TimeBasedPunctuationHandler.class),
		Formal_Dictation(DictatedPuncutationHandler.class);				
		
		private Class punctuationHandlerClaz;
		
		private DictationFormat(Class punctuationHandlerClaz) {
			this.punctuationHandlerClaz = punctuationHandlerClaz;
		}
		
		/**
		 * Builds a new handler on each call through the class's no-argument constructor, so
		 * callers never share an instance. A reflection failure is printed and then rethrown
		 * unchecked.
		 */
		public PunctuationHandler createPunctuationHandler() {
			if(punctuationHandlerClaz == null)
				return null;
			
			try {
				return (PunctuationHandler)punctuationHandlerClaz.newInstance();
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}
	}
	
	private String encryptedKey;
	/**
	 * Ordered trunks; index 0 is treated as the main trunk, and the iterators keep this order.
	 */
	private List<TranscriptionTrunk> transcriptions = new ArrayList();
	private String notes;
	private String keywords;
	private boolean flagged;
	private SavedSubscriberAction savedSubscriberAction;
	/**
	 * Pending loader for the saved action; it is non-null only until the first load, which then
	 * clears it.
	 */
	private LazyLoadHelper.Loader lazySavedSubscriberActionLoader;
	private boolean haveTranscription;
	private boolean postProcessingDone;
	private Set<String> sharingKeys = new HashSet();
	private DictationFormat dictationFormat = DictationFormat.none;
	private RecognizerEngine recognizerEngineUsed = RecognizerEngine.SPHINX4;
	private String title;
	private String externalKey;
	private String targetDecodeConfigName;
	private String httpNotifyBackOnFinish;
	/**
	 * Cached average confidence; a negative value means it has not been set yet.
	 */
	private float preCalculateAverageConfidence = -1;
	private Map<String, String> customIndexedProperties;
	private RecordingAccessInfo recordingAccessInfo;
	private String sourceKey;
	private boolean audioTruncated;
	private boolean lowQualityTranscript;
	private boolean unsupportedLanguageDetected;
	private String detectedLanguage;
	private Collection<TrackedKeyPhrase> detectedTrackedKeyPhrases;
	
	
	public RecordingBO(SubscriberBO subscriberBO) {
		super(subscriberBO);
	}

	/**
	 * Creates an empty instance through the overridable factory, so subclasses clone into their
	 * own type, and then fills it with copy.
	 */
	public CacheAware cloneMe() {
		RecordingBO rbo = createNewInstance();
		rbo.copy(this);
		return rbo;
	}
	
	protected RecordingBO createNewInstance() {
		return new RecordingBO(getSubscriberBO());
	}
	
	/**
	 * The references to the custom properties, sharing keys, loader, saved action and tracked key
	 * phrases are shared with the source object. The trunk list is rebuilt instead, and each trunk
	 * is cloned with this object as its owner.
	 */
	public void copy(RecordingBO rbo) {
		super.copy(rbo);
		this.encryptedKey = rbo.encryptedKey;
		this.customIndexedProperties = rbo.customIndexedProperties;
		this.dictationFormat = rbo.dictationFormat;
		this.encryptedKey = rbo.encryptedKey;
		this.externalKey = rbo.externalKey;
		this.flagged = rbo.flagged;
		this.haveTranscription = rbo.haveTranscription;
		this.httpNotifyBackOnFinish = rbo.httpNotifyBackOnFinish;
		this.keywords = rbo.keywords;
		this.lazySavedSubscriberActionLoader = rbo.lazySavedSubscriberActionLoader;
		this.notes = rbo.notes;
		this.postProcessingDone = rbo.postProcessingDone;
		this.preCalculateAverageConfidence = rbo.preCalculateAverageConfidence;
		this.recognizerEngineUsed = rbo.recognizerEngineUsed;
		this.savedSubscriberAction = rbo.savedSubscriberAction;
		this.sharingKeys = rbo.sharingKeys;
		this.targetDecodeConfigName = rbo.targetDecodeConfigName;
		this.title = rbo.title;
		this.sourceKey = rbo.sourceKey;
		this.detectedTrackedKeyPhrases = rbo.detectedTrackedKeyPhrases;

		// A new list keeps later add or remove calls on the clone from changing the source's
		// trunks.
		this.transcriptions = new ArrayList();
		for(TranscriptionTrunk tt : rbo.transcriptions) {
			TranscriptionTrunk cloned = (TranscriptionTrunk)tt.cloneMe(this);
			this.transcriptions.add(cloned);
		}
	}
	
	/**
	 * True when the combined unit stream over all trunks yields nothing at all.
	 */
	public boolean isEmpty(){
		return !getIterator().hasNext();
	}
	
	/**
	 * A recording with at least the configured number of words (7 by default) is never
	 * content-empty. Below that, it counts as empty unless a cleaned word contains one of the
	 * configured marker words or two distinct cleaned words turn up. For example, "Hello, hello!"
	 * reduces to "hello" twice, which is one unique word, so the result is true; "testing"
	 * contains the default "test", so the result is false.
	 */
	public boolean isContentEmpty() {
		if(isEmpty())
			return true;
		
		if(getNumberOfWords() >= PCNGConfig.getInstance().getConfigAsInt("quavibex.no.content.empty.check.if.more.than", 7))
			return false;
		
		// otherwise, we will check only few words...
		
		int minimumUniqueWords = 2;
		
		Set<String > noneEmptyWords = new HashSet();
		// Comma-separated list, trimmed and lowercased below, with the default "test, this"; blank
		// entries are dropped.
		String noneEmtpyWordsStr = PCNGConfig.getInstance().getConfig("quavibex.none.empty.words", "test, this");
		if(!StringUtil.getInstance().isEmpty(noneEmtpyWordsStr)) {
			for(String s : noneEmtpyWordsStr.split(",")) {
				s = s.trim().toLowerCase();
				if(!StringUtil.getInstance().isEmpty(s))
					noneEmptyWords.add(s);					
			}
		}
		
		HashSet<String> uniqueWords = new HashSet();
		
		TranscriptionUnitIterator it = getIterator();
		while(it.hasNext()) {
			TranscriptionUnitBase tub = it.next();
			if(tub == null || tub.getText() == null)
				continue;
			
			String w = tub.getText().trim();
			// Tokens starting with "<" are skipped along with blank ones.
			if(w.startsWith("<") || w.length()== 0)
				continue;
			
			// Strips every character that is not an ASCII letter or digit, so "Hi!" and "hi" count
			// as the same word, and pure punctuation becomes empty and is skipped.
			w = w.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
			
			if(StringUtil.getInstance().isEmpty(w))
				continue;
			
			for(String s : noneEmptyWords) {
				if(w.contains(s))
					return false;
			}
			
			uniqueWords.add(w);
			if(uniqueWords.size() >= minimumUniqueWords)
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * True only when every trunk reports it might be empty; with no trunks the result is true.
	 */
	public boolean isMightBeEmpty() {
		for(TranscriptionTrunk tt : this.transcriptions) {
			if(!tt.isMightBeEmpty())
				return false;
		}
		
		return true;
	}
	
	
	public List<TranscriptionTrunk> getTranscriptions() {
		return transcriptions;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when there are no trunks.
	 */
	public TranscriptionTrunk getMainTrunk() {
		return getTrunk(0);
	}
	
	public TranscriptionTrunk getTrunk(int trunkIndex) {
		return getTranscriptions().get(trunkIndex);
	}
	
	public void makeSureTranscriptionLoaded() {
		for(TranscriptionTrunk tt : getTranscriptions())
			tt.force_load_transcription_units();
	}
	
	/**
	 * Collects the trunks whose speaker has usable contact methods, sorted by display name.
	 */
	public SortedSet<TranscriptionTrunk> getTranscriptionsWithKnownSpeaker() {
		SortedSet<TranscriptionTrunk> al = new TreeSet<TranscriptionTrunk>(
				new Comparator<TranscriptionTrunk>() {
					public int compare(TranscriptionTrunk o1, TranscriptionTrunk o2) {
						int i = o1.getSpeaker().getPreferredName4Display().compareTo(o2.getSpeaker().getPreferredName4Display());
						if(i!=0)
							return i;
						
						// Returning 1 for equal names keeps trunks of speakers who share a name
						// from being dropped, since a TreeSet discards any element that compares
						// as 0.
						return 1;
					}
				});
		for(TranscriptionTrunk tt : this.transcriptions) {
			if(tt.getSpeaker().isHaveUseableContactMethods())
				al.add(tt);
		}
		return al;
	}
	
	/**
	 * Counts the trunks not picked up by getTranscriptionsWithKnownSpeaker, so the two results
	 * together cover every trunk.
	 */
	public int getNumberOfUnknownSpeakers() {
		int count=0;
		for(TranscriptionTrunk tt : this.transcriptions) {
			if(!tt.getSpeaker().isHaveUseableContactMethods())
				count++;
		}
		
		return count;
	}
	
	
	/**
	 * Memo, call-summary and voicemail actions always count as recorded; every other action defers
	 * to the subscriber's own recording rule, which is called with null.
	 */
	public boolean isWouldHaveRecorded() {
		
		switch(getSavedSubscriberAction().getSubscriberAction()) {
		case RecordMemo:
		case SummarizePreviousCall:
		case VoiceMail:
			return true;
		}
		
		return getSubscriberBO().isShouldRecord(null); 
	}
	
	public void add(TranscriptionTrunk aTrunk) {
		transcriptions.add(aTrunk);
	}
	
	public void remove(TranscriptionTrunk tt){
		transcriptions.remove(tt);
	}
	
	/**
	 * Stores the given list itself, so later changes to that list show up here.
	 */
	public void setTranscriptions(List<TranscriptionTrunk> audioTranscriptions) {
		this.transcriptions = audioTranscriptions;
	}
	
	public TranscriptionUnitIterator getIterator(){
		return new TranscriptionUnitIterator(getTranscriptions());
	}
	
	public Iterator<TranscriptionUnitBase> getTranscript() throws Exception {
		return getIterator();
	}

	/**
	 * Groups units into sentence-like chunks. A chunk ends at a sentence-or-larger break, or once
	 * it reaches the hard-break word count, unless a comma break follows. A value of zero or less
	 * turns off the word-count limit and the splitting.
	 */
	public Iterator<RepresentedUnitsFace> getSentenceIterator(
			final int numberOfWords2HardBreak, 
			PunctuationHandler punctuationHandler) {
		TranscriptionUnitIterator tui = new TranscriptionUnitIterator(getTranscriptions());
		if(punctuationHandler != null)
			tui.setPunctuationHandler(punctuationHandler);
		
		return new Iterator<RepresentedUnitsFace>() {
			// Pieces of an oversized unit waiting to be emitted; they are consumed before the
			// iterator is read again.
			private List<TranscriptionUnitBase> tmpBrokeDownWords = new ArrayList();

			// Removal is not supported and is silently ignored.
			public void remove() {
			}

			public RepresentedUnitsFace next() {
				int numOfWords = 0;
				final ArrayList<TranscriptionUnitBase> al = new ArrayList();
				while(tui.hasNext() || tmpBrokeDownWords.size() > 0) {
					TranscriptionUnitBase tub;
					if(tmpBrokeDownWords.size() > 0) {
						// Queued pieces are cut only at the hard limit and never at sentence
						// breaks, so the pieces of one split unit stay together where possible.
						if(numberOfWords2HardBreak > 0 && numOfWords >= numberOfWords2HardBreak)
							break;
						tub = tmpBrokeDownWords.remove(0);
					}
					else {
						// The numOfWords > 0 test means each chunk takes at least one unit before
						// any break can end it.
						if(numOfWords > 0 && 
								(tui.isFollowBySentenceOrAboveBreak() || 
								(numberOfWords2HardBreak > 0 && numOfWords >= numberOfWords2HardBreak && !tui.isFollowedByCommaBreak()))) {
							break;
						}
						else {
							tub = tui.next();
						}
					}
					
					// Null and filler units are dropped without counting toward the limit.
					if(tub == null || tub.isFiller()) {
						continue;  // we will go ahead to read...
					}
					else if(numOfWords == 0 && ",".equals(tub.getText().trim())) {
						continue;
					}
					else if(numberOfWords2HardBreak > 0 && 
							numOfWords+tub.getRepresentedBaseWords() > 1.5*numberOfWords2HardBreak) {
						List<TranscriptionUnitBase> it = tub.split(numberOfWords2HardBreak);
						if(it != null && it.size() > 0) {
							tmpBrokeDownWords.addAll(0, it);
							continue;
						}
					}
					al.add(tub);
					
					numOfWords += tub.getRepresentedBaseWords();
				}
				
				
				// The chunk's text is its units' texts joined by single spaces.
				RepresentedUnits rsu = new RepresentedUnits(al) {
					@Override
					public String getText() {
						StringBuilder sb = new StringBuilder();
						for(TranscriptionUnitBase tub : al) {
							sb.append(tub.getText()).append(" ");
						}
						return sb.toString().trim();
					}
				};
				
				return rsu;
			}

			// Stays true while pieces are queued, even after the underlying iterator is exhausted.
			public boolean hasNext() {
				return tui.hasNext() || tmpBrokeDownWords.size() > 0;
			}
		};
	}
	
	/**
	 * Returns a 1-based position; when the trunk is not found, it returns the trunk count plus
	 * one.
	 */
	public int getTrunkIndex(TranscriptionTrunk trunk) {
		int count = 1;
		for(Iterator<TranscriptionTrunk> it=transcriptions.iterator(); it.hasNext();) {
			if(it.next().equals(trunk))
				return count;
			count ++;
		}
		
		return count;
	}
	
	public String getEncriptedKey() {
		return encryptedKey;
	}

	public void setEncriptedKey(String encriptedKey) {
		this.encryptedKey = encriptedKey;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * The new trunk has no contact method, gets only the tracking id and confidence from the
	 * arguments, and is appended after the existing trunks.
	 */
	public TranscriptionTrunk addTrunk(Long trunk_id, SubscriberBO subscriber, long speaker_id, double confidence_level,long phone_number_trackingIdUsed) throws Exception{ 
		ContactMethodBO cmBO = null;
		
		TranscriptionTrunk aTrunk = new TranscriptionTrunk(cmBO, this);
		aTrunk.setTrackingId(trunk_id);
		aTrunk.setConfidenceLevel(confidence_level);
		transcriptions.add(aTrunk);
		return aTrunk;
	}
	
	public int getNumberTrunks(){
		return transcriptions.size();
	}
	
	/**
	 * Linear search by tracking id; returns null when no trunk matches.
	 */
	public TranscriptionTrunk getTrunk(long trunkId){
		Iterator<TranscriptionTrunk> it = transcriptions.iterator();
		while (it.hasNext()){
			TranscriptionTrunk aTrunk = it.next();
			if (aTrunk.getTrackingId() == trunkId){
				return aTrunk;
			}
		}
		return null;
	}
	
	public ArrayList<SpeechSection> toSpeechSections() {
		Iterator<TranscriptionTrunk> it = this.transcriptions.iterator();
		while (it.hasNext()){
			it.next();
		}
		return null;
	}
	
	/**
	 * Concatenates each trunk's matches in trunk order; a trunk that returns null adds nothing.
	 */
	public List<TranscriptionUnitBase> getUnitsMatch(String aWord){
		List<TranscriptionUnitBase> matchedUnits = new ArrayList<TranscriptionUnitBase>();
		Iterator<TranscriptionTrunk> it = this.transcriptions.iterator();
		while (it.hasNext()) {
			TranscriptionTrunk aTrunk = it.next();
			List<TranscriptionUnitBase> tu = aTrunk.getUnitsMatch(aWord);
			if (tu != null) {
				for (int i = 0; i < tu.size(); i++) {
					matchedUnits.add(tu.get(i));
				}
			}
		}
		return matchedUnits;
	}
	
	public List<TranscriptionUnitBase> getShortDescriptiveTranscription() {
		return Collections.emptyList();
	}
	
	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	
	public SubscriberAction getSubscriberAction(){
		return this.getSavedSubscriberAction().getSubscriberAction();
	}
	
	/**
	 * The first call after a loader was set runs loadReal once under the double-check on this
	 * object, caches the result and clears the loader. Later calls return the cached value. With
	 * neither the action nor a loader set, it returns null.
	 */
	public SavedSubscriberAction getSavedSubscriberAction() {
		DoubleCheckSynchronizer.getAnInstance().doDoubleCheck(this, new DoubleCheckSynchronizer.DoubleChecker(){
			public boolean need2Perform() {
				return savedSubscriberAction == null && lazySavedSubscriberActionLoader != null;
			}
			public void perform() throws Exception {
				savedSubscriberAction = (SavedSubscriberAction)lazySavedSubscriberActionLoader.loadReal();
				lazySavedSubscriberActionLoader = null;
			}
		});
		
		return savedSubscriberAction;
	}

	/**
	 * The two setters keep the action and the loader mutually exclusive: setting one clears the
	 * other.
	 */
	public void setSavedSubscriberAction(
			SavedSubscriberAction savedSubscriberAction) {
		this.savedSubscriberAction = savedSubscriberAction;
		this.lazySavedSubscriberActionLoader = null;
	}
	
	public void setSavedSubscriberAction(LazyLoadHelper.Loader lazySavedSubscriberActionLoader) {
		this.savedSubscriberAction = null;
		this.lazySavedSubscriberActionLoader = lazySavedSubscriberActionLoader;
	}
		
	/**
	 * Uses a HashSet, so a speaker on several trunks appears only once, as far as PersonBO
	 * equality allows.
	 */
	public Set<PersonBO> getParticpants() {
		HashSet<PersonBO> ss = new HashSet();
		for(TranscriptionTrunk tt : this.transcriptions)
			ss.add(tt.getSpeaker());
		return ss;
	}


	public boolean isHaveTranscription() {
		if(haveTranscription)
			return true;
		
		return true;
	}
	
	public void setHaveTranscription(boolean hasTranscription) {
		this.haveTranscription = hasTranscription;
	}
	
	public boolean isPostProcessingDone() {
		return postProcessingDone;
	}

	public void setPostProcessingDone(boolean postProcessingDone) {
		this.postProcessingDone = postProcessingDone;
	}

	public Set<String> getSharingKeys() {
		return sharingKeys;
	}
	
	public void setSharingKeys(HashSet<String> sharingKeys) {
		this.sharingKeys = sharingKeys;
	}

	/**
	 * Builds a readable transcript: the speaker's name opens each trunk, low-confidence words
	 * become "-", bookmarked words get a "*" or "^" prefix, and punctuation marks follow each
	 * word. Output stops after the iterator's words-per-page count and ends with a truncation
	 * notice.
	 */
	public String getPresentableString() {
		if(!isHaveTranscription())
			return "(Transcription in progress)";
		
		StringBuffer sb = new StringBuffer();
		String previousWords = null;
		TranscriptionUnitIterator it = getIterator();
		int count = 0;
		while(it.hasNext()) {
			count ++;
			// count goes up before the unit is read, so the notice is added once more than
			// getWordsPerPage units are pending, and the extra unit is never printed.
			if(count > it.getWordsPerPage()) {
				sb.append("\n\n...\n(-- Transcription truncated, please check online for the full version at " + PCNGConfig.getInstance().getSiteName() + ".com --)");
				break;
			}
			
			TranscriptionUnitBase tub = it.next();

			if(it.isHasTrunkChanged()) {
				sb.append("\n").append(it.getCurrentUnitFromTrunk().getSpeaker().getPreferredName()).append(": ");
				previousWords = null;
			}
			// A trunk whose average accuracy, scaled by 10, is at or below the configured cutoff
			// shows a placeholder in place of its first unit. For example, 0.2 scaled to 2 against
			// a cutoff of 3 gives the placeholder.
			if(it.getCurrentUnitFromTrunk().getAverageAccuracy()*10 <= PCNGConfig.getInstance().getConfigAsInt("pcng.accuracy.way.too.low")
					&& it.isHasTrunkChanged()) {
				sb.append("<un-recognizable speaker>");
				continue;
			}

			// The bookmark prefix is appended before the filler check, so a prefix can appear even
			// when its word is skipped.
			switch(it.getPrefixBookmarkType()) {
			case Normal : 
				sb.append("*");
				break;
			case ByGuest : 
				sb.append("^");
				break;
			}
			
			if(LanguageUtil.getInstance().isFillerWord(tub.getText()) || tub.getText().equalsIgnoreCase(previousWords)) {
				continue;
			}
			
			// Same 0–1 to 0–10 scaling as above, applied to the single word: a confidence of 0.3
			// against a cutoff of 3 prints "-".
			if(tub.getConfidence()*10 <= PCNGConfig.getInstance().getConfigAsInt("pcng.accuracy.way.too.low")) {
				sb.append("-");  // unrecognizable
			}
			else {
				sb.append(tub.getText());
			}
			for(PuncationMark mark : it.getFollowPunctationMarks()) {
				switch(mark) {
				case paragraph : 
					sb.append("\n");
					break;
				default : 
					sb.append(mark.getValue());
				}
			}
			
			sb.append(" ");
		}
		
		return sb.toString().trim();
	}

	/**
	 * Plain space-joined unit texts with no speakers, punctuation or filtering.
	 */
	public String getRawTranscription() {
		if(!isHaveTranscription())
			return null;
		
		StringBuffer sb = new StringBuffer();
		TranscriptionUnitIterator it = getIterator();
		while(it.hasNext()) {
			TranscriptionUnitBase tub = it.next();
			sb.append(tub.getText());
			sb.append(" ");
		}
		
		return sb.toString().trim();
	}
	
	/**
	 * Earliest trunk by start time; on ties the earlier trunk in the list wins, and with no trunks
	 * the result is null.
	 */
	public TranscriptionTrunk getFirstTrunkByTime() {
		TranscriptionTrunk ft = null;
		for(TranscriptionTrunk tt : this.getTranscriptions()) {
			if(ft == null)
				ft = tt;
			else if(tt.getStartedAt().getTime() < ft.getStartedAt().getTime())
				ft = tt;
		}
		return ft;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Only returns the cached value, turning the unset -1 into a cached 0; it never calls
	 * calculateAverageConfidence.
	 */
	public float getAverageAccuracy() {
		if(preCalculateAverageConfidence<0) {
			preCalculateAverageConfidence = 0;
		}
		return preCalculateAverageConfidence;
	}
	
	/**
	 * Averages per word, not per trunk: trunk A with a total of 8 over 10 words and trunk B with 3
	 * over 5 give 11/15 ≈ 0.73, not the trunk mean of 0.7. With no trunks or no scored words, the
	 * result is 0.
	 */
	public float calculateAverageConfidence() {
		float avgConfidence = 0f;
		if(transcriptions.size()> 0) {
			float acc = 0;
			int count = 0;
			for(TranscriptionTrunk trunk : transcriptions) {
				acc += trunk.getTotalConfidenceScore();
				count += trunk.getWordsWithConfidence();
			}
			
			if(count > 0)
				avgConfidence = acc/count;
		}
		
		return avgConfidence;		
	}
	
	/**
	 * True as soon as any trunk meets the configured email accuracy cutoff.
	 */
	public boolean isHaveGoodRecognitionTrunk() {
		for(TranscriptionTrunk trunk : transcriptions) {
			if(trunk.getAverageAccuracy() >= PCNGConfig.getInstance().getConfigAsInt("pcng.accuracy.cut.off.4.email"))
				return true;
		}
		
		return false;
	}

	public String getConfidenceResults4Print() {
		StringBuffer sb = new StringBuffer("Confidence results for recording " + this.getTrackingId() + ":\n");
		for(TranscriptionTrunk trunk : getTranscriptions()) {
			sb.append("    ");
			sb.append("trunk (").append(trunk.getTrackingId()).append(") ");
			sb.append(trunk.getSpeaker().getPreferredName4Display()).append("(").append(trunk.getSpeaker().getTrackingId()).append(")");
			sb.append(": average accuracy: ").append(trunk.getAverageAccuracy()).append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Uses a fresh iterator each time, so the page count reflects the current trunks.
	 */
	public int getNumberOfPages() {
		return new TranscriptionUnitIterator(getTranscriptions()).getNumberOfPages();
	}

	/**
	 * Swaps the audio file's extension for a page-specific suffix, for example "a/b.wav" with page
	 * 2 gives "a/b.user.edit.page2.html".
	 */
	public String getDisplayContentFile(int pageNumber) {
		String s = getAudioFileLocation();
		int index = s.lastIndexOf(".");
		return s.substring(0, index) + ".user.edit.page" + pageNumber + ".html";
	}
	
	
	public List<TechnicalNoteBO> getTechnicalNotes() throws Exception {
		return Collections.emptyList();
	}

	/**
	 * A null format is reported as none, so callers never get null.
	 */
	public DictationFormat getDictationFormat() {
		if(dictationFormat == null)
			return DictationFormat.none;
		return dictationFormat;
	}

	public void setDictationFormat(DictationFormat dictationFormat) {
		this.dictationFormat = dictationFormat;
	}
	
	public RecognizerEngine getRecognizerEngineUsed() {
		return recognizerEngineUsed;
	}

	public void setRecognizerEngineUsed(RecognizerEngine recognizerEngineUsed) {
		this.recognizerEngineUsed = recognizerEngineUsed;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Only recordings that have an audio file location are cacheable.
	 */
	public boolean isCacheable() {
		return !StringUtil.getInstance().isEmpty(getAudioFileLocation());
	}
	
	/**
	 * True when some trunk's speaker is not the subscriber and has a name that looks real.
	 */
	public boolean isHavingRealOtherSpeaker() {
		for(TranscriptionTrunk trunk : this.transcriptions) {
			PersonBO speaker = trunk.getSpeaker();
			if(!speaker.equals(getSubscriberBO()) && trunk.getSpeaker().isNameLookLikeReal())
				return true;
		}
		
		return false;
	}

	public String getExternalKey() {
		return externalKey;
	}

	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	public String getTargetDecodeConfigName() {
		return targetDecodeConfigName;
	}

	public void setTargetDecodeConfigName(String targetDecodingConfig) {
		this.targetDecodeConfigName = targetDecodingConfig;
	}
	
	
	public float getPreCalculateAverageConfidence() {
		return preCalculateAverageConfidence;
	}

	public void setPreCalculateAverageConfidence(
			float preCalculateAverageConfidence) {
		this.preCalculateAverageConfidence = preCalculateAverageConfidence;
	}
	
	
	/**
	 * Only the first trunk's reason is reported; with no trunks the result is null.
	 */
	public BadRecognitionResultReason getBadRecognitionResultReason() {
		if(transcriptions.size() == 0)
			return null;
		else
			return transcriptions.iterator().next().getBadResultReason();
	}

	public String getHttpNotifyBackOnFinish() {
		return httpNotifyBackOnFinish;
	}

	public void setHttpNotifyBackOnFinish(String httpNotifyBackOnFinish) {
		this.httpNotifyBackOnFinish = httpNotifyBackOnFinish;
	}
	
	/**
	 * One is added to Calendar.MONTH because it counts from 0, so a recording started in March is
	 * filed under month folder 3.
	 */
	public File getRecoridngTopDir() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getStartTime());
		return new File(getSubscriberBO().getStorageTop(), "/Audio/" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH)+1));
	}

	
	/**
	 * Gives callers a read-only view, or an empty map when nothing is set, so they cannot change
	 * the stored map through it.
	 */
	public Map<String, String> getCustomIndexedProperties() {
		if(customIndexedProperties == null)
			return Collections.EMPTY_MAP;
		return Collections.unmodifiableMap(customIndexedProperties);
	}

	public void setCustomIndexedProperties(
			Map<String, String> customIndexedProperties) {
		this.customIndexedProperties = customIndexedProperties;
	}

	/**
	 * Creates the map on first use; a map passed to setCustomIndexedProperties is written into
	 * directly.
	 */
	public void setCustomIndexedProperty(String k, String v) {
		if(customIndexedProperties == null)
			customIndexedProperties = new HashMap();
		customIndexedProperties.put(k, v);
	}
	
	public String getCustomIndexedProperty(String k) {
		if(customIndexedProperties == null)
			return null;
		return customIndexedProperties.get(k);
	}
	
	/**
	 * When no positive length is stored, it derives one as the latest trunk end, start offset plus
	 * length, and stores it. A trunk at 2000 ms with a length of 5000 gives 7000. With no trunks,
	 * the stored non-positive value is kept.
	 */
	@Override
	public long getLengthInMS() {
		long l = super.getLengthInMS();
		
		if(l<=0) {
			for(TranscriptionTrunk tt : getTranscriptions()) {
				long newL = tt.getRelativeStartInMS()+tt.getLength();
				if(newL > l)
					l = newL;
			}
			
			setLengthInMS(l);
		}
		
		return l;
	}

	/**
	 * Sums the trunk lengths, so overlapping trunks count twice, unlike getLengthInMS, which takes
	 * the furthest end.
	 */
	public long getTotalAudioLengthInMs() {
		long l = 0;
		for(TranscriptionTrunk tt : getTranscriptions())
			l += tt.getLength();
		
		return l;						
	}

	public RecordingAccessInfo getRecordingAccessInfo() {
		return recordingAccessInfo;
	}

	public void setRecordingAccessInfo(RecordingAccessInfo recordingAccessInfo) {
		this.recordingAccessInfo = recordingAccessInfo;
	}

	/**
	 * Returns the contents of the first trunk's reference file that exists on disk, or null when
	 * no such file exists.
	 */
	public String getTrueRefContent() throws Exception {
		for(TranscriptionTrunk trunk : getTranscriptions()) {
			File trueRefFile = trunk.getTrueReferenceTextFile();
			if(trueRefFile.exists())
				return PCNGUtil.readAll(trueRefFile);
		}
		
		return null;
	}
	
	public boolean isHavingForceAlignText() {
		for(TranscriptionTrunk tt : this.transcriptions) {
			if(tt.findForceAlignTextFileName() != null)
				return true;
		}
		
		return false;
	}

	
	public void forceSqueezeTime() {
		for(TranscriptionTrunk tt : this.transcriptions)
			tt.forceSqueezeTime();
	}
	
	/**
	 * Buckets the cached average: at least 0.9 is excellent, at least 0.75 is good, above 0.01 is
	 * poor, and anything else, including the unset 0, is unknown. For example, 0.8 is good.
	 */
	public com.fenvaza.constants.ConfidenceMeasure getConfidenceMeasure() {
		float f = getAverageAccuracy();
		if(f >= 0.9F)
			return ConfidenceMeasure.EXCELLENT;
		else if(f>=0.75F)
			return ConfidenceMeasure.GOOD;
		else if(f > 0.01)
			return ConfidenceMeasure.POOR;
		else
			return ConfidenceMeasure.UNKNOWN;
	}

	public String getSourceKey() {
		return sourceKey;
	}
	
	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	/**
	 * Sum of each trunk's own word count; isContentEmpty compares it against its configured limit.
	 */
	public int getNumberOfWords() {
		int c = 0;
		for(TranscriptionTrunk tt : getTranscriptions()) {
			c += tt.getNumberOfWords();
		}
		
		return c;
	}

	public boolean isAudioTruncated() {
		return audioTruncated;
	}

	public void setAudioTruncated(boolean audioTruncated) {
		this.audioTruncated = audioTruncated;
	}

	public boolean isLowQualityTranscript() {
		return lowQualityTranscript;
	}

	public void setLowQualityTranscript(boolean lowQualityTranscript) {
		this.lowQualityTranscript = lowQualityTranscript;
	}

	public boolean isUnsupportedLanguageDetected() {
		return unsupportedLanguageDetected;
	}

	public void setUnsupportedLanguageDetected(
			boolean unsupportedLanguageDetected) {
		this.unsupportedLanguageDetected = unsupportedLanguageDetected;
	}

	public String getDetectedLanguage() {
		return detectedLanguage;
	}

	public void setDetectedLanguage(String detectedLanguage) {
		this.detectedLanguage = detectedLanguage;
	}

	public Collection<TrackedKeyPhrase> getDetectedTrackedKeyPhrases() {
		return detectedTrackedKeyPhrases;
	}

	public void setDetectedTrackedKeyPhrases(
			Collection<TrackedKeyPhrase> trackedKeyPhrases) {
		this.detectedTrackedKeyPhrases = trackedKeyPhrases;
	}

}
