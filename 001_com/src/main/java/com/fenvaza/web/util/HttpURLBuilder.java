package com.fenvaza.web.util;

import java.io.UnsupportedEncodingException;

import com.fenvaza.util.URLUtil;

/**
 * Appends URL-encoded (UTF-8) query parameters to a leading URL, which may already end in '?' or
 * carry parameters.
 */
public class HttpURLBuilder
{
	private String url;

	public HttpURLBuilder(String leadingURL)
	{
		url = leadingURL;
	}

	public HttpURLBuilder addParam(String name, String value)
	{
		try
		{
			url = URLUtil.appendParam(url, name, value == null ? "" : value);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		return this;
	}

	public String toString()
	{
		return url;
	}
}
