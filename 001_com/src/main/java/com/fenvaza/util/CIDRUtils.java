package com.fenvaza.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * An address range in CIDR notation, IPv4 ("192.168.0.0/16") or IPv6 ("2001:db8::/32"). A plain
 * address is a range of that one address.
 */
public class CIDRUtils {
	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

	private final byte[] network;
	private final int prefixLength;

	private CIDRUtils(byte[] network, int prefixLength) {
		this.network = network;
		this.prefixLength = prefixLength;
	}

	/**
	 * Null when s is not an address or CIDR range (a host name, say), so no DNS lookup is made.
	 */
	public static CIDRUtils getInstance(String s) {
		s = s.trim();
		int slash = s.indexOf('/');
		String addr = slash < 0 ? s : s.substring(0, slash);
		byte[] b = toBytes(addr);
		if (b == null) {
			return null;
		}
		int prefix = b.length * 8;
		if (slash >= 0) {
			try {
				prefix = Integer.parseInt(s.substring(slash + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			if (prefix < 0 || prefix > b.length * 8) {
				return null;
			}
		}
		return new CIDRUtils(b, prefix);
	}

	/**
	 * False for anything that is not an address of the same family.
	 */
	public boolean isInRange(String ip) {
		byte[] b = toBytes(ip.trim());
		if (b == null || b.length != network.length) {
			return false;
		}
		int bits = network.length * 8;
		BigInteger mask = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)
				.shiftRight(prefixLength).not();
		return new BigInteger(1, b).and(mask).equals(new BigInteger(1, network).and(mask));
	}

	/** The address bytes of a literal IPv4 or IPv6 address, else null. */
	private static byte[] toBytes(String addr) {
		if (!IPV4.matcher(addr).matches() && !IPV6.matcher(addr).matches()) {
			return null;
		}
		try {
			return InetAddress.getByName(addr).getAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
