package com.fenvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaza.businessobjects.Mail;
import com.fenvaza.emailling.ComboEmailAddrs;
import com.fenvaza.emailling.ComboEmailAddrsUtil;
import com.fenvaza.emailling.EmailTargetType;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.markenwerk.utils.mail.smime.SmimeState;
import net.markenwerk.utils.mail.smime.SmimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EmailService sending to an SMTP server (GreenMail) on a free localhost port, read back with the
 * project's own mail helpers.
 */
public class EmailServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail smtp;
	private int port;
	private Map<String, String> oldConfig;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void start() throws Exception {
		port = freePort();
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		oldConfig = PCNGConfig.getInstance().setConfigs("mail.smtp.host", "127.0.0.1", "mail.smtp.port", "" + port,
				"quavibex.storage.location", tmp.getRoot().getPath(), "quavibex.enable.email.domain.check", "false");
	}

	@After
	public void stop() {
		smtp.stop();
		restore(oldConfig);
	}

	/** Puts back the values setConfigs returned, removing those that were not set before. */
	public static void restore(Map<String, String> old) {
		for (Map.Entry<String, String> e : old.entrySet()) {
			if (e.getValue() == null) {
				PCNGConfig.getInstance().deleteConfig(e.getKey());
			} else {
				PCNGConfig.getInstance().setConfig(e.getKey(), e.getValue());
			}
		}
	}

	private void send(Mail mail) throws Exception {
		assertEquals(Boolean.TRUE, afterSentOf(mail, null));
	}

	/** Sends mail and returns what afterSent got. */
	private static Boolean afterSentOf(Mail mail, ObjectCallBack<Integer, Boolean> onSendFailure) throws Exception {
		final CountDownLatch sent = new CountDownLatch(1);
		final ObjectHolder<Boolean> ok = new ObjectHolder<Boolean>();
		EmailService.getInstance().sendMail(mail, src -> {
			ok.value = src;
			sent.countDown();
		}, onSendFailure);
		assertTrue(sent.await(20, TimeUnit.SECONDS));
		return ok.value;
	}

	/** Runs the JDK's keytool with these arguments; it must succeed. */
	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		cmd.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	public void sendsToCcBccWithAttachmentAndSignature() throws Exception {
		// the sender's S/MIME key where EmailService looks for it: <storage>/certs/<address>.p12
		File p12 = new File(tmp.newFolder("certs"), "news@sender.example.p12");
		keytool("-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "sender",
				"-dname", "CN=News, EMAILADDRESS=news@sender.example", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", "secret1", "-keypass", "secret1");
		Map<String, String> smime = PCNGConfig.getInstance().setConfigs("quavibex.smime.enable", "true",
				"quavibex.smime.sign.outgoing.email", "true", "quavibex.smime.keystore.password", "secret1");
		try {
			File report = tmp.newFile("report (1).pdf");
			Files.write(report.toPath(), "%PDF-1.4 fake".getBytes("US-ASCII"));

			Mail mail = new Mail(Mail.TARGET_NO_TRACK);
			mail.setFrom("News <news@sender.example>");
			// a combo string as the callers keep them: plain "to", then typed cc and bcc
			ComboEmailAddrsUtil.setComboMailTo(mail, "ann@example.org;cc=Bob Roe <bob@example.org>;bcc=carl@example.org");
			mail.addRecipient(new InternetAddress("dee@example.org", "Dee"), EmailTargetType.cc);
			mail.setSubject("Weekly\nreport");
			mail.setContent("Hello,\nsee the attached report.");
			mail.addAttachment(report);
			send(mail);

			assertTrue(smtp.waitForIncomingEmail(10000, 4));
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(4, got.length); // one copy per recipient, bcc included
			MimeMessage m = got[0];
			assertEquals("Weekly - report", m.getSubject());
			assertEquals("news@sender.example", ((InternetAddress) m.getFrom()[0]).getAddress());
			assertNull(m.getHeader("Bcc"));
			ComboEmailAddrs arrived = ComboEmailAddrs.from(m, null);
			assertEquals(EmailTargetType.to, arrived.getEmailTargetType("ann@example.org"));
			assertEquals(EmailTargetType.cc, arrived.getEmailTargetType("bob@example.org"));
			assertEquals(EmailTargetType.cc, arrived.getEmailTargetType("dee@example.org"));
			assertEquals(3, arrived.size());

			// signed: multipart/signed whose signature checks, holding the text and the attachment
			assertEquals(SmimeState.SIGNED, SmimeUtil.getStatus(m));
			assertTrue(SmimeUtil.checkSignature(m));
			assertEquals("Hello,\nsee the attached report.", EmailUtils.getPlainText(m).replace("\r", ""));
			final ObjectHolder<String> attached = new ObjectHolder<String>();
			EmailUtils.visit(SmimeUtil.getSignedContent(m), new Visitor_WithException<javax.mail.Part>() {
				public boolean visit(javax.mail.Part p) throws Exception {
					if ("report (1).pdf".equals(EmailUtils.getFileName(p))) {
						attached.value = p.getContentType().split(";")[0] + "|" + new String(PCNGUtil.readAll(p.getInputStream()), "US-ASCII");
					}
					return true;
				}
			});
			assertEquals("application/pdf|%PDF-1.4 fake", attached.value);
		} finally {
			restore(smime);
		}
	}

	/** Encrypted for the recipient that the sendMail overloads give as an address object. */
	@Test
	public void encryptsForTheRecipientGivenAsAddress() throws Exception {
		File certs = tmp.newFolder("certs");
		File p12 = new File(certs, "ann.p12");
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ann", "-dname", "CN=Ann", "-storetype", "PKCS12", "-keystore",
				p12.getPath(), "-storepass", "secret1");
		keytool("-exportcert", "-rfc", "-alias", "ann", "-keystore", p12.getPath(), "-storepass", "secret1", "-file",
				new File(certs, "ann@example.org.crt").getPath());
		Map<String, String> smime = PCNGConfig.getInstance().setConfigs("quavibex.smime.enable", "true",
				"quavibex.smime.encrypt.outgoing.email", "true");
		try {
			EmailService.getInstance().sendMail(null, "news@sender.example", "ann@example.org", "Secret", "Hello", true);
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			assertEquals(SmimeState.ENCRYPTED, SmimeUtil.getStatus(smtp.getReceivedMessages()[0]));
		} finally {
			restore(smime);
		}
	}

	@Test
	public void mainSendsThroughConfiguredHost() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dmail.smtp.host=127.0.0.1", "-Dmail.smtp.port=" + port,
				EmailService.class.getName()).redirectErrorStream(true).redirectOutput(tmp.newFile("out").getAbsoluteFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(new String(Files.readAllBytes(new File(tmp.getRoot(), "out").toPath())), 0, p.exitValue());
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("hi errere", got[0].getSubject());
		assertEquals("user@mailer.example", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("asasas", EmailUtils.getText(got[0]));
	}

	@Test
	public void rejectedRecipientStillEndsTheSend() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			// an SMTP server that refuses every recipient with 550
			new Thread(() -> {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintStream out = new PrintStream(s.getOutputStream(), true);
					out.print("220 hi\r\n");
					for (String l; (l = in.readLine()) != null;) {
						out.print(l.startsWith("RCPT") ? "550 no such user\r\n" : l.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
					}
				} catch (Exception ignored) {
				}
			}).start();
			PCNGConfig.getInstance().setConfig("mail.smtp.port", "" + ss.getLocalPort());
			assertFalse(sendOnce(null));
		}
	}

	/** A send whose callback stops the retries at a later attempt still ends, not delivered. */
	@Test
	public void stoppedRetryEndsTheSend() throws Exception {
		PCNGConfig.getInstance().setConfig("mail.smtp.port", "" + freePort());
		assertFalse(sendOnce(n -> n < 2));
	}

	/** Sends one short mail and returns what afterSent got. */
	private static Boolean sendOnce(ObjectCallBack<Integer, Boolean> onSendFailure) throws Exception {
		Mail mail = new Mail(Mail.TARGET_NO_TRACK);
		mail.setFrom("news@sender.example");
		mail.addTo("nobody@example.org");
		mail.setSubject("hi");
		mail.setContent("hello");
		return afterSentOf(mail, onSendFailure);
	}
}
