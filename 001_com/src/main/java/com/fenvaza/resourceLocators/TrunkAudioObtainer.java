/*
 * Serializable supplier of a RelativeStreamPositionedAudioResource at a given offset.
 */
package com.fenvaza.resourceLocators;

import java.io.Serializable;

public interface TrunkAudioObtainer extends Serializable{
	RelativeStreamPositionedAudioResource obtainTrunkAudio( long offset ) throws Exception;
}
