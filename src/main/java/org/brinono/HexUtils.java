package org.brinono;

public class HexUtils
{
	// Returns the value of a string of hex digits, e.g. "1F" gives 31
	public static int hexToInt(String hex)
	{
		// Throws NumberFormatException on empty or non-hex input, or past the int range, e.g.
		// "FFFFFFFF".
		return Integer.parseInt(hex, 16);
	}
}
