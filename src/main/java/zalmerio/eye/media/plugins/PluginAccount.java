/*
 * Account for a plugin whose configuration round-trips the plugin identity and a JSON user-data
 * object through XML. setConfiguration reads the plugin id, an optional subpart id and type, then
 * user data from an attribute or a UserData child element, and has PluginManager decrypt it; an
 * "enabled" entry in that JSON overrides the inherited flag. getConfiguration writes these back,
 * encrypting a copy so the in-memory data stays plain, and stores it as element or attribute
 * according to a property. setEnabled keeps the flag and the JSON entry in step, and metadata
 * looked up lazily from PluginManager drives getSummary and getTypeForDisplay.
 */
package zalmerio.eye.media.plugins;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * Plugin account
 *
 */
public class PluginAccount extends Account {
	
	private static final Logger log = Logger.getLogger(PluginKey.class);
	public static final String PLUGIN_ACCOUNT_TYPE 		= "listenerPlugin";
	public static final String ATT_PLUGIN_ID 			= "pluginId";
	public static final String ATT_SUB_PART_ID 			= "subpartId";
	public static final String ATT_SUB_PART_TYPE 		= "subpartType";
	
	public static final String ATT_USER_DATA 			= "userData";
	public static final String ELEM_USER_DATA 			= "UserData";
	
	public static final String ENABLED_JSON_KEY 		= "enabled";
	public static final String ENABLED_VALUE 			= "enabled";
	public static final String DISABLED_VALUE 			= "disabled";
	
	public static final String EXTRA_PARAMS_FILE_TYPE 	= ".json";
	
	/**
	 * Read once at class load as a comma-separated list of user-data field names.
	 */
	private static String FIELDS_TO_ENCRYPT_STR = Configuration.getInstance().getPropertiesManager()
			.getProperty("plugin.accounts.fieldsToEncrypt", "password,kafkaPass");
	
	/**
	 * When true, user data is written as CDATA in a UserData child element; when false, it is
	 * written as the userData attribute.
	 */
	private static boolean WRITE_JSON_TO_ELEMENT_DATA = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("plugin.accounts.writeJsonToData", true);
	
	/**
	 * Has effect only when user data goes to element data; the attribute form is always compact.
	 */
	private static boolean WRITE_PRETTY_JSON_DATA = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("plugin.accounts.writePrettyJson", false);
	
	/**
	 * The split does not trim, so a property value of "password, kafkaPass" gives " kafkaPass"
	 * with a leading space.
	 */
	private static final String[] ENCRYPTED_FIELDS_ARR = FIELDS_TO_ENCRYPT_STR.split(",");
	
	private PluginKey pluginKey;
	private PluginSubtypes pluginType;
	private int version;
	private JSONObject userData;
	private PluginSubpartMetadata metadata;

	
	public PluginAccount() {
		super();	
	}
	
