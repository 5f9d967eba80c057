/*
 * Static helpers on files and folders.
 */
package zalmerio.eye.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileUtil
{
	private static final Logger log = Logger.getLogger(FileUtil.class);

	/**
	 * Writes the object by Java serialization (gzipped when compress); with useTempFile, to
	 * "<path>.tmp" first, then moved over the file, so a broken write leaves the old file.
	 */
	public static void writeToSerializedFile(String path, Object obj, boolean useTempFile, boolean compress) throws IOException
	{
		File file = new File(path);
		File target = useTempFile ? new File(path + ".tmp") : file;
		try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(target));
				OutputStream out = compress ? new GZIPOutputStream(fos) : fos;
				ObjectOutputStream oos = new ObjectOutputStream(out))
		{
			oos.writeObject(obj);
		}
		if (useTempFile)
		{
			Files.move(target.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The object of a file written by writeToSerializedFile, or null when there is no file. */
	public static Object readFromSerializedFile(String path, boolean compressed) throws IOException, ClassNotFoundException
	{
		File file = new File(path);
		if (!file.isFile())
		{
			return null;
		}
		try (InputStream fis = new BufferedInputStream(new FileInputStream(file));
				InputStream in = compressed ? new GZIPInputStream(fis) : fis;
				ObjectInputStream ois = new ObjectInputStream(in))
		{
			return ois.readObject();
		}
	}

	/**
	 * Deletes the files below the folder last modified before the timestamp, in its sub-folders
	 * too unless topLevelOnly; with deleteEmptyDirectories, sub-folders left empty as well.
	 */
	public static void deleteChildrenByTimestamp(File dir, long timestamp, boolean deleteEmptyDirectories, boolean topLevelOnly)
	{
		File[] children = dir.listFiles();
		if (children == null)
		{
			return;
		}
		for (File child : children)
		{
			if (child.isDirectory())
			{
				if (!topLevelOnly)
				{
					deleteChildrenByTimestamp(child, timestamp, deleteEmptyDirectories, false);
					String[] left = child.list();
					if (deleteEmptyDirectories && left != null && left.length == 0 && !child.delete())
					{
						log.warn("Failed to delete folder " + child);
					}
				}
			}
			else if (child.lastModified() < timestamp && !child.delete())
			{
				log.warn("Failed to delete file " + child);
			}
		}
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void deleteFile(File file) throws IOException
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteFile(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}

	/** The absolute, normalized path with '/' separators and an upper-case drive letter. */
	public static String normalizePathWithDrive(Path path)
	{
		String text = path.toAbsolutePath().normalize().toString().replace('\\', '/');
		if (text.length() > 1 && text.charAt(1) == ':')
		{
			text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
		}
		return text;
	}

	/**
	 * The paths of the file system roots of this machine ("/", or the drives "C:\\" ...).
	 */
	public static List<String> getRootDirs()
	{
		List<String> result = new ArrayList<String>();
		for (File root : File.listRoots())
		{
			result.add(root.getPath());
		}
		return result;
	}
}
