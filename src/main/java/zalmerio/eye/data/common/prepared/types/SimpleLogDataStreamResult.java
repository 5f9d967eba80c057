/*
 * One time bucket of a log's data stream: the bucket time, the number of events and the bytes of
 * data in it.
 */
package zalmerio.eye.data.common.prepared.types;

import java.io.Serializable;

public class SimpleLogDataStreamResult implements Serializable {
	private static final long serialVersionUID = 1L;

	protected long time;
	protected long count;
	protected long dataVolume;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getDataVolume() {
		return dataVolume;
	}

	public void setDataVolume(long dataVolume) {
		this.dataVolume = dataVolume;
	}
}
