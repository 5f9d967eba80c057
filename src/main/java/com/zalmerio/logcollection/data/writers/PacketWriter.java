/*
 * Where a collection adapter writes the records it collects.
 */
package com.zalmerio.logcollection.data.writers;

public abstract class PacketWriter {
	/**
	 * Writes one record with its time (epoch ms).
	 */
	public abstract void write(String record, long time) throws Exception;

	/**
	 * Sends what is still held and releases the writer.
	 */
	public abstract void close() throws Exception;
}
