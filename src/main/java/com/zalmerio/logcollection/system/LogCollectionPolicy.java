/*
 * How the logs that name a collection policy are collected; here, the data forwarder outputs their
 * collected data is forwarded through. Kept in XML as <LogCollectionPolicy id=".."><Output ...>...
 */
package com.zalmerio.logcollection.system;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;

public class LogCollectionPolicy {
	protected String id;
	protected List<DataForwarderWrapper> dataForwarderWrappers = new ArrayList<DataForwarderWrapper>();

	public String getId() {
		return id;
	}

	public DataForwarderWrapper[] getDataForwardersWrappersArray() {
		return dataForwarderWrappers.toArray(new DataForwarderWrapper[0]);
	}

	public void setConfiguration(Element elem) {
		id = elem.getAttribute("id");
		NodeList outputs = elem.getElementsByTagName("Output");
		for (int i = 0; i < outputs.getLength(); i++) {
			DataForwarderWrapper wrapper = new DataForwarderWrapper();
			wrapper.setConfiguration((Element) outputs.item(i));
			dataForwarderWrappers.add(wrapper);
		}
	}
}
