/*
 * Builds the events-limit selector widget for a search whose layout is a StructureLayout.
 * executeSearchProcess walks from the search context to the layout, the model and the complex
 * query, and returns null as soon as any piece is missing. It also returns null for drill-down
 * requests, so their limit is left alone. Otherwise it picks the selected limit for the query
 * type, and getLimitInput copies the layout's default limit widget and rebuilds its first input's
 * list entries, one per limit item. A null result means no widget is produced.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.builder.SearchModelApplierUtil;
import zalmerio.eye.search.common.eventlimit.EventLimitationMenuItemDefaults;
import zalmerio.eye.search.common.eventlimit.LimitItem;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.layout.pojo.StructureLayout;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchGetEventsLimitBEExecuter extends SearchBEExecuter {

    public SearchGetEventsLimitBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // Stays null on every early exit below; only the final line returns a built widget.
        ObjectNode result = null;

        SearchContext context = getSearchContext();
        if (context == null) return result;

        SearchLayoutContext layoutContext = context.getLayoutContext();
        if (layoutContext == null) return result;

        // Only a StructureLayout exposes the widgets map read later, so other layouts yield no
        // widget.
        if (!(layoutContext.getLayout() instanceof StructureLayout)) return result;
        StructureLayout structureLayout = (StructureLayout) layoutContext.getLayout();


        SearchModel searchModel = handler.getModel();
        if (searchModel == null) return result;
        if (searchModel.getSearchPlusModel() == null) return result;

        //if request coming from drilldown we should not change the limit value
        Set<String> drillDownRequestTypes = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("complexQuery.searchLimitation.drillDownRequestTypes", String.valueOf(2));
        // The request counts as drill-down in two cases: the model's requester type is 2, or the
        // execution context's requester type is listed in the property, whose default set is just
        // "2". The execution context is then reset and no widget is returned.
        if (searchModel.getRequesterType() == 2 ||
                drillDownRequestTypes.contains(String.valueOf(searchModel.getContext().getExecutionContext().getRequesterType()))) {
            searchModel.getContext().getExecutionContext().reset();
            return result;
        }

        ComplexSearchQuery complexSearchQuery = searchModel.getSearchPlusModel().getComplexSearchQuery();
        if (complexSearchQuery == null) return result;

        String queryType = complexSearchQuery.getQueryTypeForLimitation();
        List<LimitItem> limits = new ArrayList<>();
        // limits is handed in empty; getLimitInput later builds one entry per item it holds, in
        // list order.
        Long eventsLimitDefaultValue = SearchModelApplierUtil.getEventsLimitDefaultValueByType(queryType, limits);

        // May return null; getSelectedLimitValue treats that as the case where no limit was chosen
        // yet.
        SearchUIInputContext<Long> limitContext = SearchModelApplierUtil.getAndUpdateContextWithEventsLimit(context, queryType);
        //If user choose the current query type event limit than we can selected limit
        Long selectedLimitValue = getSelectedLimitValue(limitContext, eventsLimitDefaultValue, queryType);
        // With no selected value there is nothing to mark, so no widget is built.
        if (selectedLimitValue == null) return result;

        Map<String, ObjectNode> widgets = structureLayout.getWidgets();
        ObjectNode defaultEventsLimitInputsWidgetIdObj = widgets.get("DEFAULT_EVENTS_LIMIT_INPUTS_WIDGET_ID");
        if (defaultEventsLimitInputsWidgetIdObj == null) return result;

        return getLimitInput(defaultEventsLimitInputsWidgetIdObj, limits, selectedLimitValue, queryType);
    }


    /**
     * Covers three cases. With no stored context, the type's default is used only if
     * shouldLimitEvents accepts it. If the stored context's query type equals the current one, its
     * stored value is used. Otherwise the result is null; for example, a limit stored for type "A"
     * gives null when the query is of type "B".
     */
    private Long getSelectedLimitValue(SearchUIInputContext<Long> limitContext, Long eventsLimitDefaultValue, String queryType) {
        Long selectedLimitValue = null;
        if (limitContext == null) {
            if (SearchEventLimiter.shouldLimitEvents(eventsLimitDefaultValue)) {
                selectedLimitValue = eventsLimitDefaultValue;
            }
        } else if (limitContext.getQueryType() != null && limitContext.getQueryType().equals(queryType)) {
            selectedLimitValue = limitContext.getValue();
        } else {
            selectedLimitValue = null;
        }
        return selectedLimitValue;
    }

    private ObjectNode getLimitInput(ObjectNode defaultEventsLimitInputsWidgetIdObj, List<LimitItem> limits, Long selectedLimitValue, String queryType) {
        // The deep copy keeps the layout's shared widget template intact while removeAll and add
        // below change the entries.
        ObjectNode result = defaultEventsLimitInputsWidgetIdObj.deepCopy();

        JsonNode inputsNode = result.get("inputs");
        // If inputs is missing or not an array, the copy is returned as it is.
        if (!(inputsNode instanceof ArrayNode)) return result;
        ArrayNode inputsArray = (ArrayNode) inputsNode;
        if (inputsArray.isEmpty()) return result;

        // Only the first input is treated as the limit input; any other inputs in the widget are
        // left untouched.
        JsonNode limitInput = inputsArray.get(0);
        JsonNode listEntriesNode = limitInput.get("listEntries");
        if (!(listEntriesNode instanceof ArrayNode)) return result;
        ArrayNode listEntries = (ArrayNode) listEntriesNode;

        // The largest item value is written into every entry as its max value; items 1000, 10000
        // and 100000 give 100000 for all three.
        Optional<Long> max = limits.stream().map(LimitItem::value).max(Long::compare);
        // When there are no limit items, the copy keeps its original entries, because the clearing
        // below has not happened yet.
        if (max.isEmpty()) return result;

        long maxLimitSize = max.get();
        EventLimitationMenuItemDefaults eventLimitationMenuItemDefaults = SearchModelApplierUtil.getLimitListDefaultTemplates();
        // The template entries are dropped and rebuilt from limits, so the entry order follows the
        // limits list.
        listEntries.removeAll();

        String valueAsStr = String.valueOf(selectedLimitValue);
        boolean showDebugInfo = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.showDebugInfo", false);

        for (LimitItem limitItem : limits) {
            // Each item gets the with-limit or no-limit template according to shouldLimitEvents,
            // with its placeholders filled by the item value, the max, the item name and, only
            // when the debug property is on, the query type.
            ObjectNode listEntry = JSONUtil.replaceValues(SearchEventLimiter.shouldLimitEvents(limitItem.value()) ? eventLimitationMenuItemDefaults.withLimit() : eventLimitationMenuItemDefaults.noLimit(),
                    "XPLG_LIMIT_INPUT_VALUE", limitItem.value(),
                    "XPLG_LIMIT_INPUT_MAX_VALUE", maxLimitSize,
                    "XPLG_LIMIT_INPUT_DISPLAY_VALUE", limitItem.name(),
                    "XPLG_LIMIT_INPUT_DEBUG_INFO", showDebugInfo ? "(queryType = " + queryType + ")" : ""
            );
            // The match is done on text, so a selected value of 10000 marks the entry whose
            // "value" text is "10000".
            listEntry.put("selected", valueAsStr.equals(listEntry.get("value").asText()));
            listEntries.add(listEntry);
        }
        return result;
    }
}
