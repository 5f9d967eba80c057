/*
 * Static helpers of the program: placeholders, properties, JSON, sizes and ports.
 */
package zalmerio.eye.util;

import java.util.Arrays;
import java.util.HashSet;
import org.apache.log4j.Logger;

public class ZalmerioUtil
{
	private static final Logger log = Logger.getLogger(ZalmerioUtil.class);

	/**
	 * Size text such as "10MB", "1.5 GB", "512k" or "2048" (bytes) in bytes, counted in powers of
	 * 1024. Text that can't be read gives -1.
	 */
	public static long getFormattedVolumeSize(String volume)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([kmgtp]?)b?\\s*",
				java.util.regex.Pattern.CASE_INSENSITIVE).matcher(volume == null ? "" : volume);
		if (!m.matches())
		{
			log.warn("Unreadable volume size: " + volume);
			return -1;
		}
		int power = m.group(2).isEmpty() ? 0 : "KMGTP".indexOf(m.group(2).toUpperCase()) + 1;
		return (long) (Double.parseDouble(m.group(1)) * Math.pow(1024, power));
	}

	/**
	 * Replaces each ${name} in the text: ${zalmerio.root.path} by the program's root folder (ending
	 * in '/'), any other name by the system property, else the environment variable, of that name.
	 * Unknown names stay as written.
	 */
	public static String replaceWithSystemPlaceholders(String text)
	{
		if (text == null || !text.contains("${"))
		{
			return text;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find())
		{
			String name = m.group(1);
			String value = zalmerio.config.Configuration.ROOT_PATH_PROPERTY.equals(name) ? zalmerio.config.Configuration.ZALMERIO_ROOT_PATH
					: System.getProperty(name, System.getenv(name));
			m.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}

	public static <T> HashSet<T> newHashSet(T[] items)
	{
		return new HashSet<T>(Arrays.asList(items));
	}

	/**
	 * The text with every character that is not a letter, digit, '.', '-' or '_' replaced by '_',
	 * so it can serve as a file name.
	 */
	public static String replaceSpecialCharecters(String text)
	{
		return text == null ? null : text.replaceAll("[^\\p{L}\\p{N}._-]", "_");
	}
}
