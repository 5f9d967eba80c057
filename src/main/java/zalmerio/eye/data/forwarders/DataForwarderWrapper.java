/*
 * One output of a data forwarder: its type (syslog, http), whether it is enabled, its JSON
 * configuration and its data filters. Kept in XML as
 * <Output type=".." enabled="true"><Configuration>{json}</Configuration>
 * <DataFilter type="queryDataFilter">{json}</DataFilter></Output>.
 */
package zalmerio.eye.data.forwarders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Several forwarders can share this wrapper class: ExtendedDataForwarder builds one per Output
 * element, and the forwarding job hands a policy's wrappers to the request as its protocols.
 */
public class DataForwarderWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String type;
	protected boolean enabled = true;
	/**
	 * Starts as an empty object, so an Output without a Configuration element keeps an empty
	 * configuration rather than null.
	 */
	protected JSONObject configuration = new JSONObject();
	protected List<DataFilterInfoWrapper> dataFilters = new ArrayList<DataFilterInfoWrapper>();

	public String getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public JSONObject getConfiguration() {
		return configuration;
	}

	/**
	 * Returns the first filter whose type equals the given one, in the order the DataFilter
	 * elements appeared; null when none matches.
	 */
	public DataFilterInfoWrapper getDataFilterInfoWrapperByType(String type) {
		for (DataFilterInfoWrapper dataFilter : dataFilters) {
			if (dataFilter.getType().equals(type)) {
				return dataFilter;
			}
		}
		return null;
	}

	public void setConfiguration(Element elem) {
		type = elem.getAttribute("type");
		// Only the exact value "false" disables the output; a missing attribute, which
		// getAttribute gives as "", or "FALSE" leaves it enabled.
		enabled = !"false".equals(elem.getAttribute("enabled"));
		NodeList confs = elem.getElementsByTagName("Configuration");
		// getElementsByTagName searches all descendants, and only the first Configuration found is
		// parsed.
		if (confs.getLength() > 0) {
			configuration = ZalmerioUtil.parseJson(confs.item(0).getTextContent(), "output " + type);
		}
		NodeList filters = elem.getElementsByTagName("DataFilter");
		// Filters are appended and never cleared, so each wrapper should be configured once.
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			dataFilters.add(new DataFilterInfoWrapper(filter.getAttribute("type"), ZalmerioUtil.parseJson(filter.getTextContent(), "data filter")));
		}
	}
}
