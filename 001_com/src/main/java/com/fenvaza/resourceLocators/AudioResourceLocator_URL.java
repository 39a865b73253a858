/*
 * Locator over a URL: each call opens a fresh stream from the same URL, an AudioInputStream
 * through AudioSystem or a raw stream from openStream. Copies made by createRelative share that
 * URL. Resampling to another rate always throws, and neither relative path is available.
 */
package com.fenvaza.resourceLocators;

import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioResourceLocator_URL extends AbstractAudioResourceLocator {
	private static final long serialVersionUID = -708955772623195344L;
	private URL url;

	public AudioResourceLocator_URL(URL waveFile) {

		url = waveFile;
	}

	@Override
	public String getDescriptiveFileName() {
		// URL.getFile returns the path together with any query, not just a file name.
		return url.getFile();
	}

	@Override
	public AudioInputStream doSeekCurrentAudioInputStream() throws Exception {
		return AudioSystem.getAudioInputStream(url);
	}

	@Override
	public InputStream seekCurrentInputStream() throws Exception {
		return url.openStream();
	}

	@Override
	protected AbstractAudioResourceLocator copy() {
		return new AudioResourceLocator_URL(url);
	}

	@Override
	protected AbstractAudioResourceLocator doResample(long newSampleRate) throws Exception {
		throw new RuntimeException("Unsupported operation: resample on URL");
	}

	public String getCurrentStreamLocation() {
		return url.toExternalForm();
	}

	public String getRelativePath4ContentAccess() {
		return null;
	}

	public String getOriginalFileRelativePath() {
		return null;
	}

}
