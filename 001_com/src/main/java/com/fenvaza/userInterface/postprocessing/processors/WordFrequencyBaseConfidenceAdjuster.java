/*
 * Raises recognizer confidence for words that recur often across a whole recording. The first pass
 * counts every non-filler unit of every trunk toward the total. It records occurrences only for
 * words that LanguageUtil does not mark as lacking significant meaning. The second pass boosts
 * each TranscriptionUnit whose share of the total exceeds a configured threshold. Both settings
 * are read from PCNGConfig on every call.
 */
package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.TranscriptionTrunk;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnit;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.postprocessing.RecordingPostProcessor;
import com.fenvaza.util.LanguageUtil;
import com.fenvaza.util.PCNGConfig;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * If a word appears over a few percent, don't expect we have a mis-recognition here.
 *
 */
public class WordFrequencyBaseConfidenceAdjuster implements RecordingPostProcessor{
	private static final Logger logger = Logger.getLogger(WordFrequencyBaseConfidenceAdjuster.class);
	
	@Override
	public void process(RecordingBO rbo) {
		//first, build up some map, with cumulated words, disregard which transcription they belong to.
		HashMap<String, Integer> wordsFrequency = new HashMap<String, Integer>();
		long totalWords = 0;
		for(TranscriptionTrunk trunk : rbo.getTranscriptions()){
			for(TranscriptionUnitBase tub : trunk.getTranscriptionUnits()){
				String word = tub.getText().toLowerCase();
				if(LanguageUtil.getInstance().isFillerWord(word)){
					continue; // filler word easy frequency mess up
				}
				
				// Words without significant meaning still count toward the total even though they
				// get no map entry, so they lower every other word's share and are never boosted
				// themselves.
				totalWords ++;
				
				if(LanguageUtil.getInstance().isWordWithoutSignficantMeaning(word)){
					continue;
				}
				
				Integer i = wordsFrequency.get(word);
				if(i == null){
					i = 0;
				}
				i++;
				wordsFrequency.put(word, i);
			}
		}
		
		//now, if a word frequency is over some percentage, boost its confidence
		float wordFrequencyPercent = PCNGConfig.getInstance().getConfigAsFloat("pcng.recognizer.result.confidence.word.frequency.percent");
		float boostPercent = PCNGConfig.getInstance().getConfigAsFloat("pcng.recognizer.result.confidence.word.frequency.boost");
				
		for(TranscriptionTrunk trunk : rbo.getTranscriptions()){
			for(TranscriptionUnitBase tub : trunk.getTranscriptionUnits()){
				// Only plain TranscriptionUnit instances are adjusted; other unit kinds were
				// counted in the first pass but keep their confidence.
				if(tub instanceof TranscriptionUnit){
					TranscriptionUnit tu = (TranscriptionUnit)tub;
					String word = tub.getText().toLowerCase();
				
					Integer i = wordsFrequency.get(word);
					if (i == null){
						continue;
					}
					
					// When no word was counted the map is empty, so this division is never reached
					// with a zero total. Example: with 200 counted words, a word seen 8 times has
					// frequency 0.04. With threshold 0.03 and boost 0.2, a confidence of 0.7
					// becomes 0.84, and any result above 1 is capped at 1.
					float frequency = (i * 1.0f / totalWords);
					if(frequency > wordFrequencyPercent){
						float confidence = tu.getConfidence() * (1f + boostPercent);
						logger.debug("For " + tu + ": this word frequency " + frequency + " is over threshold. Adjusted its confidence score from " + tu.getConfidence() + " to " + confidence);
						
						if(confidence > 1){
							confidence = 1;
						}
						
						tu.setConfidence(confidence);
					}
				}
			}
		}
	}
}
