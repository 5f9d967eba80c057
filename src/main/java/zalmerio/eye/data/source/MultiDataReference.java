/*
 * A reference made of several references (one per source of a combined view).
 */
package zalmerio.eye.data.source;

public abstract class MultiDataReference extends DataReference {
	private static final long serialVersionUID = 1L;

	protected MultiDataReference() {
	}

	protected MultiDataReference(String key) {
		super(key);
	}
}
