package com.lanvofen.util;

/** Implements the base64 encoding scheme. */
public abstract class Base64
{
	public static final String encode (byte[] ordinalBytes)
	{
		if (Debug.parametersChecked)
		{
			Debug.requireTrue (ordinalBytes != null);
		}

		// zero pad up to a length that is a multiple of three
		byte[] padded = new byte[ordinalBytes.length + 2];
		// The two extra zero bytes let the loop read i + 1 and i + 2 past the real end.
		System.arraycopy (ordinalBytes, 0, padded, 0, ordinalBytes.length);
		// Four sextets per group of three, e.g. 4 input bytes -> padded 6 -> 8 output characters.
		byte[] sextetBytes = new byte[padded.length / 3 << 2];
		int i, j;

		// split each group of three ordinal bytes into four sextets
		for (i = 0, j = 0; i < ordinalBytes.length; i += 3, j += 4)
		{
			// A byte is sign-extended before >>>, so the masks drop the extended bits.
			sextetBytes[j] = (byte) ((padded[i] >>> 2) & 0x3f);
			sextetBytes[j + 1] = (byte) ((padded[i + 1] >>> 4) & 0xf
										 | (padded[i] << 4) & 0x3f);
			sextetBytes[j + 2] = (byte) ((padded[i + 2] >>> 6) & 0x3
										 | (padded[i + 1] << 2) & 0x3f);
			sextetBytes[j + 3] = (byte) (padded[i + 2] & 0x3f);
		}

		// the sextet values are converted to the ASCII character set
		for (i = 0; i < sextetBytes.length; i++)
		{
			if (sextetBytes[i] < 26)
			{
				sextetBytes[i] += 'A';
			}
			else if (sextetBytes[i] < 52)
			{
				sextetBytes[i] = (byte) (sextetBytes[i] + 'a' - 26);
			}
			else if (sextetBytes[i] < 62)
			{
				sextetBytes[i] = (byte) (sextetBytes[i] + '0' - 52);
			}
			else if (sextetBytes[i] < 63)
			{
				sextetBytes[i] = '+';
			}
			else
			{
				sextetBytes[i] = '/';
			}
		}

		// final bytes of encoded result padded if needed
		for (i = sextetBytes.length - 1; i > (ordinalBytes.length << 2) / 3; i--)
		{
			sextetBytes[i] = '=';
		}

		return new String (sextetBytes);
	}

	public static final byte[] decode (String b64EncodedStr)
	{
		if (Debug.parametersChecked)
		{
			Debug.requireTrue (b64EncodedStr != null);
		}

		try
		{
			// extract the bytes from the String
			byte encodedWithCrap[] = b64EncodedStr.getBytes();
			byte encoded[] = encodedWithCrap;

			// count the trailing '='
			int realSize = encoded.length;
			// realSize excludes trailing '=', e.g. 8 chars ending "==" give 6, so 6 - 8 / 4 = 4
			// decoded bytes. An empty string indexes -1 here and is wrapped below.
			while (encoded[realSize - 1] == '=')
			{
				realSize--;
			}

			// one encoded sextet byte yields three-fourths of an ordinal byte
			byte decoded[] = new byte[realSize - encoded.length / 4];

			// readjust the sextet byte values to be in range 0-63
			for (int i = 0; i < encoded.length; i++)
			{
				if (encoded[i] == '=')
				{
					encoded[i] = 0;
				}
				else if (encoded[i] == '/')
				{
					encoded[i] = 63;
				}
				else if (encoded[i] == '+')
				{
					encoded[i] = 62;
				}
				else if (encoded[i] >= '0' && encoded[i] <= '9')
				{
					// Subtracting ('0' - 52) adds 4, mapping '0'..'9' onto 52..61.
					encoded[i] -= '0' - 52;
				}
				else if (encoded[i] >= 'a' && encoded[i] <= 'z')
				{
					encoded[i] -= 'a' - 26;
				}
				else if (encoded[i] >= 'A' && encoded[i] <= 'Z')
				{
					encoded[i] -= 'A';
				}
			}

			// pack 4 sextet bytes into 3 ordinal bytes
			int encodedIdx = 0;
			int decodedIdx = 0;
			// Writes whole groups of three. The code below fills the one or two bytes left over.
			for (decodedIdx = 0; decodedIdx < decoded.length - 2;
					decodedIdx += 3)
			{
				decoded[decodedIdx] = (byte) (encoded[encodedIdx] << 2 & 0xff
											  | encoded[encodedIdx + 1] >>> 4 & 0x3);
				decoded[decodedIdx + 1] = (byte) (encoded[encodedIdx + 1] << 4 & 0xff
												  | encoded[encodedIdx + 2] >>> 2 & 0xf);
				decoded[decodedIdx + 2] = (byte) (encoded[encodedIdx + 2] << 6 & 0xff
												  | encoded[encodedIdx + 3] & 0x3f);
				encodedIdx += 4;
			}
			if (decodedIdx < decoded.length)
			{
				decoded[decodedIdx] = (byte) (encoded[encodedIdx] << 2 & 0xff
											  | encoded[encodedIdx + 1] >>> 4 & 0x3);
			}
			decodedIdx++;
			if (decodedIdx < decoded.length)
			{
				decoded[decodedIdx] = (byte) (encoded[encodedIdx + 1] << 4 & 0xff
											  | encoded[encodedIdx + 2] >>> 2 & 0xf);
			}

			return decoded;
		}
		catch (Exception e)
		{
			// Any failure, including input that indexes past the array, surfaces as an unchecked
			// PackagedException.
			throw PackagedException.wrap (e);
		}
	}
}
