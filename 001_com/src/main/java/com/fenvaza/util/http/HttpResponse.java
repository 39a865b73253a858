package com.fenvaza.util.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The response side of an HTTP exchange: headers, then the body stream.
 */
public interface HttpResponse
{
	public void addHeader(String name, String value);

	public OutputStream getOutputStream() throws IOException;
}
