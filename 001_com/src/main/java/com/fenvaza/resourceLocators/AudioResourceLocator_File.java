/*
 * Locator over a local file: each call opens a fresh stream on the same File, an AudioInputStream
 * through AudioSystem or a raw FileInputStream. Copies made by createRelative share that File.
 * Resampling to another rate always throws, although resample still returns this when the rate
 * already matches. Both the stream location and the original path are the file's absolute path.
 */
package com.fenvaza.resourceLocators;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioResourceLocator_File extends AbstractAudioResourceLocator {
	private static final long serialVersionUID = 1874889699851723143L;
	private File file;

	public AudioResourceLocator_File(File file) {
		this.file = file;
	}

	@Override
	public String getDescriptiveFileName() {
		return file.getName();
	}

	@Override
	public AudioInputStream doSeekCurrentAudioInputStream() throws Exception {
		return AudioSystem.getAudioInputStream(file);
	}

	@Override
	public InputStream seekCurrentInputStream() throws Exception {
		return new FileInputStream(file);
	}

	public File getFile() {
		return file;
	}

	@Override
	protected AbstractAudioResourceLocator copy() {
		return new AudioResourceLocator_File(file);
	}

	@Override
	protected AbstractAudioResourceLocator doResample(long newSampleRate) throws Exception {
		throw new RuntimeException("Not supported.");
	}

	public String getCurrentStreamLocation() {
		return file.getAbsolutePath();
	}

	public String getRelativePath4ContentAccess() {
		return null;
	}

	public String getOriginalFileRelativePath() {
		return file.getAbsolutePath();
	}

}
