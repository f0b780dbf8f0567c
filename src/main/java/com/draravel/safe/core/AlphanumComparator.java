package com.draravel.safe.core;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Natural order for names: runs of digits compare by their value, so "item 2" comes before
 * "item 10"; other runs compare as text.
 */
public class AlphanumComparator implements Comparator<String> {

	public static final AlphanumComparator INSTANCE = new AlphanumComparator();

	@Override
	public int compare(String s1, String s2) {
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			String chunk1 = chunk(s1, i);
			String chunk2 = chunk(s2, j);
			i += chunk1.length();
			j += chunk2.length();

			int result;
			// Digit runs compare by value through BigInteger, so runs of any length compare
			// without overflow; "007" and "7" are equal and the next chunks decide.
			if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
				result = new BigInteger(chunk1).compareTo(new BigInteger(chunk2));
			} else {
				result = chunk1.compareTo(chunk2);
			}

			if (result != 0) {
				return result;
			}
		}
		// When one string runs out, the one with more characters left sorts after: "a" before
		// "a1"; equal remains give 0.
		return (s1.length() - i) - (s2.length() - j);
	}

	/**
	 * The run of digits, or of other characters, that starts at index start.
	 */
	private static String chunk(String s, int start) {
		// start must be below s.length(); the chunk always holds at least one character.
		boolean digits = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
			end++;
		}
		return s.substring(start, end);
	}
}