	public PluginAccount(PluginKey pluginKey, int version) {
		super();
		this.pluginKey = pluginKey;
		this.version = version;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		// The base configuration is loaded first so the enabled value from the JSON below can
		// override it.
		super.setConfiguration(elem);
		
		String pluginId = XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null);
		// Without a plugin id nothing plugin-specific is read, and userData keeps its previous
		// value.
		if (pluginId!=null) {
			
			// With no subpart id, the key is built from the plugin id alone and pluginType is left
			// unchanged.
			if (XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null)==null) {
				setPluginKey(new PluginKey(XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null)));
				
			} else {
				String pluginId2 = XMLUtil.getAttribute(elem, ATT_PLUGIN_ID, null);
				String subPartId = XMLUtil.getAttribute(elem, ATT_SUB_PART_ID, null);
				String subpartType = XMLUtil.getAttribute(elem, ATT_SUB_PART_TYPE, null);
				// An unknown type name makes Enum.valueOf throw IllegalArgumentException, which
				// ends this method.
				setPluginType(convertFromString(subpartType));
				setPluginKey(new PluginKey(pluginId2, subPartId));
			}

			// The attribute is checked first, and the CDATA element only when the attribute is
			// absent, matching the two forms getConfiguration writes.
			String userDataAtt = XMLUtil.getAttribute(elem, ATT_USER_DATA, null);
			if (userDataAtt==null) {
				Element e = XMLUtil.getFirstElementByTagName(elem, ELEM_USER_DATA);
				if (e!=null) {
					userDataAtt = XMLUtil.getElementData(e);	
				}		
			}
			
			userData = PluginManager.getInstance().loadUserDataAndDecrypt(userDataAtt, pluginKey);
			// Only a String value counts: "enabled" gives true, and any other string, such as
			// "disabled", gives false. A missing or non-string entry leaves the flag from the base
			// configuration.
			if(userData != null && userData.get(ENABLED_JSON_KEY) instanceof String) {				
				String enabledStr = (String)userData.get(ENABLED_JSON_KEY);
				this.enabled = ENABLED_VALUE.equals(enabledStr);
			}
		}		
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (pluginKey!=null) {
						
			// Records the concrete subclass name alongside the plugin attributes.
			elem.setAttribute("classKey", this.getClass().getName());
			
			elem.setAttribute(ATT_PLUGIN_ID, pluginKey.getPluginId());
			elem.setAttribute(ATT_SUB_PART_ID, pluginKey.getSubpartId());
			elem.setAttribute(ATT_SUB_PART_TYPE, pluginType!=null ? pluginType.toString() : null);		
						
			// Encryption runs on this shallow copy, so this.userData keeps its unencrypted values
			// after saving.
			JSONObject userDataCopyForSaving = new JSONObject();
			if (this.userData != null) userDataCopyForSaving.putAll(this.userData);
			
			PluginManager.getInstance().encryptFields(pluginKey, userDataCopyForSaving);
			
			if(WRITE_JSON_TO_ELEMENT_DATA){
				String str = WRITE_PRETTY_JSON_DATA ? JSONUtil.stringify(userDataCopyForSaving, true) : userDataCopyForSaving.toJSONString();
				Element cDataElementValue = XMLUtil.createCDataElementValue(doc, ELEM_USER_DATA, str);						
				elem.appendChild(cDataElementValue);			
			} else {
				elem.setAttribute(ATT_USER_DATA, userDataCopyForSaving.toJSONString());
			}
						
		}		
			
		return elem;
	}
	

	@JsonIgnore
	public Object getUserDataByKey(String key){
		// Needs userData to be set; with null userData this throws NullPointerException, as
		// getUserDataAsString and getSummary do.
		return userData.get(key);
	}
	
	@JsonIgnore
	public String getUserDataAsString(){
		return userData.toJSONString();
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
		// Mirrors the flag into the JSON so the next save writes the value that setConfiguration
		// will read back.
		if(userData != null){
			userData.put(ENABLED_JSON_KEY, enabled ? ENABLED_VALUE : DISABLED_VALUE);
		}
	}

	private PluginSubtypes convertFromString(String subpartType) {		
		// A null or empty name gives a null type, and getMetadata then skips the lookup.
		if (StringUtil.isEmpty(subpartType)) {
			return null;
		}		
		return PluginSubtypes.valueOf(subpartType);
	}

	public JSONObject getUserData(){
		return userData;
	}
	
	public void setUserData(JSONObject userData){
		this.userData = userData;
	}
	
	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	protected int getCurrentVersion() {
		return 0;
	}

	@Override
	public String getType() {
		// Returns the subpart id when a key is set, otherwise the fixed listener plugin type.
		return pluginKey==null ? PLUGIN_ACCOUNT_TYPE : pluginKey.getSubpartId();
	}
	
	@Override
	public String getTypeForDisplay() {
		// Finds the metadata whose id equals getType among plugins of this account's type, falling
		// back to a fixed message.
		for (PluginSubpartMetadata pluginMetadata : PluginManager.getInstance().getAvailablePluginsByType(pluginType)) {
			if (pluginMetadata.getId().equals(getType())) {
				return pluginMetadata.getDisplayName();
			}
		}
		
		return "Plugin type for display not found";
	}

	public PluginSubtypes getPluginType() {
		return pluginType;
	}

	public void setPluginType(PluginSubtypes pluginType) {
		this.pluginType = pluginType;
	}

	public PluginSubpartMetadata getMetadata() {
		// Cached after the first non-null lookup; a null result is looked up again on the next
		// call, and setMetadata can preset the value.
		if (metadata==null && pluginType!=null) {
			metadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey, pluginType);
		}
		return metadata;
	}

	public void setMetadata(PluginSubpartMetadata metadata) {
		this.metadata = metadata;
	}
	
	@JsonIgnore
	public String getSummary(){ 		
		
		PluginSubpartMetadata metadata = getMetadata();
		StringBuilder sb = new StringBuilder();
		
		if (metadata!=null) {
		
			Map<String,String> fieldsMap = metadata.getSummeryFields();
			
			if (fieldsMap!=null) {
				// For each summary field whose key has a non-null user-data value, appends "
				// label: value". For example, the mapping host to Host with host=h1 in the user
				// data yields " Host: h1". With no metadata the result is empty.
				Iterator it = fieldsMap.entrySet().iterator();
				
				while (it.hasNext()) {
					Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
					if (this.userData.get(entry.getKey())!=null) {
						sb.append(" "  + entry.getValue() + ": " + this.userData.get(entry.getKey()));
					}
				}
			}
			
		}

		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
		result = prime * result + ((pluginType == null) ? 0 : pluginType.hashCode());
		result = prime * result + ((userData == null) ? 0 : userData.hashCode());
		result = prime * result + version;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PluginAccount other = (PluginAccount) obj;
		if (pluginKey == null) {
			if (other.pluginKey != null)
				return false;
		} else if (!pluginKey.equals(other.pluginKey))
			return false;
		if (pluginType != other.pluginType)
			return false;
		if (userData == null) {
			if (other.userData != null)
				return false;
		} else if (!userData.equals(other.userData))
			return false;
		if (version != other.version)
			return false;
		return true;
	}


	
	
	
}
