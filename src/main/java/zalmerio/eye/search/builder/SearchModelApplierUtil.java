/*
 * The events limits of searches. The limits a search of a query type offers are the setting
 * complexQuery.searchLimitation.<queryType>.limits, else complexQuery.searchLimitation.limits
 * (a comma list; 0 is no limit), and its default the setting ….<queryType>.defaultLimit, else
 * complexQuery.searchLimitation.defaultLimit. The menu entry templates are in
 * conf/resources/search/eventsLimitTemplates.json.
 */
package zalmerio.eye.search.builder;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.common.eventlimit.EventLimitationMenuItemDefaults;
import zalmerio.eye.search.common.eventlimit.LimitItem;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;

public class SearchModelApplierUtil {

	public static final String PROPERTY_PREFIX = "complexQuery.searchLimitation.";
	public static final String TEMPLATES_PATH = "search/eventsLimitTemplates.json";

	/** Adds the limits of the query type to limits and answers its default limit. */
	public static Long getEventsLimitDefaultValueByType(String queryType, List<LimitItem> limits) {
		for (String value : getProperty(queryType, "limits", "1000,10000,100000,0").split(",")) {
			long limit = Long.parseLong(value.trim());
			limits.add(new LimitItem(limit > 0 ? String.valueOf(limit) : "No limit", limit));
		}
		return Long.valueOf(getProperty(queryType, "defaultLimit", "10000"));
	}

	private static String getProperty(String queryType, String name, String defaultValue) {
		PropertyManager properties = Configuration.getInstance().getPropertiesManager();
		return properties.getProperty(PROPERTY_PREFIX + queryType + "." + name, properties.getProperty(PROPERTY_PREFIX + name, defaultValue));
	}

	/** The events limit the user chose for the search, or null when none was chosen. */
	public static SearchUIInputContext<Long> getAndUpdateContextWithEventsLimit(SearchContext context, String queryType) {
		return context.getEventsLimitContext();
	}

	public static EventLimitationMenuItemDefaults getLimitListDefaultTemplates() {
		ObjectNode templates;
		try {
			templates = ModelConfigurationManager.getInstance().loadResource(TEMPLATES_PATH, ObjectNode.class);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to read the events limit templates " + TEMPLATES_PATH, e);
		}
		return new EventLimitationMenuItemDefaults((ObjectNode) templates.get("withLimit"), (ObjectNode) templates.get("noLimit"));
	}
}
