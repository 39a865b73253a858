package com.fenvaza.resourceLocators;

/**
 * An audio resource that may start at an offset into, and last part of, an underlying audio.
 */
public interface RelativeStreamPositionedAudioResource extends AudioResourceLocator {
}
