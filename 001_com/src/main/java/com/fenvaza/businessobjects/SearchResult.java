/*
 * Serializable search hit that pairs a RecordingBO with a float score from getRelevenceLevel.
 */
package com.fenvaza.businessobjects;

import java.io.Serializable;

public interface SearchResult  extends Serializable{
    public RecordingBO getRecordingBO();

    public float getRelevenceLevel();

}
