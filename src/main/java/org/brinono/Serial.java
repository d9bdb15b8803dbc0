package org.brinono;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/*
 * This class uses the RXTX library to provide an easy-to-use serial port interface.
 */
public class Serial implements SerialPortEventListener
{
	/**
	 * Polling interval, so the wait loops can run past their timeout by up to this many
	 * milliseconds.
	 */
	private static int DATAWAIT_RES = 5; // Resolution of data waiting routine, in milliseconds
	private static int REC_BUFFER_SIZE = 4096; // in bytes
	
	boolean connected = false; // True when connected to an AVR
	/**
	 * Set by serialEvent when incoming bytes exceed the free space. Only clear() resets it.
	 */
	private boolean overflow = false; // Indicates receive buffer is being filled too fast
	CommPortIdentifier avrPortIdentifier = null;
	CommPort avrPort = null;
	SerialPort avrSerialPort = null;
	InputStream avrInputStream = null;
	OutputStream avrOutputStream = null;
	
	// Serial receive
	byte[] buffer = new byte[REC_BUFFER_SIZE];
	/**
	 * Linear buffer, not a ring. Unread bytes lie between readWatermark and writeWatermark, and
	 * both return to 0 once readers drain it.
	 */
	int writeWatermark = 0;
	int readWatermark = 0;
	
