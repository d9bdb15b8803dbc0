import java.nio.file.Files;
import java.nio.file.Path;

import org.brinono.IntelHexUtils;
import org.brinono.Serial;

/*
 * Example caller: validates an Intel HEX file, resets the board on PORT into its bootloader,
 * sends the file's data and prints what comes back.
 * Usage: SendHex FILE.hex PORT
 */
public class SendHex
{
	public static void main(String[] args) throws Exception
	{
		byte[] hex = Files.readAllBytes(Path.of(args[0]));
		if (!IntelHexUtils.validate(hex))
		{
			System.out.println(args[0] + " is not a valid Intel HEX file");
			System.exit(1);
		}
		byte[] data = IntelHexUtils.extractRawData(hex);
		// extractRawData yields the records' data as hex-digit text, so this prints and sends
		// ASCII digits, not binary bytes.
		System.out.println("Sending " + new String(data));
		
		Serial serial = new Serial();
		// Leaves the port closed, so it must come before connect, which opens it again.
		serial.initBootloader(args[1]);
		if (!serial.connect(args[1])) System.exit(1);
		serial.setSerialParams(57600);
		// False if no reply arrives within 1000 ms.
		if (serial.writeAndWaitForData(data, 1000))
		{
			// Keep collecting until the board goes quiet
			while (serial.waitForData(100));
			System.out.println("Received " + serial.readAsString());
		}
		else
			System.out.println("No reply");
		serial.disconnect();
	}
}
