/*
 * A data forwarder defined on its own (not in a log's collection policy): which logs it forwards,
 * which of their data (its time frame), through which outputs, and whether it is enabled. Ad hoc
 * forwarders run once on demand. Kept in XML as
 * <ExtendedDataForwarder id=".." name=".." state="ENABLED" timeFrameType="NEW_DATA" adHoc="false">
 * <Log id=".."/>... <TimeFrame start="ms" end="ms"/> <Output ...>...</ExtendedDataForwarder>.
 */
package zalmerio.eye.data.forwarders.extended;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.filters.pojo.TimeFrameFilter;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;

public class ExtendedDataForwarder {
	protected String id;
	protected String name;
	/**
	 * Stays ENABLED when the element has no state attribute; an unknown name makes valueOf throw,
	 * which aborts the whole load in ExtendedDataForwarderManager.checkForChanged.
	 */
	protected ExtendedForwarderState state = ExtendedForwarderState.ENABLED;
	/**
	 * NEW_DATA unless the element names another TimeFrameType; it is parsed the same way as the
	 * state, so an unknown name throws too.
	 */
	protected TimeFrameType timeFrameType = TimeFrameType.NEW_DATA;
	protected boolean adHoc;
	/**
	 * Null unless a TimeFrame element is present; a null side of the frame means open on that
	 * side.
	 */
	protected TimeFrameFilter timeFrameFilter;
	protected List<String> logIds = new ArrayList<String>();
	protected List<ExtendedDataForwarderOutput> outputs = new ArrayList<ExtendedDataForwarderOutput>();

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ExtendedForwarderState getState() {
		return state;
	}

	public TimeFrameType getTimeFrameType() {
		return timeFrameType;
	}

	public boolean isAdHoc() {
		return adHoc;
	}

	public TimeFrameFilter getTimeFrameFilter() {
		return timeFrameFilter;
	}

	public List<String> getLogIds() {
		return logIds;
	}

	public List<ExtendedDataForwarderOutput> getOutputs() {
		return outputs;
	}

	/**
	 * The id comes from the attribute as is, so a missing id is "" and becomes the manager's map
	 * key. Lists are only added to, so call this once per object.
	 */
	public void setConfiguration(Element elem) {
		id = elem.getAttribute("id");
		name = elem.getAttribute("name");
		if (elem.hasAttribute("state")) {
			state = ExtendedForwarderState.valueOf(elem.getAttribute("state"));
		}
		if (elem.hasAttribute("timeFrameType")) {
			timeFrameType = TimeFrameType.valueOf(elem.getAttribute("timeFrameType"));
		}
		// parseBoolean is true only for "true" in any case; a missing attribute reads as "" and
		// gives false.
		adHoc = Boolean.parseBoolean(elem.getAttribute("adHoc"));
		// getElementsByTagName searches all descendants, so Log elements are found at any depth,
		// in document order.
		NodeList logs = elem.getElementsByTagName("Log");
		for (int i = 0; i < logs.getLength(); i++) {
			logIds.add(((Element) logs.item(i)).getAttribute("id"));
		}
		NodeList frames = elem.getElementsByTagName("TimeFrame");
		// Only the first TimeFrame is used; any further ones are ignored.
		if (frames.getLength() > 0) {
			Element frame = (Element) frames.item(0);
			// For example start="1500" and no end give the frame 1500..open; a non-numeric value
			// throws NumberFormatException.
			timeFrameFilter = new TimeFrameFilter(toLong(frame.getAttribute("start")), toLong(frame.getAttribute("end")));
		}
		NodeList outputElems = elem.getElementsByTagName("Output");
		for (int i = 0; i < outputElems.getLength(); i++) {
			// Each Output is parsed by its own DataForwarderWrapper and then wrapped as this
			// forwarder's output.
			DataForwarderWrapper wrapper = new DataForwarderWrapper();
			wrapper.setConfiguration((Element) outputElems.item(i));
			outputs.add(new ExtendedDataForwarderOutputDataForwarderWrapper(wrapper));
		}
	}

	/**
	 * Maps null or "" to null and anything else through Long.valueOf, so "42" gives 42L.
	 */
	private static Long toLong(String value) {
		return value == null || value.isEmpty() ? null : Long.valueOf(value);
	}
}
