/*
 * A block of a file's bytes at a position: the fingerprint that tells whether a file read
 * before still starts (and ends) the same.
 */
package zalmerio.eye.data.inputs.io;

import java.io.Serializable;

public class BlockInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final long point;
	protected final byte[] bytes;

	public BlockInfo(long point, byte[] bytes) {
		this.point = point;
		this.bytes = bytes;
	}

	public long getPoint() {
		return point;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
