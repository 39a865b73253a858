/*
 * Represents a span of a trunk's audio whose text comes from a corrected document aligned to
 * machine timing, exposed as a TranscriptionCorrection with fixed full confidence, force-alignment
 * source and a sentence mark after it. Its words are OriginalDocumentWord objects, and their
 * represented base-word counts drive both getRepresentedBaseWords and split. split cuts the words
 * into chunks of about the requested size, takes each chunk's text from the original sentence or
 * from the words themselves, and times it from the words or by even interpolation over this
 * object's time range, returning new instances for the same trunk. The trunk id and the
 * recording's tracking id are read through the TranscriptionTrunk it was built with.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.PuncationMark;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.domain.timeStamping.OriginalDocumentWord;
import com.fenvaza.domain.timeStamping.TimeStampedWord;
import com.fenvaza.resourceLocators.AudioResourceLocator;
import com.fenvaza.util.SupportedASRWords;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * When there is correction in the original document, then
 * at the trunk level, with a machine transcription, match with corrected
 * document as best as we can.
 * The end result will be a {@link TranscriptionTrunk} with correctedTranscriptionCorrections
 * 
 */
public class HumanTranscriptionCorrection implements
		TranscriptionCorrection {

	private static final long serialVersionUID = 658184267626513578L;

	/**
	 * One shared list holding the sentence mark, returned to every instance by
	 * getPuncationMarkAfter; a caller that changes it changes it for all instances.
	 */
	private static ArrayList<PuncationMark> sentenceMakr = new ArrayList<PuncationMark>();
	static{
		sentenceMakr.add(PuncationMark.sentence);
	}
	
	private long startTimeInMS;
	private long endTimeInMS;
	private List<OriginalDocumentWord> words;
	private String displayValue;
	private TranscriptionTrunk aTrunk;
	
	public HumanTranscriptionCorrection(TranscriptionTrunk aTrunk,
			long startTimeInMS, long endTimeInMS, List<OriginalDocumentWord> words,
			String displayValue) {
		super();

		// A zero or negative span is only logged; the times are still stored as given.
		if(endTimeInMS <= startTimeInMS){
			System.err.println("Time misalignment: "+displayValue);
		}
		this.aTrunk = aTrunk;
		this.startTimeInMS = startTimeInMS;
		this.endTimeInMS = endTimeInMS;
		this.displayValue = displayValue;
		
		// Null words become an immutable empty list, so the word loops see no words and the count
		// is 0.
		if(words==null){
			words = Collections.emptyList();
		}
		this.words = words;
	}

	@Override
	public String getText4Adaptation() {
		return getText();
	}

	@Override
	public float getConfidence() {
		return 1.0f;
	}

	public int getConfidence_1_to_10() {
		return 10;
	}

	@Override
	public long getEndTimeInAudioFileInMS() {
		return endTimeInMS;
	}

	@Override
	public long getOccurTimeInAudioFileInMS() {
		return startTimeInMS;
	}

	@Override
	public long getRecordingTrackingId() {
		// Reads through the trunk's recording, so the trunk must not be null.
		return aTrunk.getRecordingBO().getTrackingId();
	}

	@Override
	public String getText() {
		return displayValue;
	}
	public String getTextStartWithCapital() {
		return displayValue;
	}
	
	@Override
	public long getTrunkId() {
		return aTrunk.getTrackingId();
	}
	public TranscriptionTrunk getTrunkObjectIfAvailable() {
		return aTrunk;
	}

	@Override
	public boolean isFiller() {
		return false;
	}

	@Override
	public boolean isSentenceEnd() {
		return false;
	}

	@Override
	public boolean isSentenceStart() {
		return false;
	}

	@Override
	public long getTrackingId() {
		// Returns -1 rather than the trunk's id; getTrunkId supplies that.
		return -1;
	}
	
	@Override
	public List<PuncationMark> getPuncationMarkAfter() {
		return sentenceMakr;
	}
	@Override
	public List<PuncationMark> getPuncationMarkBefore() {
		return null;
	}

	@Override
	public String getComments() {
		return "from force align";
	}

	@Override
	public CorrectionSource getCorrectionSource() {
		return CorrectionSource.FORCE_ALIGNMENT;
	}

	@Override
	public AudioResourceLocator getAudioSource() {
		return null;
	}

	@Override
	public boolean isRawMachineResult() {
		return true;
	}

	@Override
	public long getAutoSpeakerId() {
		return -1;
	}

	@Override
	public int getRepresentedBaseWords() {
		// Sums each word's represented base words, so words counting 0 add nothing.
		int count = 0;
		for(OriginalDocumentWord odw: words){
			count += odw.getRepresentedBaseWords();
		}
		return count;
	}

	@Override
	public SpeakEventType getSpeakEventType() {
		return SpeakEventType.Speaking;
	}

	@Override
	public void prepare4FinalDisplay() {
		//nothing special to do
	}
	@Override
	public List<TranscriptionUnitBase> split(int maxNumberOfWordsPerSplit) {
		
		// Null, not a list, means the unit already fits under the limit; for example 7 base words
		// with a limit of 8 is not split.
		if(getRepresentedBaseWords() < maxNumberOfWordsPerSplit){
			return null;
		}
		
		ArrayList<TranscriptionUnitBase> splitted = new ArrayList<TranscriptionUnitBase>();
		ArrayList<OriginalDocumentWord> al = new ArrayList<OriginalDocumentWord>();
		
		int count = 0;
		int pieceIndex = 0;
		for(OriginalDocumentWord odw: words){
			
			al.add(odw);
			count+=odw.getRepresentedBaseWords();
			
			// A chunk closes once its count reaches the limit, or at the last word if it holds any
			// base words; trailing words that all count 0 are never emitted.
			if(count >= maxNumberOfWordsPerSplit || (count > 0 && odw == words.get(words.size()-1))){
				
				//find out the begin doc word, and end doc word
				OriginalDocumentWord beginDocWord = null;
				int beginIndex =0;
				// beginIndex and endIndex become the offsets inside the chunk of the first and
				// last words that count base words, skipping zero-count words at either end.
				for(OriginalDocumentWord odw1: al){
					if(odw1.getRepresentedBaseWords() >0){
						beginDocWord = odw1;
						break;
					}
					beginIndex++;
				}

				int endIndex = al.size()-1;
				OriginalDocumentWord endDocWord = null;
				for(int i=al.size()-1;i>=0; i--){
					OriginalDocumentWord odw1= al.get(i);
					if(odw1.getRepresentedBaseWords() >0){
						endDocWord = odw1;
						break;
					}
					endIndex--;
				}
				// Returning null here discards every piece built so far, not just this chunk.
				if(beginDocWord==null || endDocWord==null){
					//then just ignore this whole trunk since we can't find proper begin
					//and end words
					return null;
				}
				String displayValue = null;
				String origDisplaySentence = beginDocWord.getSentence().searchOriginalText();
				if(origDisplaySentence!=null){
					int start = beginDocWord.getStartPosInOrigSentence();
					int end = endDocWord.getEndPosInOrigSentence();
					
					// The substring is taken only when the positions form a non-empty range inside
					// the sentence; otherwise the text is rebuilt from the words below.
					if(start < end && start < origDisplaySentence.length() && end <= origDisplaySentence.length())
						displayValue = origDisplaySentence.substring(start, end);
				}
				
				if(displayValue==null){
					StringBuilder sb = new StringBuilder();
					
					for(OriginalDocumentWord odw1: al){
						for(TimeStampedWord tsw: odw1.getExpandedWords()){
							// Sphinx marker words are left out of the rebuilt text.
							if(!SupportedASRWords.isSphinxMarker(tsw.getWord())){
								sb.append(tsw.getWord()).append(" ");
							}
						}
					}
					displayValue = sb.toString().trim();
				}
				long start = beginDocWord.getExpandedWords().get(0).getStartTimeInMS();
				if(start < 0){
					// With no word time, the start is interpolated evenly by word position: start
					// 1000, end 5000, 8 words, pieceIndex 4 and beginIndex 0 give 1000 + 4*4000/8
					// = 3000.
					start = startTimeInMS + (pieceIndex + beginIndex)* (endTimeInMS - startTimeInMS)/words.size();
				}
				long end = endDocWord.obtainEndTimeInMS();
				if(end < 0){
					// The end uses the position after endIndex: with the same numbers and endIndex
					// 3, 1000 + 8*4000/8 = 5000.
					end = startTimeInMS + (pieceIndex + endIndex + 1)* (endTimeInMS - startTimeInMS)/words.size();
				}
				HumanTranscriptionCorrection htc = new HumanTranscriptionCorrection(aTrunk, 
					start, 
					end,
					al,
					displayValue);
				if(htc.getOccurTimeInAudioFileInMS() < 0 || htc.getEndTimeInAudioFileInMS() < 0){
					//then just ignore this whole trunk since we can't find proper begin
					//and end words
					return null;
				}
				
				splitted.add(htc);
				// pieceIndex becomes the offset of the next chunk within words for the
				// interpolation above; al gets a new list because the new piece keeps the old one.
				pieceIndex += al.size();
				al = new ArrayList<OriginalDocumentWord>();
				count = 0;
			}
		}
		return splitted;
	}


}
