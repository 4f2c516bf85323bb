/*
 * Encodes bytes as standard Base64 text with a CRLF break every 76 output characters, and decodes
 * such text back to bytes. Both directions share one alphabet table, and the static block builds
 * its inverse once.
 */
package com.intel.dcm.jonesview.server.config;

import java.util.Arrays;

public class Base64Utils
{
	private static final char[] base64Chars =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();
	private static byte[] base64Inverse = null;

	static
	{
		// Sized 128 so it can be indexed directly by character code; characters outside the
		// alphabet keep the default 0.
		base64Inverse = new byte[128];

		for(byte i = 0; i < base64Chars.length; i++)
		{
			base64Inverse[base64Chars[i]] = i;
		}
	}

	public static String base64Encode(byte[] buffer)
	{
		if(null == buffer)
		{
			return "";
		}

		final String newLine = "\r\n";
		StringBuilder encoded = new StringBuilder();

		for(int i = 0; i < buffer.length; i += 3)
		{
			// Each 3-byte group yields 4 characters, so i/3*4 counts the output so far; for
			// example, i=57 gives 76 and a break is added.
			if((i > 0)&&((i / 3 * 4) % 76 == 0))
			{
				encoded.append(newLine);
			}

			// the first byte
			int byte0 = buffer[i];

			// the second byte if there is.
			int byte1 = ((i + 1 < buffer.length) ? buffer[i + 1] : 0);

			// the third byte if there is.
			int byte2 = ((i + 2 < buffer.length) ? buffer[i + 2] : 0);

			// Masking with 0xFF undoes sign extension of Java bytes, packing three bytes into 24
			// bits that split into four 6-bit indexes.
			int num = ((byte0 & 0xFF) << 16) + ((byte1 & 0xFF) << 8) + (byte2 & 0xFF);

			encoded.append(base64Chars[(num >>> 18) & 0x3F]);
			encoded.append(base64Chars[(num >>> 12) & 0x3F]);
			encoded.append(base64Chars[(num >>> 6) & 0x3F]);
			encoded.append(base64Chars[num & 0x3F]);
		}

		// Append '=' or == according to the input string length
		if(buffer.length % 3 == 1)
		{
			// One leftover byte produced two real characters plus two from zero padding, and those
			// two are replaced by "==".
			encoded.delete(encoded.length() - 2, encoded.length());
			encoded.append("==");

		}
		else if(buffer.length % 3 == 2)
		{
			encoded.delete(encoded.length() - 1, encoded.length());
			encoded.append("=");
		}

		return encoded.toString();
	}

	public static byte[] base64Decode(String str)
	{
		if(null == str)
		{
			return (new byte[0]);
		}

		int spareChars = 0;

		// The padding count comes from any '=' in the text; '=' then becomes 'A' (value 0) so
		// every group decodes alike, and the padded bytes are trimmed at the end.
		if(str.contains("=="))
		{
			spareChars = 2;
		}
		else if(str.contains("="))
		{
			spareChars = 1;
		}

		str = str.replace("=", "A");
		str = str.replace("\r", "");
		str = str.replace("\n", "");

		// The stripped text must have a length that is a multiple of 4; for example, 8 characters
		// give 6 bytes, less spareChars.
		int length = str.length() / 4 * 3;
		byte[] decoded = new byte[length];
		int decodedPtr = 0;

		for(int i = 0; i < str.length(); i += 4)
		{
			int num = (base64Inverse[str.charAt(i)] << 18) +
					(base64Inverse[str.charAt(i + 1)] << 12) +
					(base64Inverse[str.charAt(i + 2)] << 6) +
					base64Inverse[str.charAt(i + 3)];
			decoded[decodedPtr++] = (byte)((num >>> 16) & 0xFF);
			decoded[decodedPtr++] = (byte)((num >>> 8) & 0xFF);
			decoded[decodedPtr++] = (byte)(num & 0xFF);
		}

		if(0 == spareChars)
		{
			return decoded;
		}
		else
		{
			return Arrays.copyOf(decoded, length - spareChars);
		}
	}
}
