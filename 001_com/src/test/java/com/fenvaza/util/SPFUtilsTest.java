package com.fenvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvaza.util.SPFUtils.SPFResult;
import com.fenvaza.util.email.EmailAddrUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DNSUtils and SPFUtils asking dig, answered by a dnsmasq this test starts on a free localhost
 * port with a zone of its own.
 */
public class SPFUtilsTest {
	private static Process dnsmasq;
	private static Map<String, String> oldConfig;

	@BeforeClass
	public static void startDns() throws Exception {
		int port = EmailServiceTest.freePort();
		dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--port=" + port,
				"--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=",
				"--local=/test/",
				"--txt-record=pass.test,v=spf1 ip4:192.0.2.0/24 include:inc.test -all",
				"--txt-record=inc.test,v=spf1 a:host.inc.test -all",
				"--host-record=host.inc.test,198.51.100.7",
				"--mx-host=inc.test,mx.inc.test,10",
				"--txt-record=relay.test,v=spf1 include:mail-relay.example ~all",
				"--txt-record=loop.test,v=spf1 redirect=loop2.test",
				"--txt-record=loop2.test,v=spf1 include:loop.test",
				"--txt-record=manual.test,v=spf1 include:inc.test -all").inheritIO().start();
		oldConfig = PCNGConfig.getInstance().setConfigs("quavibex.dns.server", "127.0.0.1", "quavibex.dns.port", "" + port,
				"quavibex.dns.query.max.tries", "1", "quavibex.enable.email.domain.check", "true");
		for (int i = 0; i < 100; i++) { // until dnsmasq listens
			try (Socket sock = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopDns() {
		dnsmasq.destroy();
		EmailServiceTest.restore(oldConfig);
	}

	@Test
	public void digAnswersFromTheConfiguredServer() throws Exception {
		assertEquals(Arrays.asList("198.51.100.7"), DNSUtils.dig("host.inc.test"));
		assertEquals(Arrays.asList("mx.inc.test"), DNSUtils.digMX("inc.test"));
		assertEquals(Arrays.asList("10 mx.inc.test"), DNSUtils.digMX("inc.test", false));
		// no MX record: the plain lookup answers instead
		assertEquals(Arrays.asList("198.51.100.7"), DNSUtils.digMX("host.inc.test"));
		assertEquals(Collections.emptyList(), DNSUtils.digMX("nothere.test"));
		// the address rules that ask DNS for the domain's mail host
		assertTrue(EmailAddrUtils.isValidEmailDomain("inc.test"));
		assertTrue(EmailAddrUtils.doesItLookLikeEmailAddr("ann@inc.test"));
		// a plain address needs no DNS; one that only the loose form accepts is checked against the MX
		assertTrue(EmailAddrUtils.doesItLookLikeEmailAddr("ann@nothere.test"));
		assertFalse(EmailAddrUtils.doesItLookLikeEmailAddr("ann+x@nothere.test"));
	}

	@Test
	public void spfPassAndFail() throws Exception {
		assertEquals(Arrays.asList("ip4:192.0.2.0/24", "include:inc.test", "-all"), SPFUtils.getSPFRecordAsSections("pass.test"));
		// in the domain's own range
		assertEquals(SPFResult.PERMITTED, SPFUtils.getSPFAuthorization("pass.test", "192.0.2.9"));
		// through include:inc.test and its a:host.inc.test
		assertEquals(SPFResult.PERMITTED, SPFUtils.getSPFAuthorization("pass.test", "10.9.9.9", "198.51.100.7"));
		assertEquals(SPFResult.DENIED, SPFUtils.getSPFAuthorization("pass.test", "203.0.113.1"));
		assertEquals(SPFResult.DENIED, SPFUtils.getSPFAuthorization("pass.test", (String[]) null));
		// no SPF record at all, and a redirect/include loop that decides nothing
		assertEquals(SPFResult.NEUTRAL, SPFUtils.getSPFAuthorization("nothere.test", "192.0.2.9"));
		assertEquals(SPFResult.DENIED, SPFUtils.getSPFAuthorization("loop.test", "192.0.2.9"));

		// does the domain let our relay send for it?
		assertTrue(SPFUtils.isSPFConfigured("relay.test"));
		assertFalse(SPFUtils.isSPFConfigured("pass.test"));
		assertEquals(SPFResult.NEUTRAL, SPFUtils.isSPFConfigured2("nothere.test"));
		Map<String, String> old = PCNGConfig.getInstance().setConfigs("quavibex.spf.manual.checked.inc.test", "true");
		try {
			// an included domain that was checked by hand
			assertTrue(SPFUtils.isSPFConfigured("manual.test"));
		} finally {
			EmailServiceTest.restore(old);
		}
	}
}
