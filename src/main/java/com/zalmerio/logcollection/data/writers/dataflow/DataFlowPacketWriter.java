/*
 * Sends records through the outputs of a data flow: each record goes to each of the flow's data
 * forwarder outputs.
 */
package com.zalmerio.logcollection.data.writers.dataflow;

import java.util.ArrayList;
import java.util.List;

import com.zalmerio.logcollection.data.writers.DataForwarderPacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;

/**
 * Fans out each record to one DataForwarderPacketWriter per wrapper passed to
 * setDataForwarderWrappers, in the order of that list, and closes all of them together.
 * setDataForwarderWrappers must be called before write; with an empty list, write and close do
 * nothing.
 */
public class DataFlowPacketWriter extends PacketWriter {
	protected DataFlowBuilder dataFlowBuilder;
	protected DataFlow dataFlow;
	protected List<DataForwarderPacketWriter> outputs = new ArrayList<DataForwarderPacketWriter>();

	public void setDataFlowBuilder(DataFlowBuilder dataFlowBuilder) {
		this.dataFlowBuilder = dataFlowBuilder;
	}

	public void setDataFlow(DataFlow dataFlow) {
		this.dataFlow = dataFlow;
	}

	public void setDataForwarderWrappers(List<DataForwarderWrapper> dataForwarderWrappers) {
		// Clearing first means a second call replaces the outputs instead of adding to them.
		outputs.clear();
		for (DataForwarderWrapper wrapper : dataForwarderWrappers) {
			DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
			writer.setDataForwarderWrapper(wrapper);
			outputs.add(writer);
		}
	}

	@Override
	public void write(String record, long time) throws Exception {
		// An exception from one output ends the loop, so the outputs after it do not get that
		// record.
		for (DataForwarderPacketWriter output : outputs) {
			output.write(record, time);
		}
	}

	@Override
	public void close() throws Exception {
		// Every output is closed even after one fails; the first failure is thrown with the later
		// ones attached as suppressed. With three outputs where the second and third fail, the
		// second's exception is thrown and the third's is in its suppressed list.
		Exception failure = null;
		for (DataForwarderPacketWriter output : outputs) {
			try {
				output.close();
			} catch (Exception e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
