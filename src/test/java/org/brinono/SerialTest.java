/*
 * Runs Serial against a process started from stubs/board.sh, which serves a port at a path under
 * target. Setup starts the process once for the class and registers its path with RXTX. Each test
 * builds its own Serial, and every test uses the same port. A test that ends while still connected
 * is disconnected afterwards, so the next test's connect is not refused.
 */
package org.brinono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Runs Serial on the stand-in board stubs/board.sh, which echoes every byte it receives.
 */
public class SerialTest
{
	private static final String UNKNOWN = "/dev/nosuchport";
	private static String port;
	private static Process board;
	private Serial serial = new Serial();

	@BeforeClass
	public static void startBoard() throws Exception
	{
		File link = new File("target/board");
		// Removing a leftover path makes the wait below depend on the newly started process
		// creating it.
		link.delete();
		port = link.getAbsolutePath();
		board = new ProcessBuilder("bash", "stubs/board.sh", port).inheritIO().start();
		// Polls up to 500 times at 10 ms, about five seconds, before giving up.
		for (int i = 0; i < 500 && !link.exists(); i++) Thread.sleep(10);
		assertTrue("stand-in board did not start", link.exists());
		// RXTX reads this property to decide which paths it lists as serial ports, so without it
		// the path would not be found.
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
	}

	@AfterClass
	public static void stopBoard()
	{
		board.destroy();
	}

	@After
	public void disconnect()
	{
		// A second connect on a held port fails, so a test that returns early would otherwise
		// break the tests after it.
		if (serial.connected) serial.disconnect();
	}

	// Waits until n bytes are buffered, or until nothing more arrives for a second
	private void waitFor(int n)
	{
		while (serial.available() < n && serial.waitForData(1000));
	}

	@Test
	public void findsTheBoardsPort()
	{
		assertTrue(Serial.getAvailablePorts().contains(port));
		assertTrue(Serial.isPortAvailable(port));
		assertFalse(Serial.isPortAvailable(UNKNOWN));
		assertEquals("COM0", Serial.getHighestPortID()); // "/..." sorts before "COM0"
	}

	@Test
	public void connectsOncePerPort()
	{
		assertTrue(serial.connect(port));
		assertFalse(serial.connect(port));
		// The port is held per port, not per object, so a fresh Serial is refused as well.
		assertFalse(new Serial().connect(port));
		assertFalse(new Serial().connect(UNKNOWN));
		serial.setSerialParams(115200);
		assertEquals(115200, serial.avrSerialPort.getBaudRate());
		serial.disconnect();
		assertTrue(serial.connect(port));
	}

	@Test
	public void readsBackWhatIsSent()
	{
		assertTrue(serial.connect(port));
		assertTrue(serial.write("hello"));
		waitFor(5);
		assertEquals("hello", serial.readAsString());
		assertTrue(serial.write((byte)0x42));
		assertEquals(0x42, serial.readByte(1000));
		byte[] sent = { 1, 2, 3 };
		assertTrue(serial.write(sent));
		waitFor(3);
		byte[] received = new byte[3];
		assertEquals(3, serial.readAsBytes(received));
		assertArrayEquals(sent, received);
		assertTrue(serial.write(sent));
		waitFor(3);
		byte[] part = new byte[2];
		// Three bytes are buffered: a 2-byte array takes the first two, and a 4-byte array then
		// gets the one left, with the rest of it untouched at zero.
		assertEquals(2, serial.readAsBytes(part));
		assertArrayEquals(new byte[] { 1, 2 }, part);
		byte[] rest = new byte[4];
		assertEquals(1, serial.readAsBytes(rest));
		assertArrayEquals(new byte[] { 3, 0, 0, 0 }, rest);
		// With nothing buffered, a timed read returns null for a string and 0 for a byte.
		assertNull(serial.readAsString(100));
		assertEquals(0, serial.readByte(100));
	}

	@Test
	public void writeAndWaitForDataWaitsForAReply()
	{
		assertTrue(serial.connect(port));
		assertTrue(serial.writeAndWaitForData("U", 1000));
		// An empty write gets no echo, so the 200 ms wait ends with false.
		assertFalse(serial.writeAndWaitForData(new byte[0], 200));
	}

	@Test
	public void overflowFillsTheBufferUntilCleared() throws Exception
	{
		assertTrue(serial.connect(port));
		serial.write(new byte[4100]);
		waitFor(4096);
		for (int i = 0; i < 100 && !serial.hasOverflowed(); i++) Thread.sleep(10);
		assertTrue(serial.hasOverflowed());
		// Of the 4100 bytes echoed, 4096 fill the buffer and set the overflow flag, and 4100 −
		// 4096 = 4 stay waiting in the port.
		assertEquals(4096, serial.available());
		serial.clear();
		assertFalse(serial.hasOverflowed());
		waitFor(4); // the 4 bytes left waiting in the port
		assertEquals(4, serial.available());
	}

	@Test
	public void initBootloaderLeavesThePortClosed()
	{
		serial.initBootloader(port);
		// This connect succeeds only if initBootloader released the port.
		assertTrue(serial.connect(port));
		serial.disconnect();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			serial.initBootloader(UNKNOWN);
		}
		finally
		{
			// Restoring in finally keeps System.out correct for later tests even if initBootloader
			// throws.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("initBootloader : Failed to connect"));
	}
}
