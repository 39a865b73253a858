package com.fenvaza.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the HTTP request the current thread is serving. Outside a request, getRequest throws, which
 * standalone callers catch.
 */
public class WrappedHttpEnvironmentRegistry
{
	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	/**
	 * Returns the previous request of this thread; null clears it.
	 */
	public static HttpServletRequest setRequest(HttpServletRequest req)
	{
		HttpServletRequest old = request.get();
		if(req == null)
			request.remove();
		else
			request.set(req);
		return old;
	}

	public static HttpServletRequest getRequest()
	{
		HttpServletRequest req = request.get();
		if(req == null)
			throw new IllegalStateException("No HTTP request registered for thread " + Thread.currentThread().getName());
		return req;
	}
}
