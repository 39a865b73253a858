package com.fenvaza.resourceLocators;

import com.fenvaza.media.AudioLengthProvider;

import java.io.Serializable;

/**
 * An audio resource: opened as audio or as raw bytes, with a known length.
 */
public interface AudioResourceLocator extends AudioStreamLocator, InputStreamResourceLocator, AudioLengthProvider, Serializable {
}
