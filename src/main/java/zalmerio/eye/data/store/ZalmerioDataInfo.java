/*
 * What a store holds at one commit.
 */
package zalmerio.eye.data.store;

import java.io.Serializable;

public abstract class ZalmerioDataInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
