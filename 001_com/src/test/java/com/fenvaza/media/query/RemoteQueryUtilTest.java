package com.fenvaza.media.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvaza.util.Base64;
import com.fenvaza.util.PCNGConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class RemoteQueryUtilTest {

	static class Sum implements RemoteQuery {
		private static final long serialVersionUID = 1L;
		int a, b, attempts;
		Serializable result;

		Sum(int a, int b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void run() {
			result = a + b;
		}

		@Override
		public long getTargetRecordingId() {
			return 0;
		}

		@Override
		public Serializable getResult() {
			return result;
		}

		@Override
		public void setResult(Object result) {
			this.result = (Serializable) result;
		}

		@Override
		public boolean isDiscardWhenRestart() {
			return false;
		}

		@Override
		public void increaseQueryAttemptCount() {
			attempts++;
		}

		@Override
		public Long getMaxWaitTimeInMS() {
			return null;
		}
	}

	/** A redirect of the back-end is undone, a setting unset before it unset again. */
	@Test
	public void redirectIsUndone() throws Exception {
		PCNGConfig.getInstance().deleteConfig("network.http.job.server");
		PCNGConfig.getInstance().setConfig("pcng.backend.http.url", "http://localhost:1");
		BackendRedirector.getInstance().redirectBackend2("http://localhost:2");
		assertEquals("http://localhost:2", BackendRedirector.getCurrentBackendLoc());
		BackendRedirector.getInstance().restore2OrigConfigs();
		assertFalse(BackendRedirector.getInstance().isForceRedirected());
		assertEquals("http://localhost:1", BackendRedirector.getCurrentBackendLoc());
		assertNull(PCNGConfig.getInstance().getConfig("network.http.job.server"));
	}

	/** A query goes to the server it is pointed at, runs there, and its result comes back. */
	@Test
	public void queryRunsOnTheServerItIsPointedAt() throws Exception {
		// the AES key (hex) that the query's auth token is encrypted with
		PCNGConfig.getInstance().setConfig("general.encrypt.shared.secret", "00112233445566778899aabbccddeeff");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final StringBuilder seen = new StringBuilder();
		final Serializable[] reply = new Serializable[1];
		server.createContext("/remoteQuery.do", exchange -> {
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				seen.append(exchange.getRequestURI().getQuery());
				RemoteQuery q = (RemoteQuery) Base64.decodeToObject(URLDecoder.decode(body.substring("jobStr=".length()), "UTF-8"));
				q.run();
				byte[] answer = Base64.encodeObject(reply[0] != null ? reply[0] : q.getResult()).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
		});
		server.start();
		try {
			Sum sum = new Sum(2, 3);
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// retries end after half a minute instead of the default 20
			assertEquals(5, RemoteQueryUtil.wrap4QueryTimeout(() -> RemoteQueryUtil.query(url, sum), 0.5f));
			assertEquals(5, sum.getResult());
			assertEquals(1, sum.attempts);
			assertTrue(seen.toString(), seen.toString().startsWith("action=runExecutable&authToken="));

			// a result of a class from outside the JDK and the project is not read
			reply[0] = new BasicNameValuePair("a", "b");
			try {
				RemoteQueryUtil.wrap4QueryTimeout(() -> RemoteQueryUtil.query(url, new Sum(1, 1)), 0.5f);
				fail();
			} catch (InvalidClassException expected) {
			}
		} finally {
			server.stop(0);
		}
	}
}
