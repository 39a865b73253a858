package com.fenvaza.authorization;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Installation check on stored content. Content stored encrypted (it starts with the "KeY_" lead
 * that StreamEncryption writes) opens only on an authorized installation; this installation holds
 * no key, so such content is refused. Plain content passes through unchanged.
 */
public class PCNGInstallation
{
	private static final byte[] ENCRYPTED_LEAD = "KeY_".getBytes();

	public static InputStream handle(InputStream in) throws IOException
	{
		BufferedInputStream bin = new BufferedInputStream(in);
		bin.mark(ENCRYPTED_LEAD.length);
		byte[] lead = bin.readNBytes(ENCRYPTED_LEAD.length);
		bin.reset();
		if(Arrays.equals(lead, ENCRYPTED_LEAD))
		{
			bin.close();
			throw new IOException("Encrypted content needs an authorized installation; this installation is not authorized.");
		}
		return bin;
	}
}
