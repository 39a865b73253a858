package com.fenvaza.web.util.filters;

import static org.junit.Assert.*;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.http.HttpResponse;
import com.fenvaza.web.servlets.HttpStreaming;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class WebFilterAndStreamingTest {

	private static HttpServletRequest request(final Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass0().getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : null);
	}

	private static Class<?> getClass0() {
		return WebFilterAndStreamingTest.class;
	}

	/** The filter empties the thread's store after each request, also when the chain fails. */
	@Test
	public void filterClearsThreadStore() throws Exception {
		GeneralThreadLocalFilter f = new GeneralThreadLocalFilter();
		final SubscriberBO sbo = new SubscriberBO();
		final boolean[] cleared = { false };
		HttpServletRequest plain = request(new HashMap<String, String>());
		f.doFilter(plain, null, (rq, rs) -> {
			GeneralThreadLocalFilter.setThreadLocalSubscriber(sbo);
			GeneralThreadLocalFilter.markDelayStartTransaction();
			GeneralThreadLocalFilter.getGeneralLocalStore().put("cb", (GeneralThreadLocalFilter.CallBackOnClear) () -> cleared[0] = true);
			assertSame(sbo, SubscriberBO.getThreadLocalSubscriber());
			assertTrue(GeneralThreadLocalFilter.isDelayStartTransaction());
			assertNull(PCNGConfig.getInstance().getConfig("general.encrypt.result.ttl"));
		});
		assertTrue(cleared[0]);
		assertNull(SubscriberBO.getThreadLocalSubscriber());
		assertFalse(GeneralThreadLocalFilter.isDelayStartTransaction());

		try {
			f.doFilter(plain, null, (rq, rs) -> {
				GeneralThreadLocalFilter.setThreadLocalSubscriber(sbo);
				throw new IOException("broken chain");
			});
			fail();
		} catch (ServletException e) {
			assertEquals("broken chain", e.getCause().getMessage());
		}
		assertNull(SubscriberBO.getThreadLocalSubscriber());

		// a link made by appendDisableExpireCheck runs the chain with encrypted values never expiring
		File run = Files.createTempDirectory("run").toFile();
		PCNGConfig cfg = PCNGConfig.getInstance();
		cfg.setConfig("pcng.run.dir", run.getAbsolutePath());
		cfg.setConfig("general.encrypt.shared.secret", "000102030405060708090a0b0c0d0e0f");
		cfg.setConfig("general.encrypt.result.ttl", "3600000");
		try {
			String url = GeneralThreadLocalFilter.appendDisableExpireCheck("http://localhost/rec?id=1");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("expireChecked", URLDecoder.decode(url.substring(url.indexOf("expireChecked=") + 14), "UTF-8"));
			final String[] ttl = { null };
			f.doFilter(request(params), null, (rq, rs) -> ttl[0] = PCNGConfig.getInstance().getConfig("general.encrypt.result.ttl"));
			assertEquals("0", ttl[0]);
			assertEquals("3600000", cfg.getConfig("general.encrypt.result.ttl"));
		} finally {
			for (String k : new String[] { "pcng.run.dir", "general.encrypt.shared.secret", "general.encrypt.result.ttl" }) {
				cfg.deleteConfig(k);
			}
			for (File x : run.listFiles()) {
				x.delete();
			}
			run.delete();
		}
	}

	/** FLV streaming from a seek position starts with the FLV header. */
	@Test
	public void streamFlvFromPosition() throws Exception {
		File flv = File.createTempFile("clip", ".flv");
		try {
			byte[] data = new byte[3000];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) i;
			}
			Files.write(flv.toPath(), data);
			final Map<String, String> headers = new HashMap<String, String>();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			HttpResponse resp = new HttpResponse() {
				public void addHeader(String name, String value) {
					headers.put(name, value);
				}

				public OutputStream getOutputStream() {
					return body;
				}
			};
			HttpStreaming.stream(flv, 100, resp, "my \"clip\".flv");
			assertEquals("video/x-flv", headers.get("Content-Type"));
			assertEquals("attachment; filename=\"my _clip_.flv\"", headers.get("Content-Disposition"));
			byte[] out = body.toByteArray();
			assertArrayEquals(HttpStreaming.FLV_HEADER, Arrays.copyOf(out, 13));
			assertArrayEquals(Arrays.copyOfRange(data, 100, 3000), Arrays.copyOfRange(out, 13, out.length));

			body.reset();
			HttpStreaming.stream(flv, 0, resp, null);
			assertArrayEquals(data, body.toByteArray());
			assertEquals("attachment; filename=\"" + flv.getName() + "\"", headers.get("Content-Disposition"));
			assertEquals("3000", headers.get("Content-Length"));
		} finally {
			flv.delete();
		}
	}
}
