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

	/**
	 * A copy of the template where each text holding a key of the key/value pairs has it replaced:
	 * a text that is just the key becomes the value itself (a number stays a number).
	 */
	public static com.fasterxml.jackson.databind.node.ObjectNode replaceValues(com.fasterxml.jackson.databind.node.ObjectNode template, Object... keyValuePairs)
	{
		com.fasterxml.jackson.databind.node.ObjectNode copy = template.deepCopy();
		replaceIn(copy, keyValuePairs);
		return copy;
	}

	private static void replaceIn(JsonNode node, Object[] keyValuePairs)
	{
		if (node.isObject())
		{
			java.util.List<String> names = new java.util.ArrayList<>();
			node.fieldNames().forEachRemaining(names::add);
			for (String name : names)
				((com.fasterxml.jackson.databind.node.ObjectNode) node).set(name, replaceValue(node.get(name), keyValuePairs));
		}
		else if (node.isArray())
		{
			for (int i = 0; i < node.size(); i++)
				((com.fasterxml.jackson.databind.node.ArrayNode) node).set(i, replaceValue(node.get(i), keyValuePairs));
		}
	}

	private static JsonNode replaceValue(JsonNode value, Object[] keyValuePairs)
	{
		if (!value.isTextual())
		{
			replaceIn(value, keyValuePairs);
			return value;
		}
		String text = value.asText();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
		{
			String key = String.valueOf(keyValuePairs[i]);
			if (text.equals(key))
				return mapper.valueToTree(keyValuePairs[i + 1]);
			text = text.replace(key, String.valueOf(keyValuePairs[i + 1]));
		}
		return com.fasterxml.jackson.databind.node.TextNode.valueOf(text);
	}
}
