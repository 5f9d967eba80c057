/*
 * Identifies a plugin, or one subpart of it, by a plugin id and a subpart id, and converts keys to
 * and from JSON through Jackson. Equality and hashing use both ids and handle nulls, so keys can
 * serve as map keys. The one-argument constructor sets the subpart to an empty string, which is
 * not equal to a key whose subpart is null.
 */
package zalmerio.eye.plugin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class PluginKey implements Serializable {

    private static final long serialVersionUID = 2345195884596275360L;
    private static final Logger log = Logger.getLogger(PluginKey.class);
    @JsonIgnore
    private static final String PLUGIN_ID_HEADER = "Plugin ID ";
    @JsonIgnore
    private static final String SUBPART_ID_HEADER = "Subpart ID ";

    private String pluginId;
    private String subpartId;

    public PluginKey() {
    }

    public PluginKey(String pluginId, String subpartId) {
        super();
        this.pluginId = pluginId;
        this.subpartId = subpartId;
    }

    public PluginKey(String pluginId) {
        super();
        this.pluginId = pluginId;
        this.subpartId = "";
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getSubpartId() {
        return subpartId;
    }

    public void setSubpartId(String subpartId) {
        this.subpartId = subpartId;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pluginId == null) ? 0 : pluginId.hashCode());
        result = prime * result + ((subpartId == null) ? 0 : subpartId.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PluginKey other = (PluginKey) obj;
        if (pluginId == null) {
            if (other.pluginId != null)
                return false;
        } else if (!pluginId.equals(other.pluginId))
            return false;
        if (subpartId == null) {
            if (other.subpartId != null)
                return false;
        } else if (!subpartId.equals(other.subpartId))
            return false;
        return true;
    }

    /**
     * Returns true only if the whole string parses as a PluginKey; any exception during parsing
     * yields false.
     */
    public static boolean isStringPluginKey(String keyStr) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.readValue(keyStr, PluginKey.class);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static PluginKey createKeyFromJsonString(String keyStr) {

        // Null, and strings that do not start with a brace after trimming, are treated as non-JSON
        // and return null without parsing.
        if (keyStr == null || !keyStr.trim().startsWith("{")) {
            //not a plugin, return null.
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        PluginKey result = null;
        try {
            result = mapper.readValue(keyStr, PluginKey.class);
        } catch (IOException e) {
            log.debug("Could not create plugin key. key format is not valid (" + keyStr + ")", e);
        }
        return result;
    }

    /**
     * For example, plugin "p" with subpart "s" prints as "[Plugin ID p,Subpart ID s]".
     */
    public String toString() {
        return "[" + PLUGIN_ID_HEADER + pluginId + "," + SUBPART_ID_HEADER + subpartId + "]";
    }

    public String toJsonString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The output holds pluginId and subpartId through their getters; on failure the error
            // is logged and an empty string is returned.
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            log.error("could not get convert to json string (" + pluginId + ", " + subpartId + ")", e);
        }
        return "";
    }

}
