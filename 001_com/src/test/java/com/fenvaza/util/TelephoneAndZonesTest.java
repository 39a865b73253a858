package com.fenvaza.util;

import static org.junit.Assert.*;

import com.fenvaza.businessobjects.ContactMethodBO;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;

public class TelephoneAndZonesTest {

	/** Numbers written in different ways parse to the same number and compare equal. */
	@Test
	public void parseAndCompareNumbers() {
		TelephoneNumber a = TelephoneNumber.fromStrng("(416) 555-1234");
		TelephoneNumber b = TelephoneNumber.fromStrng("+1 416.555.1234");
		assertSame(CountryCode.US_CANDA, a.getCountryCode());
		assertEquals("416", a.getAreaCode());
		assertEquals("5551234", a.getExchangeAndLineNumber());
		assertEquals(a, b);
		assertEquals(0, a.compareTo(b));
		assertEquals(a.hashCode(), b.hashCode());
		assertTrue(a.equals("14165551234"));
		assertEquals("14165551234", a.getStandardCallableFormat());
		assertEquals("1-416-555-1234", a.getFormattedString());
		a.setTollfree(true);
		assertEquals("1-416-555-1234 Toll-free", a.getFullFormattedString());
		assertTrue(a.compareTo(TelephoneNumber.fromStrng("4165551235")) < 0);

		TelephoneNumber cn = TelephoneNumber.fromStrng("86 10 1234 5678");
		assertEquals("011861012345678", cn.getStandardCallableFormat());
		assertEquals("86-101-2345678", cn.getFormattedString());

		// too short for its country, no known country code, unparsable text
		assertNull(TelephoneNumber.fromStrng("1 555-1234"));
		assertNull(TelephoneNumber.fromStrng("call me"));
		try {
			TelephoneNumber.fromStrng("999 123 4567 89");
			fail();
		} catch (RuntimeException expected) {
		}
		assertNull(TelephoneNumber.fromStrngSafe("999 123 4567 89"));
		assertEquals("999 123", TelephoneNumber.normalize("999 123"));
		assertEquals("+4165551234", TelephoneNumber.normalizeCallerIdForComparision(" +(416) 555-1234 "));

		ContactMethodBO cm = new ContactMethodBO(null);
		cm.setOriginalFormat("416 555 1234");
		assertEquals("14165551234", cm.getCallableFormat());
		cm.setOriginalFormat("nope");
		assertEquals(ContactMethodBO.INVALID_ORIG_NUMBER, cm.getCallableFormat());
		assertFalse(cm.isOriginalNumberValid());
	}

	/** The three area code file formats. */
	@Test
	public void areaCodeFiles() throws Exception {
		AreaCodeManager m = AreaCodeManager.getInstance();
		File f = File.createTempFile("areacodes", ".txt");
		try {
			Files.write(f.toPath(), "617 USA MA Boston\n".getBytes());
			m.read(f);
			assertEquals("617 USA MA Boston", m.get("617").toString());
			Files.write(f.toPath(), "604\tbritish columbia\tVancouver\n\n212\tNew York\tNew York\n999\t\tNowhere\nno tab\n".getBytes());
			m.read2(f);
			assertEquals("604 Canada british columbia Vancouver", m.get("604").toString());
			assertEquals("212 USA New York New York", m.get("212").toString());
			assertNull(m.get("999"));
			Files.write(f.toPath(), "416\tCanada-Ontario\t647/437\tx\n202\tDC\t-\tx\n303\tshort\n".getBytes());
			m.read3(f);
			assertEquals("416 Canada Ontario null overlays [647, 437]", m.get("416").toString());
			assertEquals("202 USA DC null", m.get("202").toString());
			assertNull(m.get("303"));
			Files.write(f.toPath(), "700 USA\n".getBytes());
			try {
				m.read(f);
				fail();
			} catch (ArrayIndexOutOfBoundsException expected) {
			}
		} finally {
			f.delete();
		}
	}

	@Test
	public void countryZones() {
		TimeZoneUtil tzu = TimeZoneUtil.getInstance();
		assertTrue(tzu.getZones("CA").contains(TimeZone.getTimeZone("America/Toronto")));
		assertFalse(tzu.getZones("CA").contains(TimeZone.getTimeZone("Europe/Paris")));
		assertEquals(TimeZone.getDefault(), tzu.getZones().get(0));
		assertTrue(tzu.getZones().contains(TimeZone.getTimeZone("America/Chicago")));
		assertEquals("FR", tzu.getLocale("FR").getCountry());
	}
}
