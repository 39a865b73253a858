package com.fenvaza.sharing;

import com.fenvaza.businessobjects.RecordingBO;

import java.util.Map;

/**
 * Adds extra key/value properties to the indexed metadata of a recording.
 */
public interface CustomIndexedPropertyAppender {
	
	/**
	 * @param kvMap receives the k/v metadata of the recording
	 */
	public void addCustomProperties(Map<String, String> kvMap, RecordingBO smmRBO);

}
