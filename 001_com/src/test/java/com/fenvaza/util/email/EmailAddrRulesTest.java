package com.fenvaza.util.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaza.businessobjects.Mail;
import com.fenvaza.businessobjects.faces.EmailReceipient;
import com.fenvaza.emailling.ComboEmailAddrs;
import com.fenvaza.emailling.ComboEmailAddrsUtil;
import com.fenvaza.emailling.EmailTargetType;
import com.fenvaza.util.EmailUtils;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.VisitorDual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The address rules the mail code rests on: parsing the written forms of an address, combo
 * strings such as "bcc=a@x", the transcriber address mapping and a Mail's recipients.
 */
public class EmailAddrRulesTest {
	private static Map<String, String> oldConfig;

	@BeforeClass
	public static void noDns() {
		// the domain check would ask DNS (see SPFUtilsTest); here every domain counts as valid
		oldConfig = PCNGConfig.getInstance().setConfigs("quavibex.enable.email.domain.check", "false");
	}

	@AfterClass
	public static void restore() {
		com.fenvaza.util.EmailServiceTest.restore(oldConfig);
	}

	private static String parse1(String s) {
		EmailReceipient er = EmailAddrUtils.toEmailAddress(s);
		return er.getEmail() + "|" + er.getNickName();
	}

	@Test
	public void writtenFormsOfAnAddress() throws Exception {
		assertEquals("jdoe@vendor.example|null", parse1(" <jdoe@vendor.example> "));
		assertEquals("jdoe@vendor.example|John Doe", parse1("\"John Doe\" <jdoe@vendor.example>"));
		assertEquals("root@mail.customer.example|Cron Daemon", parse1("Cron Daemon <root@mail.customer.example>"));
		assertEquals("root@mail.customer.example|Cron Daemon", parse1("root@mail.customer.example (Cron Daemon)"));
		assertEquals("jdoe@vendor.example|John", parse1("John jdoe@vendor.example"));

		// separators inside quotes don't split; bad tokens are reported, not returned
		List<String> bad = new ArrayList<String>();
		Set<EmailReceipient.Impl> all = EmailAddrUtils.toEmailAddresses(
				"\"Doe, John\" <jdoe@vendor.example>; ann@example.org,\nnot an address;ANN@example.org", bad);
		assertEquals(2, all.size()); // ann and ANN are one recipient
		assertEquals(Arrays.asList("not an address"), bad);
		assertEquals("\"Doe, John\" <jdoe@vendor.example>",
				EmailAddrUtils.toFormattedAddr(EmailAddrUtils.toEmailAddresses("\"Doe, John\" <jdoe@vendor.example>", null)));
		assertEquals(new HashSet<String>(Arrays.asList("jdoe@vendor.example", "ann@example.org")),
				EmailAddrUtils.toEmailAddresses3("John <jdoe@vendor.example>, ann@example.org"));

		assertEquals("vendor.example", EmailAddrUtils.getEmailDomain("JDoe@Vendor.Example"));
		assertEquals("jdoe", EmailAddrUtils.getUserPart("jdoe@vendor.example"));
		assertNull(EmailAddrUtils.getEmailDomain("jdoe@"));
		// ordered by domain, then by user
		List<String> sorted = new ArrayList<String>(Arrays.asList("b@y.org", "z@x.org", "a@y.org"));
		sorted.sort(EmailAddrUtils.EMAIL_ADDR_COMPARATOR);
		assertEquals(Arrays.asList("z@x.org", "a@y.org", "b@y.org"), sorted);
		assertEquals("root@mail-x.example", EmailAddrUtils.forceGrabEmailAddr("Cron <root@mail x.example>"));
	}

