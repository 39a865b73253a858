package com.fenvaza.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

import com.fenvaza.authorization.PCNGInstallation;
import com.fenvaza.util.execution.TaskExecutionWatcherWithStaticLength;

public class ConfigAndHttpRulesTest
{
	@Test
	public void urlBuilderJoinsEncodedParams()
	{
		assertEquals("http://h/remoteQuery.do?action=a+b&authToken=x%3D%26y",
				new HttpURLBuilder("http://h/remoteQuery.do").addParam("action", "a b").addParam("authToken", "x=&y").toString());
		assertEquals("http://h/admin/index.do?msg=mayday%2C+down",
				new HttpURLBuilder("http://h/admin/index.do?").addParam("msg", "mayday, down").toString());
		assertEquals("http://h/x?k=1&telephone=%2B1+555", new HttpURLBuilder("http://h/x?k=1").addParam("telephone", "+1 555").toString());
	}

	@Test
	public void installationPassesPlainContentAndRefusesEncrypted() throws Exception
	{
		byte[] plain = "RIFF....WAVEfmt ".getBytes();
		assertArrayEquals(plain, PCNGInstallation.handle(new ByteArrayInputStream(plain)).readAllBytes());
		assertArrayEquals(new byte[] { 'K' }, PCNGInstallation.handle(new ByteArrayInputStream(new byte[] { 'K' })).readAllBytes());
		try
		{
			PCNGInstallation.handle(new ByteArrayInputStream("KeY_256:secret".getBytes()));
			fail("encrypted content must not pass an unauthorized installation");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void staticLengthWatcherCountsDownAndRegistryRefusesOutsideRequest() throws Exception
	{
		long left = new TaskExecutionWatcherWithStaticLength(60000).getCurrentExpectedExecutionLengthInMs();
		assertTrue(left > 50000 && left <= 60000);
		TaskExecutionWatcherWithStaticLength w = new TaskExecutionWatcherWithStaticLength(20);
		Thread.sleep(40);
		assertTrue(w.getCurrentExpectedExecutionLengthInMs() <= 0);
		try
		{
			WrappedHttpEnvironmentRegistry.getRequest();
			fail("no request is registered on this thread");
		}
		catch (IllegalStateException expected)
		{
		}
	}
}
