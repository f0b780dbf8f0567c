/*
 * Hands out bytes read from a shared static stream. getRandomBits rejects a count of zero or less,
 * and it also refuses when serviceAvailable is false. A class-level lock serializes the reads.
 */
package com.draravel.safe.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.ProviderException;

public class RandomBitsSupplier implements SHA1_Data {
	
	private static FileInputStream randomStream = null;
	private static boolean serviceAvailable = false;
	
	static boolean isServiceAvailable()
	{
		return serviceAvailable;
	}
	
	private static synchronized byte[] getUnixDeviceRandom(int numBytes)
	{
		byte[] result = new byte[numBytes];
	
		try {
			int total = 0;
			int nread = 0;
			do {
				// nread is reset to total after each read, so the next read continues from the
				// first unfilled index. For example, if 3 of 8 bytes arrive, the next read fills
				// from index 3 with up to 5 bytes.
				nread = randomStream.read(result, nread, numBytes - total);
				if(nread == -1)
					throw new ProviderException();
				total += nread;
				nread = total;
			} while(total < numBytes);
	
		}
		catch(IOException e) {
			throw new ProviderException(e);
		}
	
		return result;
	}
	
	public static byte[] getRandomBits(int numBytes)
	{
		if(numBytes <= 0) {
			throw new IllegalArgumentException();
		}
		if(!serviceAvailable) {
			throw new ProviderException();
		}
		
		return getUnixDeviceRandom(numBytes);
	}
}
