package com.ws.cim;

import java.nio.charset.StandardCharsets;

/**
 * CIM octet strings (DSP0004 OctetString qualifier on a string array): each element is "0x" and the
 * hex digits of the octets, the first four of which give the total length, themselves included.
 */
public final class CIMOctetString {

	private CIMOctetString() {
	}

	/** The text held in the first element (UTF-8), or null when there is none. */
	public static String getString(String[] pOctetString) {
		if (pOctetString == null || pOctetString.length == 0 || pOctetString[0] == null)
			return null;
		String hex = pOctetString[0].trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() < 8)
			return null;
		int length = Math.min(Integer.parseInt(hex.substring(0, 8), 16), hex.length() / 2);
		byte[] bytes = new byte[Math.max(length - 4, 0)];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(8 + 2 * i, 10 + 2 * i), 16);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