	// Scans for available ports and returns them as an ArrayList
	public static ArrayList getAvailablePorts()
	{
		Enumeration ports = null;
		ArrayList portList = new ArrayList();
		
		try
		{
			ports = CommPortIdentifier.getPortIdentifiers();
		}
		catch (Exception e)
		{
			System.out.println("Serial: Exception : " + e.toString());
			e.printStackTrace();
			// On failure an empty list is returned, not null.
			return portList;
		}
		
		while (ports.hasMoreElements())
		{
			CommPortIdentifier cpi = (CommPortIdentifier)ports.nextElement();
			System.out.println("sERIAL :" + cpi.getPortType());
			// Only serial-type ports are listed, by the names connect() accepts.
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) portList.add(cpi.getName());
		}
		return portList;
	}
	
	public static String getHighestPortID()
	{
		// Returned unchanged when no port name sorts after it, including when no ports exist.
		String highest = "COM0";
		String current = "";
		ArrayList ports = getAvailablePorts();
		Iterator it = ports.iterator();
		while (it.hasNext())
		{
			current = (String)it.next();
			// This is string order, not numeric, so "COM9" sorts after "COM10".
			if (current.compareToIgnoreCase(highest) > 0) // Positive if current sorts after highest
				highest = current;			
		}
		return highest;
	}
	
	// Checks availability of a specific port name
	public static boolean isPortAvailable(String n)
	{
		if (getAvailablePorts().contains(n))
			return true;
		else
			return false;
	}
	
	// Connect to a serial device from the port names returned by getAvailablePorts()
	public boolean connect(String name)
	{
		// Already connected?
		if (connected)
		{
			System.out.println("Already connected; disconnect first!");
			return false;
		}

		try
		{
			avrPortIdentifier = CommPortIdentifier.getPortIdentifier(name);
		}
		catch (NoSuchPortException e)
		{
			System.out.println("Port " + name + " unavailable");
			return false;
		}
		
		// Port open and serial port initialization
		try
		{
			// "avr109flash" is the owner name RXTX reports for this port. open waits up to 5000 ms
			// for the port.
			avrSerialPort = (SerialPort)avrPortIdentifier.open("avr109flash",5000);
			System.out.println("Opened port " + name);
			connected = true;
			avrInputStream = avrSerialPort.getInputStream();
			avrOutputStream = avrSerialPort.getOutputStream();
		 	// Events go to serialEvent, which fills the buffer on the RXTX event thread.
		 	avrSerialPort.addEventListener(this);
			avrSerialPort.notifyOnDataAvailable(true);
		}
		catch (PortInUseException e)
		{
			System.out.println("Port " + name + " already in use");
			return false;
		}
		catch (Exception e)
		{
			System.out.println("Exception : " + e.toString());
			e.printStackTrace();
			return false;
		}
		
		// Connected successfully at this point
		return true;
	}
	
	/**
	 * Needs a prior successful connect, because avrSerialPort is dereferenced without a null
	 * check.
	 */
	public void disconnect()
	{
		// Close input and output streams
		try
		{
			if (avrInputStream != null) avrInputStream.close();
			if (avrOutputStream != null) avrOutputStream.close();
		}
		catch (IOException e)
		{
			System.out.println("Warning : Failed to close input or output stream");
		}
		avrInputStream = null;
		avrOutputStream = null;
		
		// Close the serial port
		avrSerialPort.close();
		System.out.println("Closed port");
		avrSerialPort = null;
		connected = false;
	}
	
	public void setSerialParams(int baud)
	{
		// 8N1 is pretty much constant, just change the bit rate
		try
		{
			avrSerialPort.setSerialPortParams(baud, SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
		}
		catch (UnsupportedCommOperationException e)
		{
			System.out.println("Exception while attempting to set port parameters : " + e.toString());
			e.printStackTrace();
		}
	}
	
	// Read current serial buffer out as a string, endpoint of string will correspond to last received byte
	public String readAsString()
	{
		String currentContents = "";
		synchronized(buffer)
		{
			// Drains everything between the watermarks and resets both, so the next event writes
			// from index 0.
			byte[] temp = new byte[writeWatermark - readWatermark];			
			System.arraycopy(buffer,readWatermark,temp,0,writeWatermark - readWatermark);
			readWatermark = 0;
			writeWatermark = 0;
			currentContents = new String(temp);
		}
		return currentContents;
	}
	
	public String readAsString(int timeout)
	{
		// Null when no new byte arrives within timeout milliseconds.
		String retData = null;
		if (waitForData(timeout))
			retData = readAsString();
		return retData;
	}
	
	// Copies current contents of serial receive buffer into dst as byte array, as much as dst holds
	// Returns the number of bytes copied; any that did not fit stay in the buffer
	public int readAsBytes(byte[] dst)
	{
		// Returns 0 without touching dst when nothing has arrived since the last drain.
		if (writeWatermark == 0) return 0;
		int count;
		synchronized (buffer)
		{
			count = Math.min(writeWatermark - readWatermark, dst.length);
			System.arraycopy(buffer, readWatermark, dst, 0, count);
			readWatermark += count;
			// Buffer empty?
			if (readWatermark == writeWatermark)
			{
				writeWatermark = 0;
				readWatermark = 0;
			}
		}
		return count;
	}
	
	public byte readByte()
	{
		// Returns 0 when empty, which callers cannot tell apart from a received zero byte.
		if (readWatermark < writeWatermark)
		{
			byte retdata = 0;
			synchronized(buffer)
			{
				retdata = buffer[readWatermark];
				readWatermark++;
				// Buffer empty?
				if (readWatermark == writeWatermark)
				{
					readWatermark = 0;
					writeWatermark = 0;
				}
			} // synchronized
			return retdata;
		}
		else
			return 0;
	}
	
	public byte readByte(int timeout)
	{
		// Also 0 on timeout.
		byte ret = 0;
		if (waitForData(timeout))
			ret = readByte();
		return ret;
	}
	
	// Synchronous send of String data to serial device
	// Returns true if write succeeded, false if it failed
	public boolean write(String str)
	{	
		try
		{
			avrOutputStream.write(str.getBytes());
			avrOutputStream.flush();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public boolean write(byte b)
	{
		try
		{
			avrOutputStream.write(b);
			avrOutputStream.flush();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}	
	}
	
	// Synchronous send of byte array to a serial device
	// Returns true if write succeeded, false if it failed
	public boolean write(byte[] data)
	{
		try
		{
			avrOutputStream.write(data);
			avrOutputStream.flush();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	// Writes string data out to serial device and waits for more data
	// Returns true if more data was seen, false if the timeout expired
	public boolean writeAndWaitForData(String str, int timeout)
	{
		return writeAndWaitForData(str.getBytes(),timeout);
	}
	
	// Writes byte array data out to serial device and waits for more data
	// Returns true if more data was seen, false if the timeout expired
	public boolean writeAndWaitForData(byte[] dataout, int timeout)
	{
		// Counted before writing, so only bytes arriving after the write, not leftovers, count as
		// a reply.
		int oldavailable = available();
		
		// Write the data, return false if it fails
		try
		{
			avrOutputStream.write(dataout);
			avrOutputStream.flush();
		}
		catch (IOException e)
		{
			return false;
		}
		
		// Wait for new data to appear
		long timeoutstart = System.nanoTime();
		// The long literal keeps the millisecond-to-nanosecond product from overflowing int: 5000
		// ms is 5,000,000,000 ns.
		while (available() <= oldavailable && System.nanoTime() < (timeoutstart + timeout * 1000000L))
		{
			try { java.lang.Thread.sleep(DATAWAIT_RES); } catch (InterruptedException e) {}
		}
		
		// At this point, maybe more data is available...
		if (available() > oldavailable)
			return true;
		else
			return false;
	}
	
	public int available()
	{
		// Read without taking the buffer lock.
		return (writeWatermark - readWatermark);
	}
	
	// Resets input buffer
	public void clear()
	{
		synchronized (buffer)
		{
			writeWatermark = 0;
			readWatermark = 0;
			overflow = false; // Reset overflow flag
		}
	}
	
	// Waits for data to become available for up to the specified number of milliseconds
	// Returns true if data became available, false if the timeout expired
	public boolean waitForData(int timeout)
	{
		// Waits for growth beyond what is already buffered, so existing unread bytes do not end
		// the wait.
		int olddata = available();
		long timeoutstart = System.nanoTime();
		
		while (available() <= olddata && System.nanoTime() < (timeoutstart + timeout * 1000000L))
		{
			try { java.lang.Thread.sleep(DATAWAIT_RES); } catch (InterruptedException e) {}
		}
		
		if (available() > olddata)
			return true;
		else
			return false;
	}
	
	public boolean hasOverflowed()
	{
		return overflow;
	}
	
	// Initializes the bootloader for a device on the specified port
	// This simply opens the port at 1200 baud, waits 20ms, and closes it.
	// Note that the device connected will reset if this method is used
	public void initBootloader(String portName)
	{		
		// Nothing is sent. Opening and closing the port at 1200 baud is what triggers the reset.
		if (connect(portName))
		{
			// Set baud rate and delay, finally close port
			setSerialParams(1200);
			try
			{
				java.lang.Thread.sleep(20);
			}
			catch (InterruptedException e) {}
			disconnect();
		}
		else
		{
			System.out.println("initBootloader : Failed to connect");
		}
	}
	
	/*!
	 * Data waiting event
	 */
	public void serialEvent(SerialPortEvent event)
	{
		if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE )
		{
			try
			{
				/* Obtain receive buffer lock, avoid the interrupts from messing up data
				 * Note: This lock is released as soon as this block exits, either normally
				 * or by unwinding the stack
				 */
				synchronized (buffer)
				{
					// If incoming bytes exceed the space left, overflow is set and the excess
					// stays unread in the input stream.
					int inAvailable = avrInputStream.available();
					
					// Mark overflow
					if ((writeWatermark + inAvailable) > REC_BUFFER_SIZE) overflow = true;
					
					// Read in the contents
					while (inAvailable > 0 && writeWatermark < REC_BUFFER_SIZE)
					{
						buffer[writeWatermark] = (byte)avrInputStream.read();
						inAvailable = avrInputStream.available();
						writeWatermark++;
					}
				} // synchronized (buffer)
			}
			catch (IOException e)
			{
				System.out.println("IOException reading from port");
			}
		}
	}
}
