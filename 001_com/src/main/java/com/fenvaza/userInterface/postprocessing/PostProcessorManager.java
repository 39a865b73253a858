/*
 * Runs the post-processing chain on recognizer output. A singleton holds an ordered list of
 * per-trunk processors and a list of whole-recording processors, and the two process overloads
 * apply them in list order. A thread-local flag is shared by both overloads. Any call made while
 * the same thread is already processing returns at once, so a processor that triggers processing
 * again does not recurse.
 */
package com.fenvaza.userInterface.postprocessing;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.TranscriptionTrunkFace;
import com.fenvaza.userInterface.postprocessing.processors.AcronymDisplayProcessor;
import com.fenvaza.userInterface.postprocessing.processors.FillerWordsMerger;
import com.fenvaza.userInterface.postprocessing.processors.NumberDisplayPostProcessor;
import com.fenvaza.userInterface.postprocessing.processors.WordFrequencyBaseConfidenceAdjuster;
import com.fenvaza.userInterface.postprocessing.processors.WordLengthConfidenceAdjuster;

import java.util.ArrayList;

public class PostProcessorManager {
	/**
	 * Non-null only while this thread is inside a process call; it is reset to null in finally so
	 * that an exception does not block the thread from later processing.
	 */
	private static ThreadLocal<Boolean> current_processing = new ThreadLocal<Boolean>();
	
	private ArrayList<TrunkPostProcessor> trunkPostProcessors = new ArrayList<TrunkPostProcessor>();
	
	private ArrayList<RecordingPostProcessor> recordingPostProcessors = new ArrayList<RecordingPostProcessor>();

	private static final PostProcessorManager instance = new PostProcessorManager();

	/**
	 * The confidence adjuster runs first, while the units are still the recognizer's own; then
	 * fillers merge, number words become digits and spelled letters join into acronyms.
	 */
	private PostProcessorManager() {
		trunkPostProcessors.add(new WordLengthConfidenceAdjuster());
		trunkPostProcessors.add(new FillerWordsMerger());
		trunkPostProcessors.add(new NumberDisplayPostProcessor());
		trunkPostProcessors.add(new AcronymDisplayProcessor());
		recordingPostProcessors.add(new WordFrequencyBaseConfidenceAdjuster());
	}

	public static PostProcessorManager getInstance() {
		return instance;
	}
	
	public void process(RecordingBO rbo) {
		if(current_processing.get() != null)
			return;
		
		current_processing.set(true);
		try{
			for (RecordingPostProcessor rpp : recordingPostProcessors) {
				rpp.process(rbo);
			}
		}
		finally{
			current_processing.set(null);
		}		
	}

	public void process(TranscriptionTrunkFace trunk) throws Exception {
		if(current_processing.get() != null)
			return;
		
		current_processing.set(true);
		try{
			for (TrunkPostProcessor pp : trunkPostProcessors) {
				try {
					pp.process(trunk);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		finally{
			current_processing.set(null);
		}
	}
}
