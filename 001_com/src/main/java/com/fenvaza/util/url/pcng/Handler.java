/*
 * Lets java.net open pcng: URLs by handing each one to a new PCNGURLConnection.
 */
package com.fenvaza.util.url.pcng;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new PCNGURLConnection(u);
	}

}
