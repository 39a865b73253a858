package de.vdheide.mp3;

import com.mpatric.mp3agic.MpegFrame;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Stand-in for de.vdheide.mp3.MP3Properties (an MP3 header library no registry serves): the header
 * values of an MP3 file, read by com.mpatric:mp3agic.
 */
public class MP3Properties {

	private final Mp3File mp3;

	public MP3Properties(File file) throws Exception {
		mp3 = new Mp3File(file);
	}

	/**
	 * @return sample rate in Hz
	 */
	public int getSamplerate() {
		return mp3.getSampleRate();
	}

	/**
	 * @return bit rate in kbit/s (the average one for a variable bit rate file)
	 */
	public int getBitrate() {
		return mp3.getBitrate();
	}

	/**
	 * @return the MPEG header's channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 mono
	 */
	public int getMode() {
		String mode = mp3.getChannelMode();
		if (MpegFrame.CHANNEL_MODE_JOINT_STEREO.equals(mode)) {
			return 1;
		}
		if (MpegFrame.CHANNEL_MODE_DUAL_MONO.equals(mode)) {
			return 2;
		}
		if (MpegFrame.CHANNEL_MODE_MONO.equals(mode)) {
			return 3;
		}
		return 0;
	}
}
