package com.fenvaza.services.upload;

import static org.junit.Assert.*;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SavedSubscriberAction;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.domain.SubscriberAction;
import com.fenvaza.util.RequestWrapperUtil;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class UploadNamingTest {

	/** Trunk file names are made from ids and parsed back. */
	@Test
	public void trunkFileNamesRoundTrip() {
		UploadedTrunkFileNameUtil u = new UploadedTrunkFileNameUtil(1000L, 7, 42, 3);
		String name = u.getRecord2FileName();
		assertEquals("tfr.uid_00000007.rid_00000000042.tid_3.spkId_7.now_1000.wav", name);
		UploadedTrunkFileNameUtil.FileNameComponents c = new UploadedTrunkFileNameUtil.FileNameComponents(name);
		assertEquals(7, c.getSubscriberId());
		assertEquals(42, c.getRecordingId());
		assertEquals(3, c.getTrunkId());
		assertEquals(1000, c.getUploadTime());
		assertEquals(name, new UploadedTrunkFileNameUtil(c).getRecord2FileName());
		assertEquals("tfr.uid_00000007.rid_00000000042.tid_3.spkId_7.now_1000.orig.my_talk__1_.mp3", u.getOrigFileName("my talk (1).mp3"));
		assertTrue(new UploadedTrunkFileNameUtil(5L, 7, 42, 0).getOrigFileName("a.mp3").startsWith(UploadedTrunkFileNameUtil.getOrigFileStart(7, 42)));

		// labels other than uid/rid/tid/now, numbers not right after their label, and overflow are ignored
		c = new UploadedTrunkFileNameUtil.FileNameComponents("x.recordTrackingId_12.spkId_9.uid_x.5.now_99999999999999999999.wav");
		assertEquals(12, c.getRecordingId());
		assertEquals(0, c.getSubscriberId());
		assertEquals(0, c.getUploadTime());
	}

	/** Final file names carry the recording id and give it back. */
	@Test
	public void finalFileNames() {
		SubscriberBO sbo = new SubscriberBO();
		sbo.setTrackingId(7);
		RecordingBO rbo = new RecordingBO(sbo);
		rbo.setTrackingId(42);
		rbo.setStartTime(new Date(1000));
		rbo.setSavedSubscriberAction(new SavedSubscriberAction("seq", 1, SubscriberAction.TranscribeFileRequest, null));
		String name = FinalFileNamingConvention.toFinalFIleName(rbo);
		assertEquals("tfr.uid_7.rid_42.now_1000.mp3", name);
		assertEquals(42, FinalFileNamingConvention.extractRecordingId(name));
		rbo.setSavedSubscriberAction(new SavedSubscriberAction("seq", 1, SubscriberAction.VoiceMail, null));
		assertEquals("VoiceMail.uid_7.rid_42.now_1000.mp3", FinalFileNamingConvention.toFinalFIleName(rbo));
		assertEquals(-1, FinalFileNamingConvention.extractRecordingId("upload.wav"));
	}

	/** Request parameters "customIndexedProperties[key]" become the KeyValue properties of the upload. */
	@Test
	public void customIndexedPropertiesFromRequest() throws Exception {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("displayTitle", "Weekly call");
		req.put("customIndexedProperties[color]", "red");
		req.put("other[size]", "2");
		req.put("actualStartTimeInMS", "1700000000000");
		IndexedAudioDataFace d = (IndexedAudioDataFace) RequestWrapperUtil.wrapReq(req, IndexedAudioDataFace.class, null, null);
		assertEquals("Weekly call", d.getDisplayTitle());
		assertEquals(Long.valueOf(1700000000000L), d.getActualStartTimeInMS());
		KeyValue[] kv = d.getCustomIndexedProperties();
		assertEquals(1, kv.length);
		assertEquals("color", kv[0].getLabel());
		assertEquals("red", kv[0].getValue());
	}
}
