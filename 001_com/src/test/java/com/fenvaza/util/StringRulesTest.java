package com.fenvaza.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.Test;

public class StringRulesTest {

	@Test
	public void emptyEqualsNumbersAndTokens() {
		StringUtil su = StringUtil.getInstance();
		assertTrue(su.isEmpty(null));
		assertTrue(su.isEmpty(""));
		// a CRLF header block's blank line arrives as "\r"
		assertTrue(su.isEmpty(" \t\r"));
		assertFalse(su.isEmpty(" a "));

		assertTrue(su.equals(null, null));
		assertFalse(su.equals(null, "a"));
		assertFalse(su.equals("a", null));
		assertTrue(su.equals("a", new String("a")));

		assertTrue(su.isNumberOnly("0123"));
		assertFalse(su.isNumberOnly(""));
		assertFalse(su.isNumberOnly("12a"));
		assertFalse(su.isNumberOnly("-1"));

		ArrayList<String> al = new ArrayList<String>();
		su.tokenize(" a, b,,c ", al, ",");
		assertEquals(Arrays.asList("a", "b", "c"), al);

		assertEquals("x", StringUtil.useNoneEmpty(" ", "x"));
		assertEquals("y", StringUtil.useNoneEmpty("y", "x"));
	}

	@Test
	public void comboFieldsRoundTripAndBareText() {
		String s = new ComboFieldBuilder().append("loc", "music/a&b=c.mp3").append("name", "Ünïcode name").toString();
		Map<String, String> m = ComboFieldBuilder.splitComboConfig(s);
		assertEquals(Arrays.asList("loc", "name"), new ArrayList<String>(m.keySet()));
		assertEquals("music/a&b=c.mp3", m.get("loc"));
		assertEquals("Ünïcode name", m.get("name"));

		// plain text in place of a combo string comes back as the only key, unchanged
		m = new ComboFieldBuilder2().split("music/song+1");
		assertEquals(1, m.size());
		assertEquals("music/song+1", m.keySet().iterator().next());
		assertTrue(ComboFieldBuilder.splitComboConfig("").isEmpty());
	}

	@Test
	public void headersLookUpIgnoringCase() throws Exception {
		Headers.CollectionBasedHeaders h = new Headers.CollectionBasedHeaders("Subject: Hi\r\nsubject: there\r\nX-A: 1\r\n");
		Collection<String> v = h.get("SUBJECT");
		assertEquals(Arrays.asList("Hi", "there"), new ArrayList<String>(v));
		assertEquals("[1]", h.get("x-a").toString());
	}

	@Test
	public void phoneNumbersAndAddressRanges() {
		assertEquals("14165551234", TelephoneNumberBasics.normalizeNorthAmericanPhoneNumber("(416) 555-1234"));
		assertEquals("14165551234", TelephoneNumberBasics.normalizeNorthAmericanPhoneNumber("+1 416.555.1234"));
		assertNull(TelephoneNumberBasics.normalizeNorthAmericanPhoneNumber("555-1234"));
		assertTrue(TelephoneNumberBasics.isNorthAmericanRawPhoneNumber("416-555-1234"));
		assertFalse(TelephoneNumberBasics.isNorthAmericanRawPhoneNumber("call 416-555-1234"));
		assertEquals("call 1-416-555-1234 or 1-905-555-0000.",
				TelephoneNumberBasics.findAndFormatPhoneNumbers("call (416) 555-1234 or 19055550000."));

		CIDRUtils c = CIDRUtils.getInstance("192.168.4.0/22");
		assertTrue(c.isInRange("192.168.7.255"));
		assertFalse(c.isInRange("192.168.8.0"));
		assertFalse(c.isInRange("::1"));
		assertTrue(CIDRUtils.getInstance("10.0.0.1").isInRange("10.0.0.1"));
		assertFalse(CIDRUtils.getInstance("10.0.0.1").isInRange("10.0.0.2"));
		assertTrue(CIDRUtils.getInstance("2001:db8::/32").isInRange("2001:db8:1::5"));
		assertNull(CIDRUtils.getInstance("mail.example.com"));
		assertNull(CIDRUtils.getInstance("10.0.0.0/33"));
	}

	@Test
	public void base64OfBytesAndObjects() throws Exception {
		assertEquals("aGVsbG8=", Base64.encodeBytes("hello".getBytes("UTF-8")));
		// key text is broken over lines
		assertEquals("hello", new String(Base64.decode("aGVs\nbG8=\n"), "UTF-8"));
		ArrayList<String> al = new ArrayList<String>(Arrays.asList("a", "b"));
		assertEquals(al, Base64.decodeToObject(Base64.encodeObject(al)));
	}
}
