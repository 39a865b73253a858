/*
 * Supplies the key material for client-certificate SSL. A single shared Default loads a keystore
 * named in configuration and builds key managers and trust managers from that same store. It can
 * also wrap the store in an Apache SSLSocketFactory. When no keystore path is found, the managers
 * stay null.
 */
package com.fenvaza.batch.downloader;

import com.fenvaza.util.PCNGConfig;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public interface TwoAuthKeyProvider {

	public KeyManager[] getKeyManagers();

	public TrustManager[] getTrustManagers();

	public static class Default
			implements
				TwoAuthKeyProvider {
		private static final Default instance = new Default();

		/**
		 * Field initializers run before the constructor body, so the password is already set when
		 * the constructor calls init.
		 */
		private String password = PCNGConfig.getInstance().getConfig("quavibex.client.keystore.password");

		private KeyStore keyStore;
		private KeyManagerFactory keyManagerFactory;
		private TrustManagerFactory trustManagerFactory;

		/**
		 * The path comes from "quavibex.client.keystore" and the password from
		 * "quavibex.client.keystore.password". The path defaults to client.pfx only when that
		 * file exists and is non-empty. With neither, nothing is loaded and both manager getters
		 * return null. A load failure is thrown while the shared instance is created.
		 */
		private Default() {
			File defaultFile = new File("/opt/build/pki/client.pfx");
			String keyStorePath = PCNGConfig.getInstance().getConfig(
					"quavibex.client.keystore",
					defaultFile.length() > 0
							? defaultFile.getAbsolutePath()
							: null);
			if(keyStorePath != null) {
				try {
					init(keyStorePath);
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

		private KeyStore readStore(String file) throws Exception {
			// The store type comes only from the file extension: ".jks" loads as JKS, anything
			// else as PKCS12.
			KeyStore keyStore = KeyStore.getInstance(file.endsWith(".jks")
					? "JKS"
					: "PKCS12");
			FileInputStream fis = new FileInputStream(file);
			try {
				keyStore.load(fis, password.toCharArray());
				// test whether the store has separate certificate entries
				boolean hasSeparateCerts = false;
				for (Enumeration enum1 = keyStore.aliases(); enum1
						.hasMoreElements();) {
					String alias = (String) enum1.nextElement();
					if(keyStore.isCertificateEntry(alias)) {
						hasSeparateCerts = true;
						break;
					}
				}
				if(!hasSeparateCerts) {
					// copy key entries and add each certificate of their chains as a separate entry
					KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
					ks.load(null);

					for (Enumeration enum1 = keyStore.aliases(); enum1
							.hasMoreElements();) {
						String alias = (String) enum1.nextElement();
						if(keyStore.isKeyEntry(alias)) {
							Certificate[] certChain = keyStore
									.getCertificateChain(alias);
							ks.setKeyEntry(alias, keyStore.getKey(alias,
									password.toCharArray()), password.toCharArray(), certChain);
							for (int i = 0; i < certChain.length; i++) {
								ks.setCertificateEntry(alias + "-cert-" + i,
										certChain[i]);
							}
						} else {
							ks.setCertificateEntry(alias,
									keyStore.getCertificate(alias));
						}
					}
					keyStore = ks;
				}
				return keyStore;
			} finally {
				fis.close();
			}
		}

		/**
		 * The order matters. The store must be read before either factory is built from it. The
		 * same store serves as key material and trust material, and the same password unlocks the
		 * keys.
		 */
		public void init(String keystore) throws Exception {
			keyStore = readStore(keystore);

			keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			keyManagerFactory.init(keyStore, password.toCharArray());

			trustManagerFactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());

			trustManagerFactory.init(keyStore);
		}

		@Override
		public KeyManager[] getKeyManagers() {
			// Returns null when no keystore was loaded.
			return keyManagerFactory == null
					? null
					: keyManagerFactory.getKeyManagers();
		}

		@Override
		public TrustManager[] getTrustManagers() {
			return trustManagerFactory == null
					? null
					: trustManagerFactory.getTrustManagers();
		}

		public static Default getInstance() {
			return instance;
		}

		@Override
		public SSLSocketFactory createSSLSocketFactory() throws Exception {
			// The loaded store is passed as both the key store and the trust store.
			return new SSLSocketFactory(keyStore, password, keyStore);
		}
	}

	public SSLSocketFactory createSSLSocketFactory() throws Exception;
}
