package com.fenvaza.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvaza.resourceLocators.InputStreamResourceLocator;
import com.fenvaza.util.ConfigFiles;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.ThreadLocalBase;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.http.HttpResponse;
import com.fenvaza.util.url.pcng.DynamicResourceRegistry;
import com.fenvaza.web.servlets.HttpStreaming;
import com.fenvaza.web.util.WrappedHttpEnvironmentRegistry;
import com.fenvaza.web.util.filters.GeneralThreadLocalFilter;

/** The servlet filter, FLV streaming and the pcng: URL handler, each through its own entry point. */
public class WebEntryPointsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServletRequest request(final Map<String, Object> attributes)
	{
		return (HttpServletRequest) Proxy.newProxyInstance(WebEntryPointsTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> "getAttribute".equals(m.getName()) ? attributes.get(args[0]) : null);
	}

	@Test
	public void filterServesRequestSiteAndClearsThreadAfterwards() throws Exception
	{
		PCNGConfig cfg = ConfigFiles.init(tmp.getRoot(), "pcng.site.name=quavibex");
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put(PCNGConfig.DomainTargetFunction.class.getName(), PCNGConfig.DomainTargetFunction.NexiMeeting);
		final List<String> events = new ArrayList<String>();
		GeneralThreadLocalFilter filter = new GeneralThreadLocalFilter();
		filter.doFilter(request(attrs), null, (req, resp) -> {
			events.add(cfg.getSiteName());
			GeneralThreadLocalFilter.markDelayStartTransaction();
			CloseHelper closer = new CloseHelper();
			closer.add((java.io.Closeable) () -> events.add("closer"));
			GeneralThreadLocalFilter.getGeneralLocalStore().put("c", closer);
			GeneralThreadLocalFilter.getGeneralLocalStore().put("cb", (GeneralThreadLocalFilter.CallBackOnClear) () -> events.add("cleared"));
			ThreadLocalBase.lateClose((java.io.Closeable) () -> events.add("late"));
			events.add("delay=" + GeneralThreadLocalFilter.isDelayStartTransaction());
		});
		events.sort(null);
		assertEquals(Arrays.asList("SearchMyMeetings", "cleared", "closer", "delay=true", "late"), events);
		assertEquals("quavibex", cfg.getSiteName());
		assertTrue(!GeneralThreadLocalFilter.isDelayStartTransaction());
		try
		{
			WrappedHttpEnvironmentRegistry.getRequest();
			fail("the request is no longer registered");
		}
		catch (IllegalStateException expected)
		{
		}
		// a failing chain reaches the container as a ServletException, and the thread is still cleared
		try
		{
			filter.doFilter(request(attrs), null, (req, resp) -> {
				GeneralThreadLocalFilter.setThreadLocalLocale(java.util.Locale.FRENCH);
				throw new IOException("client gone");
			});
			fail();
		}
		catch (ServletException expected)
		{
			assertTrue(expected.getCause() instanceof IOException);
		}
		assertNull(GeneralThreadLocalFilter.getThreadLocalLocale());
	}

	@Test
	public void streamsFlvFromSeekPosition() throws Exception
	{
		byte[] flv = new byte[3000];
		for (int i = 0; i < flv.length; i++)
			flv[i] = (byte) i;
		File f = tmp.newFile("talk.flv");
		Files.write(f.toPath(), flv);
		final Map<String, String> headers = new HashMap<String, String>();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpResponse resp = new HttpResponse()
		{
			public void addHeader(String name, String value)
			{
				headers.put(name, value);
			}

			public OutputStream getOutputStream()
			{
				return body;
			}
		};
		HttpStreaming.stream(f, 0, resp, null);
		assertArrayEquals(flv, body.toByteArray());
		assertEquals("3000", headers.get("Content-Length"));
		assertEquals("attachment; filename=\"talk.flv\"", headers.get("Content-Disposition"));
		body.reset();
		HttpStreaming.stream(f, 1024, resp, "my \"talk\".flv");
		byte[] got = body.toByteArray();
		assertArrayEquals(HttpStreaming.FLV_HEADER, Arrays.copyOf(got, 13));
		assertArrayEquals(Arrays.copyOfRange(flv, 1024, 3000), Arrays.copyOfRange(got, 13, got.length));
		assertEquals("" + got.length, headers.get("Content-Length"));
		assertEquals("attachment; filename=\"my _talk_.flv\"", headers.get("Content-Disposition"));
		assertEquals("video/x-flv", headers.get("Content-Type"));
	}

	@Test
	public void pcngUrlsReadStoredAndDynamicResources() throws Exception
	{
		PCNGConfig cfg = ConfigFiles.init(tmp.getRoot());
		File stored = cfg.getFullAudioFilePath("/123/note.txt");
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), "stored words".getBytes());
		assertTrue(stored.getPath().contains("/a0/123/"));
		assertEquals("stored words", new String(PCNGUtil.readAll(new URL("pcng:/123/note.txt").openStream())));
		assertEquals("stored words", new String(PCNGUtil.readAll(new URL("pcng:/123/note.txt?retryCount=1").openStream())));

		final byte[] dyn = "made in memory".getBytes();
		final List<URL> used = new ArrayList<URL>();
		DynamicResourceRegistry.getInstance().registerAndInvoke(new InputStreamResourceLocator()
		{
			public InputStream seekCurrentInputStream()
			{
				return new ByteArrayInputStream(dyn);
			}

			public String getDescriptiveFileName()
			{
				return "memo.txt";
			}
		}, u -> {
			used.add(u);
			assertEquals("made in memory", new String(PCNGUtil.readAll(u.openStream())));
		});
		assertTrue(used.get(0).toString().startsWith("pcng:" + DynamicResourceRegistry.DYNAMIC_RESOURCE_START));
		try
		{
			new URL("pcng:/123/note.txt?mode=x").openStream();
			fail("unknown pcng URL parameters are refused");
		}
		catch (RuntimeException expected)
		{
		}
	}
}
