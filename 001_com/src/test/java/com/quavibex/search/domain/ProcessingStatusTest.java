package com.quavibex.search.domain;

import static org.junit.Assert.*;

import com.fenvaza.util.TimeDiff;

import org.junit.Test;

public class ProcessingStatusTest {

	/** Statuses of parts of one recording merge into the pessimistic whole. */
	@Test
	public void mergeStatusesAndProgress() {
		ProcessingExtraInfo a = new ProcessingExtraInfo();
		a.setPercentageFinished(70);
		a.setEstimatedFinishedTimeInMS(1000);
		a.setOtherStats("trunk 1");
		ProcessingExtraInfo b = new ProcessingExtraInfo();
		b.setPercentageFinished(40);
		b.setEstimatedFinishedTimeInMS(5000);
		b.setOtherStats("trunk 2");

		RecordingProcessingStatus whole = new RecordingProcessingStatus();
		RecordingProcessingStatus p1 = new RecordingProcessingStatus(RecordingProcessingStatusValue.DECODING_IN_PROGRESS);
		p1.setExtraInfo(a);
		RecordingProcessingStatus p2 = new RecordingProcessingStatus(RecordingProcessingStatusValue.FINISHED);
		p2.setExtraInfo(b);
		whole.merge(p1);
		whole.merge(p2);
		assertEquals("DECODING_IN_PROGRESS", whole.getStatus());
		assertFalse(RecordingProcessingStatusValue.valueOf(whole.getStatus()).isFinalStatus());
		assertTrue(RecordingProcessingStatusValue.FINISHED.isFinalStatus());
		assertEquals(40f, whole.getExtraInfo().getPercentageFinished(), 0f);
		assertEquals(5000, whole.getExtraInfo().getEstimatedFinishedTimeInMS());
		assertEquals("40.0% finished, eta " + new TimeDiff(5000) + ", trunk 1 | trunk 2", whole.getExtraInfo().toString());

		ProcessingExtraInfo c = whole.getExtraInfo().copy();
		c.setEstimatedFinishedTimeInMS(-3000);
		c.setPercentageFinished(-1);
		c.setOtherStats(null);
		assertEquals("eta -" + new TimeDiff(3000), c.toString());
		try {
			whole.setStatus("DONE");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
