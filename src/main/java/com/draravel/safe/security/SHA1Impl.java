package com.draravel.safe.security;

/**
 * This class implements the SHA1 algorithm.
 */
public class SHA1Impl implements SHA1_Data {
	
	static void computeHash(int[] data) {
		int a, b, c, d, e;
		int i, t;
		
		a = data[82]; b = data[83]; c = data[84]; d = data[85]; e = data[86];
		
		for(i=16; i < 80; i++) {
			// w = x ^ y ^ z ^ .. followed by left rotate
			t = data[i-3] ^ data[i-8] ^ data[i-14] ^ data[i-16];
			data[i] = (t << 1) | (t >>> 31);
		}

		for(i= 0; i < 20; i++) {
			t = ((a<<5) | (a>>>27)) + ((b&c) | ((~b)&d)) + e + data[i] + 0x5A827999;
			e = d;
			d = c;
			c = (b>>>2) | (b<<30);
			b = a;
			a = t;
		}
		
		for(; i < 40; i++) {
			t = ((a<<5) | (a>>>27)) + (b^c^d) + e + data[i] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = (b>>>2) | (b<<30);
			b = a;
			a = t;
		}

		for(; i < 60; i++) {
			t = ((a<<5) | (a>>>27)) + ((b&c) | (b&d) | (c&d)) + e + data[i] + 0x8F1BBCDC;
			e = d;
			d = c;
			c = (b>>>2) | (b<<30);
			b = a;
			a = t;
		}

		for(; i < 80; i++) {
			t = ((a<<5) | (a>>>27)) + (b^c^d) + e + data[i] + 0xCA62C1D6;
			e = d;
			d = c;
			c = (b>>>2) | (b<<30);
			b = a;
			a = t;
		}

		data[82] += a; data[83] += b; data[84] += c; data[85] += d; data[86] += e;
	}

	/**
	 * This utility method updates the hash using a byte array as the input data
	 *
	 * @param byte[] data byte array that contains the data to hash
	 * @param int beginIndex index within the array to begin reading data
	 * @param int endIndex index within the array of the last byte to hash
	 *
	 */
	static void updateHash(int[] iterationData, byte[] data, int beginIndex, int endIndex) {
		// In the loop below, 'i' keeps track of the data.  It marks the
		// index (0 through 15) to which data is to be added.  'j' keeps
		// track of which byte within data[i] (0 through 3) is to be updated.

		int i = iterationData[81] >> 2;
		int j = iterationData[81] & 3;
		iterationData[81] = (iterationData[81] + endIndex - beginIndex + 1) & 63;

		if(j != 0) {
			for(; (beginIndex <= endIndex) && (j < 4); beginIndex++, j++) {
				iterationData[i] |= (data[beginIndex] & 0xff) << (3-j)*8;
			}
			if(j == 4) {
				i++;
				if(i == 16) {
					i = 0;
					computeHash(iterationData);
				}
			}

			if(beginIndex > endIndex) {
				return;
			}
		}

		int bytes = (endIndex - beginIndex + 1) >> 2;

		for(j = 0; j < bytes; j++) {
			iterationData[i] = (((data[beginIndex] & 0xff) << 24) |
					((data[beginIndex+1] & 0xff) << 16) |
					((data[beginIndex+2] & 0xff) << 8) |
					((data[beginIndex+3] & 0xff)));
			beginIndex += 4;
			i++;
			if(i >= 16) {
				i = 0;
				computeHash(iterationData);
			}
		}

		bytes = endIndex - beginIndex + 1;

		if(bytes != 0) {
			j = (data[beginIndex] & 0xff) << 24;
			if(bytes != 1) {
				j |= (data[beginIndex + 1] & 0xff) << 16;
				if(bytes != 2)
					j |= (data[beginIndex+2] & 0xff) << 8;
			}
			iterationData[i] = j;
		}
	}
}
