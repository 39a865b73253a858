package com.fenvaza.batch.downloader;

import static org.junit.Assert.*;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * The Quavibex service can't be had: a local HTTPS server that demands a client certificate stands in,
 * with keys made here by keytool.
 */
public class QuavibexServerCommunicatorTest {
	private static final String PW = "client-store-secret";

	private static void keytool(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(PCNGUtil.readAll(p.getInputStream()));
		assertEquals(out, 0, p.waitFor());
	}

	private static void makeKey(File dir, String name) throws Exception {
		keytool(dir, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
				"-validity", "2", "-storetype", "PKCS12", "-keystore", name + ".p12", "-storepass", PW, "-keypass", PW);
		keytool(dir, "-exportcert", "-alias", name, "-keystore", name + ".p12", "-storepass", PW, "-file", name + ".cer");
	}

	private static void trust(File dir, String store, String cert) throws Exception {
		keytool(dir, "-importcert", "-noprompt", "-alias", cert, "-file", cert + ".cer", "-keystore", store + ".p12",
				"-storetype", "PKCS12", "-storepass", PW);
	}

	/** Failures other than 404 retry for long, so a broken handshake ends in the timeout. */
	@Test(timeout = 60000)
	public void downloadOverTwoWayTls() throws Exception {
		File dir = Files.createTempDirectory("tls").toFile();
		makeKey(dir, "server");
		makeKey(dir, "client");
		trust(dir, "server", "client");
		trust(dir, "client", "server");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			ks.load(in, PW.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, PW.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		final byte[] content = "audio bytes of the recording".getBytes();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters params) {
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				sp.setNeedClientAuth(true);
				params.setSSLParameters(sp);
			}
		});
		server.createContext("/", ex -> {
			String peer = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
			byte[] body = ex.getRequestURI().getPath().equals("/rec.wav") && peer.equals("CN=client") ? content : null;
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				if (body != null) os.write(body);
			}
		});
		server.start();
		try {
			PCNGConfig.getInstance().setConfig("quavibex.client.keystore", new File(dir, "client.p12").getAbsolutePath());
			PCNGConfig.getInstance().setConfig("quavibex.client.keystore.password", PW);
			String base = "https://localhost:" + server.getAddress().getPort();

			assertArrayEquals(content, QuavibexServerCommunicator.readAll(base + "/rec.wav"));

			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
				md5.append(String.format("%02x", b));
			}
			File target = new File(dir, "rec.wav");
			assertTrue(QuavibexServerCommunicator.downloadOnly(base + "/rec.wav", target, md5.toString(), null));
			assertArrayEquals(content, Files.readAllBytes(target.toPath()));
			assertFalse(new File(dir, "rec.wav.pre.download").exists());

			try {
				QuavibexServerCommunicator.downloadOnly(base + "/missing.wav", new File(dir, "m.wav"), null, null);
				fail();
			} catch (FileNotFoundException expected) {
			}
			assertFalse(new File(dir, "m.wav").exists());
		} finally {
			server.stop(0);
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	/** The first transfer breaks after 4000 bytes; the retry, after the code's own one-minute wait, asks for the rest. */
	@Test(timeout = 120000)
	public void resumesABrokenDownload() throws Exception {
		final byte[] content = new byte[10240];
		new java.util.Random(1).nextBytes(content);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range == null) {
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(content, 0, 4000);
				ex.getResponseBody().flush();
				throw new IllegalStateException("connection dropped");
			}
			// as a server that honours only a well-formed range
			int from = range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
			ex.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(content, from, content.length - from);
			}
		});
		server.start();
		File target = File.createTempFile("resume", ".wav");
		try {
			assertTrue(QuavibexServerCommunicator.downloadOnly("http://127.0.0.1:" + server.getAddress().getPort() + "/rec.wav", target, null, null));
			assertArrayEquals(content, Files.readAllBytes(target.toPath()));
		} finally {
			server.stop(0);
			target.delete();
		}
	}
}
