/*
 * Holds a public address and a set of private addresses, and tells whether the local machine owns
 * one of the private ones.
 */
package com.fenvaza.util;

import java.util.HashSet;

public class Host {

	private String publicAddr;

	private HashSet<String> privateAddresses = new HashSet<String>();






	/**
	 * Splits at the first slash, so "a/b" gives public "a" and private "b". Without a slash, or
	 * with one at index 0, the whole string is both.
	 */
	public static Host parse(String s) {

		String publicAddr = s;

		String privateAddr = publicAddr;

		int index = publicAddr.indexOf("/");

		if (index > 0) {

			privateAddr = publicAddr.substring(index+1);

			publicAddr = publicAddr.substring(0, index);

		}

		return new Host(publicAddr, privateAddr);

	}




	public Host(String publicAddr, HashSet<String> privateAddresses) {

		this.publicAddr = publicAddr;

		// The given set itself is stored, so later changes to it are seen here.
		this.privateAddresses = privateAddresses;

	}


	public Host(String pub, String priv) {

		this.publicAddr = pub;

		this.privateAddresses.add(priv);

	}

	public boolean isLocalMachineMe() {

		final ObjectHolder<Boolean> result = new ObjectHolder<Boolean>(false);

		PCNGUtil.findValidLocalIP(new CallBack<String>() {

			public void onCallBack(String src) {

				if (privateAddresses.contains(src)) {

					result.setValue(true);

				}

			}

		});

		return result.getValue();

	}


	public String getPublicAddr() {

		return publicAddr;

	}



}
