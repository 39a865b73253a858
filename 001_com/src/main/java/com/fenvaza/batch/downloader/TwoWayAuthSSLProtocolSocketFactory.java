package com.fenvaza.batch.downloader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets for commons-httpclient that present the client key and trust the server with the
 * key material of a TwoAuthKeyProvider.
 */
public class TwoWayAuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLSocketFactory factory;

	public TwoWayAuthSSLProtocolSocketFactory(TwoAuthKeyProvider keyProvider) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(keyProvider.getKeyManagers(), keyProvider.getTrustManagers(), null);
		factory = ctx.getSocketFactory();
	}

	/**
	 * For an https URL, points the client at its host and port over this factory with the default
	 * key provider, so that requests may name the path only. Other URLs leave the client as it is.
	 */
	public static void use(HttpClient client, URL u) throws Exception {
		if (!"https".equals(u.getProtocol())) {
			return;
		}
		Protocol p = new Protocol("https", new TwoWayAuthSSLProtocolSocketFactory(TwoAuthKeyProvider.Default.getInstance()), 443);
		client.getHostConfiguration().setHost(u.getHost(), u.getPort() < 0 ? 443 : u.getPort(), p);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		Socket s = factory.createSocket();
		s.bind(localAddress == null ? null : new InetSocketAddress(localAddress, localPort));
		s.connect(new InetSocketAddress(host, port), timeout);
		return s;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}
}
