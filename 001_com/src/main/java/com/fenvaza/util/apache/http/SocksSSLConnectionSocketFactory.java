/*
 * Creates plain sockets that route through one fixed SOCKS proxy, so HTTPS connections made with
 * this factory tunnel through that proxy. The inherited Apache HttpClient logic then connects each
 * socket and layers TLS from the given SSLContext.
 */
package com.fenvaza.util.apache.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class SocksSSLConnectionSocketFactory extends SSLConnectionSocketFactory {
	private InetSocketAddress socksaddr;
	
	public SocksSSLConnectionSocketFactory(final SSLContext sslContext, InetSocketAddress socksaddr) {
		super(sslContext);
		this.socksaddr = socksaddr;
	}

	@Override
	public Socket createSocket(final HttpContext context) throws IOException {
		Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksaddr);
		return new Socket(proxy);
	}
}
