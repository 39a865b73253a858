/*
 * Audio locator over the candidate locations of AbstractResourceLocator. It hands
 * goThroughResources4Stream an obtainer that opens an audio stream from each URL it is given and
 * records which location served it. Callers can mark that location bad so it is refused later, and
 * bad file: locations are renamed with a .deleted suffix. Length and format are cached lazily; the
 * length can also come from an AudioFileLocation that implements AudioLengthProvider.
 */
package com.fenvaza.resourceLocators;

import com.fenvaza.businessobjects.AudioFileLocation;
import com.fenvaza.media.AudioLengthProvider;
import com.fenvaza.media.SerializableAudioFormat;
import com.fenvaza.media.util.WaveFileUtil;
import com.fenvaza.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.Logger;

public class AudioResourceLocatorImpl extends AbstractResourceLocator implements AudioResourceLocator, Serializable {
	private static final long serialVersionUID = 1671266016719550013L;
	private static final Logger logger = Logger.getLogger(AudioResourceLocatorImpl.class);
	/**
	 * Zero or negative means unknown; set from AudioLengthProvider when the location offers one,
	 * otherwise measured on first open.
	 */
	private long knownLengthInMS = -1;
	private transient AudioFormat cachedFormat;
	/**
	 * {@link AudioFormat} is not {@link Serializable} so will use a *helper* and lighter weight Serializable object
	 */
	private SerializableAudioFormat cachedSerializableAudioFormat;
	private transient String currentStreamLocation;
	/**
	 * Transient, so the set of refused locations starts empty again after deserialization.
	 */
	private transient HashSet<String> badStreamLocations;

	public AudioResourceLocatorImpl(AudioFileLocation loc) throws Exception {
		this(loc.getAudioFileLocation(), null);
		if (loc instanceof AudioLengthProvider) {
			this.knownLengthInMS = ((AudioLengthProvider) loc).getAudioLengthInMS();
		}
	}

	public AudioResourceLocatorImpl(String relativePath, URL fullUniversalPath) throws IOException {
		super(relativePath, fullUniversalPath);
	}

	@Override
	public AudioInputStream seekCurrentAudioInputStream() throws Exception {
		AudioInputStream ais = (AudioInputStream) goThroughResources4Stream(new StreamObtainer() {
			@Override
			public InputStream obtain(URL u) throws Exception {
				String loc = u.toExternalForm();
				if ((badStreamLocations != null) && badStreamLocations.contains(loc)) {
					throw new IOException("URL is proven invalid content " + u);
				}
				if (upfrontCache(u)) {
					u = getLocalCacheFile().toURI().toURL();
					loc = u.toExternalForm();
				}
				// upfrontCache may swap the URL for the local cache file, so the check repeats and
				// a cached copy already marked bad is refused too.
				if ((badStreamLocations != null) && badStreamLocations.contains(loc)) {
					throw new IOException("URL is proven invalid content " + u);
				}
				InputStream in = AudioSystem.getAudioInputStream(u);
				// Recorded only after opening succeeds, so handleInvalidLocation marks the
				// location that actually served the stream.
				currentStreamLocation = loc;
				return in;
			}
		});
		// Measures from the stream just opened; on failure the stream is closed before rethrowing
		// so it is not left open for the caller.
		if (knownLengthInMS <= 0) {

			try {
				knownLengthInMS = WaveFileUtil.getAudioLengthInMS(ais);
			} catch (Exception e) {
				ais.close();
				throw e;
			}
		}
		return ais;
	}

	@Override
	public boolean handleInvalidLocation() {
		if (!StringUtil.getInstance().isEmpty(currentStreamLocation)) {
			if (badStreamLocations == null) {
				badStreamLocations = new HashSet<String>();
			}
			// add returns false for a location already marked, so a repeated report returns false
			// and renames nothing.
			if (!badStreamLocations.add(currentStreamLocation)) {
				return false;
			}
			logger.warn("Reported " + currentStreamLocation + " as bad location. It will not be used.");
			if (currentStreamLocation.startsWith("file:")) {
				String file;
				try {
					// Turns the file: URL into a path, falling back to cutting off the prefix when
					// it is not a valid URI; an older .deleted file is removed so the rename
					// target is free.
					file = new URI(currentStreamLocation).getPath();
				} catch (URISyntaxException e) {
					file = currentStreamLocation.substring("file:".length());
				}
				if (!StringUtil.getInstance().isEmpty(file)) {
					File f = new File(file);
					if (f.exists()) {
						File newFile = new File(f.getAbsolutePath() + ".deleted");
						if (newFile.exists()) {
							newFile.delete();
						}
						logger.warn("File is reported as invalid content. File URL=" + currentStreamLocation + ". Rename it to " + newFile.getAbsolutePath());
						f.renameTo(newFile);
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected InputStream open(URL u) throws Exception {
		String loc = u.toExternalForm();
		// Raw content streams get the same bad-location check and also set currentStreamLocation.
		if ((badStreamLocations != null) && badStreamLocations.contains(loc)) {
			throw new IOException("URL is proven invalid content " + u);
		}
		InputStream in = u.openStream();
		currentStreamLocation = loc;
		return in;
	}

	public long getAudioLengthInMS() throws Exception {
		if (knownLengthInMS <= 0) {
			// Goes through WaveFileUtil, which opens and closes a stream through
			// seekCurrentAudioInputStream; that call may already set knownLengthInMS, and the
			// returned value overwrites it.
			knownLengthInMS = WaveFileUtil.getAudioLengthInMS(this);

		}
		return knownLengthInMS;
	}

	protected void copyInto(AudioResourceLocatorImpl arli) {
		super.copyInto(arli);
	}

	/**
	 * Forces the next length or format request to reopen the audio.
	 */
	public void clearCachedKnowledge() {
		knownLengthInMS = -1;
		cachedFormat = null;
		cachedSerializableAudioFormat = null;
	}

	@Override
	public AudioFormat getFormat() throws Exception {
		// Unlike the format lookup in AbstractAudioResourceLocator, a failure to open propagates
		// instead of returning null.
		if (cachedFormat == null) {
			if (cachedSerializableAudioFormat != null) {
				cachedFormat = cachedSerializableAudioFormat.create();
			} else {
				AudioInputStream ais = seekCurrentAudioInputStream();
				try {
					cachedFormat = ais.getFormat();
					cachedSerializableAudioFormat = new SerializableAudioFormat(cachedFormat);
				} finally {
					ais.close();
				}
			}
		}
		return cachedFormat;
	}

	/**
	 * Keeps the transient and serializable forms in step.
	 */
	protected void setCachedFormat(AudioFormat cachedFormat) {
		this.cachedFormat = cachedFormat;
		this.cachedSerializableAudioFormat = new SerializableAudioFormat(cachedFormat);
	}

	@Override
	public String getCurrentStreamLocation() {
		return currentStreamLocation;
	}

	protected void setCurrentStreamLocation(String currentStreamLocation) {
		this.currentStreamLocation = currentStreamLocation;
	}

	protected SerializableAudioFormat getCachedSerializableAudioFormat() {
		return cachedSerializableAudioFormat;
	}

	protected AudioFormat getCachedFormat() {
		return cachedFormat;
	}

	@Override
	protected boolean isValid4Content(File f) {
		if (super.isValid4Content(f)) {
			// Adds a size floor of more than 200 bytes to the parent's check.
			return f.length() > 200;
		}
		return false;
	}

	public String getResourceId() {
		return getDescriptiveFileName();
	}
}
