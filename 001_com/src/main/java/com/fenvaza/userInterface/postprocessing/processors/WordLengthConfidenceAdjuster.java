/*
 * Raises the confidence of longer recognized words in a trunk. Each plain transcription unit
 * qualifies when its confidence is below 0.9 but above the configured minimum and it has more
 * phonemes than the configured cutoff. A qualifying word's score is scaled up and capped at 1.0.
 */
package com.fenvaza.userInterface.postprocessing.processors;

import com.fenvaza.businessobjects.TranscriptionTrunkFace;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnit;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.userInterface.postprocessing.TrunkPostProcessor;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.SupportedASRWords;

import org.apache.log4j.Logger;

/**
 * Based on the length of the word, adjust the confidence score of the word. Words with more phonemes than the
 * configured cutoff get their confidence score boosted.
 */
public class WordLengthConfidenceAdjuster implements TrunkPostProcessor {
	private static final Logger logger = Logger.getLogger(WordLengthConfidenceAdjuster.class);
	
	@Override
	public void process(TranscriptionTrunkFace trunk) throws Exception{
		int nPhonemeCutoff = PCNGConfig.getInstance().getConfigAsInt("pcng.recognizer.result.confidence.long.word.nPhonemes");
		float minConfidence = PCNGConfig.getInstance().getConfigAsFloat("pcng.recognizer.result.confidence.long.word.discount.min.confidence");
		float boostPercent = PCNGConfig.getInstance().getConfigAsFloat("pcng.recognizer.result.confidence.long.word.discount");
		
		// Only TranscriptionUnit entries are adjusted. Other unit kinds in the trunk are left
		// unchanged.
		for (TranscriptionUnitBase tub : trunk.getTranscriptionUnits()) {
			if (tub instanceof TranscriptionUnit) {
				TranscriptionUnit tu = (TranscriptionUnit)tub;
				float confidence = tu.getConfidence();
				if (confidence < 0.9) {
					// The phoneme count depends on the language guessed from the subscriber and
					// the word text.
					int nPhonemes = SupportedASRWords.getInstance().getNumberOfPhonemes(
							SupportedASRWords.getInstance().guessLanguage(trunk.getRecordingBO().getSubscriberBO(), tu.getText()), 
							tu.getText());
					
					if ((nPhonemes > nPhonemeCutoff) && confidence > minConfidence) {
						// The boost grows linearly with word length. For example, confidence 0.5
						// with 8 phonemes and boostPercent 0.05 gives 0.5 × (1 + 0.4) = 0.7.
						confidence *= (1+nPhonemes*boostPercent);
						logger.debug("For " + tu + ": this word has " + nPhonemes + " phonemes (cutoff=" + 
								nPhonemeCutoff + "). Adjusted its confidence score from " + tu.getConfidence() + " to " + confidence);
						// Large boosts can push the score past 1.0, so it is capped here. The
						// debug line above logs the value before capping.
						if (confidence > 1.0f) confidence = 1.0f; 
						tu.setConfidence(confidence);
					}
				}
			}
		}
	}
}
