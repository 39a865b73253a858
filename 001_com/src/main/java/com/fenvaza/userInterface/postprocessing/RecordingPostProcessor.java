package com.fenvaza.userInterface.postprocessing;

import com.fenvaza.businessobjects.RecordingBO;

/**
 * This is post processor which processes the whole recording object at once, instead of a particular trunk
 *
 */
public interface RecordingPostProcessor {
	/**
	 * Called with the whole recording, not once per trunk.
	 */
	public void process(RecordingBO rbo) ;
}
