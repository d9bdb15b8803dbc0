/*
 * Tests IntelHexUtils on a small image whose records cover a data record, a type-02 record, EOF
 * and a record after EOF. validate must check every record's checksum, and extractRawData must
 * return the data fields as hex text.
 */
package org.brinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntelHexUtilsTest
{
	private static final String IMAGE =
		":040000000C94340028\n" +
		":020000021000EC\n" + // extended segment address, no data
		":040004000C943E001A\n" +
		":00000001FF\n" +
		":02000000AA55FF\n"; // after the EOF record

	private static String extract(String hex)
	{
		return new String(IntelHexUtils.extractRawData(hex.getBytes()));
	}

	@Test
	public void validateChecksEveryRecord()
	{
		assertTrue(IntelHexUtils.validate(IMAGE.getBytes()));
		// Changing the last byte from 1A to 1B breaks only that record's checksum, which is enough
		// for validate to reject the whole image.
		assertFalse(IntelHexUtils.validate(IMAGE.replace("3E001A", "3E001B").getBytes()));
		assertTrue(IntelHexUtils.validate(new byte[0]));
	}

	@Test
	public void extractTakesDataRecordsUpToEof()
	{
		// Only the two type-00 records before EOF contribute (0C943400 then 0C943E00); the type-02
		// record and the record after EOF add nothing.
		assertEquals("0C9434000C943E00", extract(IMAGE));
	}

	@Test
	public void extractGrowsItsBufferForLargeImages()
	{
		String record = ":10010000000102030405060708090A0B0C0D0E0F77\n";
		String data = "000102030405060708090A0B0C0D0E0F";
		// 70 records of 16 data bytes give 70 × 32 = 2240 hex characters, all of which must come
		// back in order.
		assertEquals(data.repeat(70), extract(record.repeat(70) + ":00000001FF\n"));
	}
}
