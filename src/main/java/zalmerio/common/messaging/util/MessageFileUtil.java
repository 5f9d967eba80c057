/*
 * Attached files of a message on the wire, after the message object: the number of files (0 for
 * none), then for each its name, its length and its bytes. Files read back are written to a
 * temporary folder and attached to the message.
 */
package zalmerio.common.messaging.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;

public class MessageFileUtil
{
	private static final Logger log = Logger.getLogger(MessageFileUtil.class);

	public static void writeFiles(ObjectOutputStream os, ZalmeRioMessage message) throws IOException
	{
		File[] files = message == null ? null : message.getAttachedFiles();
		if (files == null)
		{
			os.writeInt(0);
			return;
		}
		os.writeInt(files.length);
		for (File file : files)
		{
			os.writeUTF(file.getName());
			os.writeLong(file.length());
			Files.copy(file.toPath(), os);
		}
	}

	public static void readFiles(ObjectInputStream is, ZalmeRioMessage message) throws IOException
	{
		int count = is.readInt();
		if (count <= 0)
			return;
		File dir = Files.createTempDirectory("zalmerioMessage").toFile();
		File[] files = new File[count];
		byte[] buffer = new byte[8192];
		for (int i = 0; i < count; i++)
		{
			files[i] = new File(dir, new File(is.readUTF()).getName());
			long remaining = is.readLong();
			try (OutputStream out = new FileOutputStream(files[i]))
			{
				while (remaining > 0)
				{
					int read = is.read(buffer, 0, (int) Math.min(buffer.length, remaining));
					if (read < 0)
						throw new IOException("Attached file " + files[i].getName() + " is cut short");
					out.write(buffer, 0, read);
					remaining -= read;
				}
			}
		}
		if (message != null)
			message.setAttachedFiles(files);
	}
}
