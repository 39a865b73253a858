package com.fenvaza.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends URL-encoded (UTF-8) query parameters to a leading URL, which may already end in '?' or
 * carry parameters.
 */
public class HttpURLBuilder
{
	private final StringBuilder url;

	public HttpURLBuilder(String leadingURL)
	{
		url = new StringBuilder(leadingURL);
	}

	public HttpURLBuilder addParam(String name, String value)
	{
		if(url.indexOf("?") < 0)
			url.append('?');
		else
		{
			char last = url.charAt(url.length() - 1);
			if(last != '?' && last != '&')
				url.append('&');
		}
		try
		{
			url.append(URLEncoder.encode(name, "UTF-8")).append('=');
			if(value != null)
				url.append(URLEncoder.encode(value, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		return this;
	}

	public String toString()
	{
		return url.toString();
	}
}
