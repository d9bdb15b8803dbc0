package org.brinono;

import java.util.Arrays;

/**
 * Offsets assumed for each record: colon at +0, two count characters at +1, four address
 * characters at +3, two type characters at +7, data from +9.
 */
public class IntelHexUtils
{
	/* Loops through the given data, decodes the HEX records
	 * in it and extracts the hex-encoded data fields in order
	 */
	public static byte[] extractRawData(byte[] data)
	{
		int datapos = 0;
		// Output keeps the data fields as hex text, two characters per byte. A single 1024-step
		// growth always fits one record, which holds at most 255 bytes (510 characters).
		byte[] outbuffer = new byte[1024]; // Initial buffer size (will expand later if needed)
		int outbufferpos = 0;
		boolean done = false;
		int bytecount = 0;
		int type = 0;
		
				
		// EOF encountered yet?
		while (datapos < data.length && !done)
		{
			// Is this a record start?
			if (data[datapos] == ':')
			{
				// Yes HEX record start; get byte count
				byte[] temp = Arrays.copyOfRange(data, datapos + 1, datapos + 3);
				bytecount = HexUtils.hexToInt(new String(temp));
				
				// What kind of record is this?
				temp = Arrays.copyOfRange(data, datapos + 7, datapos + 9);
				type = HexUtils.hexToInt(new String(temp));
				// Types other than 0x00 and 0x01 are skipped. Scanning stops at the EOF record,
				// and anything after it is ignored.
				if (type == 0x01) // EOF?
				{
					done = true;
				}
				else if (type == 0x00) // Data contents?
				{
					
					// Extend the array if the contents won't fit
					if ((outbufferpos + bytecount * 2) > outbuffer.length) outbuffer = Arrays.copyOf(outbuffer, outbuffer.length +1024);
					
					// Grab the data
					System.arraycopy(data, datapos + 9, outbuffer, outbufferpos, bytecount * 2);
					
					// Shift output pointer forward
					outbufferpos = outbufferpos + bytecount * 2;
				}
			}
			// Stepping one character at a time is enough, because data characters are hex digits
			// and never match ':'.
			datapos++;
		}
		
		// Create a byte array of correct size and return it
		return Arrays.copyOfRange(outbuffer,0,outbufferpos);
	}
	
	/*!
	 * Give a complete Intel HEX format file as input
	 * and returns true if the file appears to be
	 * valid (checksum correct for all records)
	 */
	public static boolean validate(byte[] data)
	{
		int datapos = 0;
		boolean validated = true;
		int bytecount = 0;
		int checksumval = 0;
				
		// EOF encountered yet?
		while (datapos < data.length && validated)
		{
			// Is this a record start?
			if (data[datapos] == ':')
			{
				// Yes HEX record start; get byte count
				byte[] temp = Arrays.copyOfRange(data, datapos + 1, datapos + 3);
				bytecount = HexUtils.hexToInt(new String(temp));
				// The sum covers count, address, type and data. A bytecount of 2 gives 12
				// characters, which is six bytes.
				checksumval = 0;
				
				// Skip the colon and add up the rest of the bytes
				for (int i = 0; i < bytecount * 2 + 8; i = i + 2)
				{
					temp = Arrays.copyOfRange(data, datapos + 1 + i, datapos + 1 + i + 2);
					checksumval = checksumval + (byte)Integer.parseInt(new String(temp),16);
				}
				
				// Modulo 256, multiply by -1, then check
				checksumval = (checksumval % 256) * -1;
				// The checksum field follows the data. The negated low byte of the sum must equal
				// it, e.g. a sum of 0x3C needs checksum 0xC4.
				temp = Arrays.copyOfRange(data, datapos + 9 + bytecount * 2, datapos + 9 + bytecount * 2 + 2);
				int checksumdata = (byte)Integer.parseInt(new String(temp),16);
				if ((byte)checksumval != checksumdata) validated = false;
				
				// Shift pointers forward
				datapos = datapos + bytecount * 2 + 10; // Field length + checksum
			}
			// Together with the jump above, this lands on the first character after the record,
			// which is 11 + 2*bytecount characters long.
			datapos++;
		}
		// Empty input, or input with no records, counts as valid. Checking stops at the first bad
		// record but not at the EOF record.
		return validated;
	}
}
