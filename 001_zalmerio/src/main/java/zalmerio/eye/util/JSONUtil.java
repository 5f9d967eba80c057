/*
 * Static helpers that turn objects into JSON text and back with Jackson.
 */
package zalmerio.eye.util;

import java.io.File;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.apache.log4j.Logger;

public class JSONUtil
{
	private static final Logger log = Logger.getLogger(JSONUtil.class);

	/** Reads JSON into objects, ignoring properties the class doesn't have. */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	/** The object as JSON text, or null when it can't be written (logged). */
	public static String stringify(Object obj)
	{
		return stringify(obj, false);
	}

	public static String stringify(Object obj, boolean pretty)
	{
		try
		{
			return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj) : mapper.writeValueAsString(obj);
		}
		catch (Exception e)
		{
			log.error("Failed to write JSON of " + obj, e);
			return null;
		}
	}

	/** The JSON text read into the class, or null when it can't be read (logged). */
	public static <T> T parseJSONFromString(Class<T> clazz, String json)
	{
		try
		{
			return mapper.readValue(json, clazz);
		}
		catch (Exception e)
		{
			log.error("Failed to read JSON into " + clazz.getName(), e);
			return null;
		}
	}

	/** The JSON text as json-simple objects (JSONObject, JSONArray, String, Number…); invalid text throws. */
	public static Object objectify(String json)
	{
		try
		{
			return new org.json.simple.parser.JSONParser().parse(json);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid JSON: " + e, e);
		}
	}

	/** The JSON text as a Jackson tree; invalid text throws. */
	public static JsonNode objectifyToJsonNode(String json)
	{
		try
		{
			return mapper.readTree(json);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	/** The JSON file read into the type, or null when it can't be read (logged). */
	public static <T> T readFromFile(TypeReference<T> type, String path)
	{
		try
		{
			return mapper.readValue(new File(path), type);
		}
		catch (Exception e)
		{
			log.error("Failed to read JSON file " + path, e);
			return null;
		}
	}
}
