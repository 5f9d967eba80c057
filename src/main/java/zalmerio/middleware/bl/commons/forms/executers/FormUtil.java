/*
 * Moves the values of a submitted form into the object the form edits: each value whose key is a
 * field of the form (a field marked always-use-default, or not sent, keeps the form's value) is
 * written to the object's property of that name. Plugin accounts get the values as their plugin
 * user data.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class FormUtil
{
	/** Writes into an existing object of a known class, so type ids of the class are not used. */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setAnnotationIntrospector(new JacksonAnnotationIntrospector()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public TypeResolverBuilder<?> findTypeResolver(MapperConfig<?> config, AnnotatedClass ac, JavaType baseType)
				{
					return null;
				}
			});

	public static void updateFormValues(Form form, Map<String, Object> values, Object target) throws Exception
	{
		Map<String, Object> accepted = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, FormField> entry : form.getAllFormFields().entrySet())
		{
			FormField field = entry.getValue();
			if (!field.isAlwaysUseDefault() && values != null && values.containsKey(entry.getKey()))
				accepted.put(entry.getKey(), values.get(entry.getKey()));
			else if (field.getValue() != null)
				accepted.put(entry.getKey(), field.getValue());
		}
		try
		{
			mapper.readerForUpdating(target).readValue((com.fasterxml.jackson.databind.JsonNode) mapper.valueToTree(accepted));
		}
		catch (Exception e)
		{
			throw new MiddlewareIllegalArgumentException("Wrong form values: " + e.getMessage(), e);
		}
	}

	/**
	 * A plugin account keeps the submitted values, less its own id, name, description and type,
	 * as its user data.
	 */
	@SuppressWarnings("unchecked")
	public static void handlePlugin(Object target, Map<String, Object> values)
	{
		if (target instanceof PluginAccount && values != null)
		{
			JSONObject userData = new JSONObject();
			for (Map.Entry<String, Object> entry : values.entrySet())
			{
				String key = entry.getKey();
				if (!key.equals("id") && !key.equals("name") && !key.equals("description") && !key.equals("type"))
					userData.put(key, entry.getValue());
			}
			((PluginAccount) target).setUserData(userData);
		}
	}
}
