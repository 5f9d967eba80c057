/*
 * A position in a Windows event log (the record number), with the length of the records block.
 */
package zalmerio.eye.data.log.winevent;

import zalmerio.eye.data.source.DataReference;

public class WinEventDataReference extends DataReference {
	private static final long serialVersionUID = 1L;

	protected int length;

	public WinEventDataReference(String key, int length) {
		super(key);
		this.length = length;
	}

	public static WinEventDataReference createWinEventDataReference(String key, int length) {
		return new WinEventDataReference(key, length);
	}

	public int getLength() {
		return length;
	}
}