	@Test
	public void comboStrings() throws Exception {
		ComboEmailAddrs cea = ComboEmailAddrs.from("ann@example.org;cc=Bob <bob@example.org>;bcc=carl@example.org;x=dee@example.org");
		assertEquals(EmailTargetType.to, cea.getEmailTargetType("ann@example.org"));
		assertEquals(EmailTargetType.cc, cea.getEmailTargetType("bob@example.org"));
		assertEquals(EmailTargetType.bcc, cea.getEmailTargetType("Carl@Example.org"));
		// an unknown prefix is no prefix: the whole segment is a "to" address
		assertEquals(EmailTargetType.to, cea.getEmailTargetType("x=dee@example.org"));
		// the first type given for an address stays
		cea.add("bob@example.org", EmailTargetType.to);
		assertEquals(EmailTargetType.cc, cea.getEmailTargetType("bob@example.org"));
		assertTrue(cea.regexRemove(".*@example\\.org") && cea.isEmpty());

		assertEquals("ann@example.org", ComboEmailAddrs.from("ann@example.org").toString());
		assertEquals("cc=bob@example.org;", ComboEmailAddrs.from("cc=bob@example.org").toString());
		assertEquals(Arrays.asList("ann@example.org", "bob@example.org"), ComboEmailAddrsUtil.split("Ann@example.org;cc=bob@example.org;ann@example.org"));
		assertTrue(ComboEmailAddrsUtil.isSoleReceiver("ann@example.org;bcc=ANN@example.org", "ann@example.org"));
		assertFalse(ComboEmailAddrsUtil.isSoleReceiver("ann@example.org;bob@example.org", "ann@example.org"));
		assertEquals("a__e@example.org", EmailAddrUtils.toPrivacyValue("anne@example.org"));
		assertEquals("bcc=b_b@example.org;", EmailAddrUtils.toPrivacyValue("bcc=bob@example.org"));
		assertEquals(ComboEmailAddrs.from("to=ann@example.org;cc=bob@example.org"),
				ComboEmailAddrs.from(EmailAddrUtils.addEmailAddr("ann@example.org", "cc=bob@example.org")));

		// a combo string onto a Mail, read back from the Mail and from the message built of it
		Mail mail = new Mail(Mail.TARGET_NO_TRACK);
		ComboEmailAddrsUtil.setComboMailTo(mail, "ann@example.org;cc=bob@example.org;bcc=carl@example.org");
		assertEquals(Arrays.asList("ann@example.org"), mail.getTo());
		assertEquals("bob@example.org", mail.getCc2().get(0).getAddress());
		assertEquals(EmailTargetType.bcc, ComboEmailAddrs.from(mail).getEmailTargetType("carl@example.org"));
		MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
		m.setRecipients(Message.RecipientType.TO, "ann@example.org");
		m.setRecipients(Message.RecipientType.CC, "bob@example.org");
		m.setHeader("X-Original-To", "dee@example.org");
		ComboEmailAddrs fromMsg = ComboEmailAddrs.from(m, null);
		assertEquals(EmailTargetType.cc, fromMsg.getEmailTargetType("bob@example.org"));
		// recipients known only from other headers count as bcc
		assertEquals(EmailTargetType.bcc, fromMsg.getEmailTargetType("dee@example.org"));
		assertEquals(new HashSet<String>(Arrays.asList("ann@example.org", "bob@example.org", "dee@example.org")), EmailUtils.getAllRecipients(m));
	}

	@Test
	public void transcriberAddressMapping() throws Exception {
		assertEquals("ann_example.org@vendor.example", EmailAddrUtils.toTranscriberAddr("ann@example.org"));
		assertEquals("ann@example.org", EmailAddrUtils.mapCustomAddrToRealAddr("ann_example.org@vendor.example"));
		// the rightmost "_" becomes the "@"
		assertEquals("a_nn@example.org", EmailAddrUtils.mapCustomAddrToRealAddr("a_nn_example.org@vendor.example"));
		// only our own domain is mapped
		assertEquals("ann_example.org@other.example", EmailAddrUtils.mapCustomAddrToRealAddr("ann_example.org@other.example"));
		assertTrue(EmailAddrUtils.isLikelyQuavibexCustomEmailAddr("ann_example.org@vendor.example"));
		assertFalse(EmailAddrUtils.isLikelyQuavibexCustomEmailAddr("ann@vendor.example"));
		assertEquals("shop.example.com", EmailAddrUtils.wrap4EmailForwardDomain("shop.example.com",
				() -> EmailAddrUtils.getEmailDomain(EmailAddrUtils.toTranscriberAddr("ann@example.org"))));
		assertNull(EmailAddrUtils.toTranscriberAddr("no address"));
	}

	@Test
	public void mailRecipients() throws Exception {
		Mail mail = new Mail(Mail.TARGET_NO_TRACK);
		mail.setFrom("support@sender.example");
		mail.addTo("ann@example.org");
		mail.addCC("bob@example.org");
		mail.addRecipient(new InternetAddress("Bob@example.org"), EmailTargetType.bcc);
		mail.setMessageId("id@host");
		assertTrue(mail.isRecipient("ANN@example.org"));
		assertEquals(new HashSet<String>(Arrays.asList("ann@example.org", "bob@example.org", "Bob@example.org")), mail.getAllRecipients());
		final List<String> visited = new ArrayList<String>();
		mail.visitRecipients(new VisitorDual<EmailTargetType, String>() {
			public void on(EmailTargetType t, String s) {
				visited.add(t + "=" + s);
			}
		});
		assertEquals(Arrays.asList("to=ann@example.org", "cc=bob@example.org", "bcc=Bob@example.org"), visited);

		mail.addCustomHeader("X-Campaign", "spring");
		Mail copy = mail.clone("2");
		assertEquals("<id@host-2>", copy.getMessageId());
		copy.addCustomHeader("X-Copy", "2");
		assertTrue(copy.isContainsCustomHeader("X-Campaign"));
		assertFalse(mail.isContainsCustomHeader("X-Copy"));
		copy.removeRecipient("bob@example.org");
		assertTrue(copy.isRecipient("bob@example.org")); // the InternetAddress one differs in case
		copy.removeRecipient("Bob@example.org");
		assertFalse(copy.isRecipient("bob@example.org"));
		assertTrue(mail.isRecipient("bob@example.org"));
		// the nickname of a known sender
		assertEquals("Sender Co <support@sender.example>", mail.getEffectiveFrom().toString());
		mail.setFrom("Help Desk <support@sender.example>");
		assertEquals("Help Desk <support@sender.example>", mail.getEffectiveFrom().toString());
	}
}
