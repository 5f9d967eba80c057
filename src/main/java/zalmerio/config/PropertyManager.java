/*
 * Typed access to the node's properties: one plain properties file overlaid by the -D system
 * properties of the process. Every getter returns the given default when the key is absent or its
 * value can't be parsed.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyManager
{
	private static final Logger log = Logger.getLogger(PropertyManager.class);

	private final Properties properties = new Properties();

	public PropertyManager(File file)
	{
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
			catch (IOException e)
			{
				log.error("Failed to read properties file " + file, e);
			}
		}
		properties.putAll(System.getProperties());
	}

	public String getProperty(String key, String defaultValue)
	{
		String value = System.getProperty(key, properties.getProperty(key));
		return value == null ? defaultValue : value.trim();
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	/** The comma list of the key (or the default list) as a set of trimmed values. */
	public java.util.Set<String> getPropertyAsStringSet(String key, String defaultValue)
	{
		java.util.Set<String> set = new java.util.LinkedHashSet<String>();
		for (String value : getProperty(key, defaultValue).split(","))
		{
			if (!value.trim().isEmpty())
				set.add(value.trim());
		}
		return set;
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue)
	{
		String value = getProperty(key, null);
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
		{
			return Boolean.parseBoolean(value);
		}
		return defaultValue;
	}

	public int getPropertyAsInt(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getProperty(key, null));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getPropertyAsLong(String key, long defaultValue)
	{
		try
		{
			return Long.parseLong(getProperty(key, null));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public double getPropertyAsDouble(String key, double defaultValue)
	{
		String value = getProperty(key, null);
		try
		{
			return value == null ? defaultValue : Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
