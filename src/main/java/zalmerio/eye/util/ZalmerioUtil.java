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

	/**
	 * Replaces each ${NAME} in the text by the environment variable of that name; unknown names
	 * stay as written.
	 */
	public static String replaceWithEnvVariables(String text)
	{
		if (text == null || !text.contains("${"))
		{
			return text;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find())
		{
			String value = System.getenv(m.group(1));
			m.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * The JSON object of the text; text that is not a JSON object throws, naming what it was read
	 * for.
	 */
	public static org.json.simple.JSONObject parseJson(String text, String purpose)
	{
		try
		{
			return (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(text);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid JSON object for " + purpose + ": " + e, e);
		}
	}

	/** The JSON object of the text, or null when the text is not one. */
	public static org.json.simple.JSONObject parseJson(String text)
	{
		try
		{
			return new org.json.simple.parser.JSONParser().parse(text) instanceof org.json.simple.JSONObject json ? json : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Merges the source into the target: a key whose values are objects on both sides is merged
	 * the same way, any other value of the source replaces the target's.
	 */
	@SuppressWarnings("unchecked")
	public static org.json.simple.JSONObject mergeJson(org.json.simple.JSONObject target, org.json.simple.JSONObject source)
	{
		for (Object key : source.keySet())
		{
			Object value = source.get(key);
			if (value instanceof org.json.simple.JSONObject sourceChild && target.get(key) instanceof org.json.simple.JSONObject targetChild)
				mergeJson(targetChild, sourceChild);
			else
				target.put(key, value);
		}
		return target;
	}

	public static <T> HashSet<T> newHashSet(T[] items)
	{
		return new HashSet<T>(Arrays.asList(items));
	}

	/**
	 * The text with every character that is not a letter, digit, '.', '-' or '_' replaced by '_',
	 * so it can serve as a file name.
	 */
	/**
	 * Whether the store's data of a log has reached the commit lastId; when not, it is logged, and
	 * with forceReload the log's kept data info is dropped so that it is read again from the store.
	 */
	public static boolean verifyDataLastModified(String lbmId, long lastId, boolean forceReload)
	{
		zalmerio.eye.LogInfo logInfo = zalmerio.eye.LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo.getStoreLastCommitId() >= lastId)
		{
			return true;
		}
		log.warn("Store data of log " + lbmId + " is at commit " + logInfo.getStoreLastCommitId() + ", before commit " + lastId);
		if (forceReload && logInfo.getLogDataInfo() != null)
		{
			logInfo.getLogDataInfo().setLastDataCommit(null);
		}
		return false;
	}

	/** The text as an id: each character that is no letter, digit or underscore becomes "_". */
	public static String replaceSpecialCharectersFromId(String text)
	{
		return text == null ? null : text.replaceAll("\\W", "_");
	}

	public static String replaceSpecialCharecters(String text)
	{
		return text == null ? null : text.replaceAll("[^\\p{L}\\p{N}._-]", "_");
	}

	/**
	 * The properties as one string "key=value;key=value", read back by getPropertiesFromString
	 * with ";" as the separator; a ';' in a key or value is doubled.
	 */
	public static String getStringFromProperties(java.util.Properties properties)
	{
		StringBuilder text = new StringBuilder();
		if (properties != null)
		{
			for (String key : properties.stringPropertyNames())
			{
				if (text.length() > 0)
					text.append(';');
				text.append(key.replace(";", ";;")).append('=').append(properties.getProperty(key).replace(";", ";;"));
			}
		}
		return text.toString();
	}

	/**
	 * Properties from "key=value;key=value", as getStringFromProperties writes them.
	 */
	public static java.util.Properties getPropertiesFromString(String text)
	{
		return getPropertiesFromString(text, ";", true);
	}

	/**
	 * Properties from "key=value" pairs joined by the separator; a doubled separator stands for one
	 * within a key or value, and a pair without '=' gives an empty value. With trim, keys and values
	 * are trimmed.
	 */
	public static java.util.Properties getPropertiesFromString(String text, String separator, boolean trim)
	{
		java.util.Properties properties = new java.util.Properties();
		if (text == null)
			return properties;
		for (String pair : splitAtSingleSeparator(text, separator))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			properties.setProperty(trim ? key.trim() : key, trim ? value.trim() : value);
		}
		return properties;
	}

	/** The text split at each single separator; a doubled separator stays in its part as one. */
	private static java.util.List<String> splitAtSingleSeparator(String text, String separator)
	{
		java.util.List<String> parts = new java.util.ArrayList<String>();
		StringBuilder part = new StringBuilder();
		int i = 0;
		while (i < text.length())
		{
			if (!separator.isEmpty() && text.startsWith(separator + separator, i))
			{
				part.append(separator);
				i += 2 * separator.length();
			}
			else if (!separator.isEmpty() && text.startsWith(separator, i))
			{
				parts.add(part.toString());
				part.setLength(0);
				i += separator.length();
			}
			else
				part.append(text.charAt(i++));
		}
		parts.add(part.toString());
		return parts;
	}

	/** Replaces each $name of the map in the text by its value (longer names first). */
	public static String replaceWithSystemPlaceholders(String text, java.util.Map<String, String> placeholders)
	{
		if (text == null || placeholders == null)
		{
			return text;
		}
		java.util.List<String> names = new java.util.ArrayList<String>(placeholders.keySet());
		names.sort((a, b) -> b.length() - a.length());
		for (String name : names)
		{
			text = text.replace("$" + name, placeholders.get(name));
		}
		return text;
	}

	/** The bytes as lower-case hex digits. */
	public static String bytesToHex(byte[] bytes)
	{
		StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte x : bytes)
		{
			b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return b.toString();
	}

	/** The text with each character that is special in a regular expression escaped by '\\'. */
	public static String updateRegExpSpecialChars(String text)
	{
		StringBuilder b = new StringBuilder(text.length() * 2);
		for (char c : text.toCharArray())
		{
			if ("\\.[]{}()<>*+-=!?^$|".indexOf(c) >= 0)
			{
				b.append('\\');
			}
			b.append(c);
		}
		return b.toString();
	}

	/**
	/**
	 * A byte count as text in its largest unit of at least 1, e.g. 512 B, 1.5 KB, 2 MB.
	 */
	public static String formatSize(long size)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return new java.text.DecimalFormat("#.##").format(value) + " " + units[unit];
	}

	/**
	 * Whether a listener of the protocol ("tcp" or "udp") could bind the port on all addresses of
	 * this machine now: the port is bound for a moment and released.
	 */
	public static boolean isPortAvailable(int port, String protocol)
	{
		try
		{
			if ("udp".equalsIgnoreCase(protocol))
			{
				new java.net.DatagramSocket(port).close();
			}
			else
			{
				new java.net.ServerSocket(port).close();
			}
			return true;
		}
		catch (Exception e)
		{
			log.debug("Port " + port + "/" + protocol + " is not available: " + e.getMessage());
			return false;
		}
	}

	/**
	 * A schedule as text for the UI, e.g. "Every 10 minutes" or "Every 1 day" (several schedules
	 * joined by ", "); empty without an interval.
	 */
	public static String convertSchedulerCronToDisplayFormatWithScheduler(zalmerio.eye.scheduler.XpoScheduledOperation schedOp)
	{
		java.util.List<String> texts = new java.util.ArrayList<String>();
		java.util.List ops = schedOp instanceof zalmerio.eye.scheduler.MultiScheduledOperation multi ? multi.getSchedOps() : java.util.List.of(schedOp);
		long[] units = {7L * 24 * 60 * 60 * 1000, 24L * 60 * 60 * 1000, 60L * 60 * 1000, 60L * 1000, 1000};
		String[] names = {"week", "day", "hour", "minute", "second"};
		for (Object op : ops)
		{
			long interval = ((zalmerio.eye.scheduler.XpoScheduledOperation) op).getInterval();
			for (int i = 0; i < units.length && interval > 0; i++)
			{
				if (interval % units[i] == 0 || i == units.length - 1)
				{
					long count = Math.max(1, interval / units[i]);
					texts.add("Every " + count + " " + names[i] + (count > 1 ? "s" : ""));
					break;
				}
			}
		}
		return String.join(", ", texts);
	}
}
