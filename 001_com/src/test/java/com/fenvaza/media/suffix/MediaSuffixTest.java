package com.fenvaza.media.suffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaza.media.util.AudioInfo;

import org.junit.Test;

public class MediaSuffixTest {

	/** Media types by suffix (any case for the known types, exact case for the suffix list). */
	@Test
	public void suffixes() {
		KnownMediaTypes types = KnownMediaTypes.getInstance();
		assertEquals("mpg", types.findMediaTypeFromFileName("Talk.MP3").getName());
		assertEquals("mpg", types.findMediaTypeFromFileName("clip.mp4").getName());
		assertEquals("wave files", types.findMediaTypeFromFileName("a.b.WAV").getName());
		assertEquals("Windows Media files", types.findMediaTypeFromFileName("x.wmv").getName());
		assertNull(types.findMediaTypeFromFileName("x.wma"));
		assertNull(types.findMediaTypeFromFileName("mp3"));
		assertNull(types.findMediaTypeFromFileName(""));

		MediaFileSuffix suffix = MediaFileSuffix.getInstance();
		assertTrue(suffix.isMediaFile("a.wma"));
		assertFalse(suffix.isMediaFile("A.MP3"));
		assertFalse(suffix.isMediaFile("amp3"));
		suffix.add("x", "ignored, too short");
		assertFalse(suffix.getSuffix().contains("x"));

		assertTrue(AudioInfo.isLikelyMedia("Call.ULAW"));
		assertFalse(AudioInfo.isLikelyMedia("call.mp4"));
		assertTrue(AudioInfo.isLikelyMediaType("Audio/Wav; codec=1"));
		assertFalse(AudioInfo.isLikelyMediaType("text/audio"));
	}
}
