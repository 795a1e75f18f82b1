package com.landavex.SonarMarkets.Util;

/**
 * Decodes standard Base64 text.
 */
public class Base64
{
	/**
	 * The MIME decoder ignores line breaks and any characters outside the Base64 alphabet.
	 */
	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
