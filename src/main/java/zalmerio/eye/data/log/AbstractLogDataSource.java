/*
 * Common part of the log data sources: an id, a current reference and references ordered by their
 * keys (texts of the form "name@position" compare by name, then by position).
 */
package zalmerio.eye.data.log;

import java.util.Comparator;

import org.apache.log4j.Logger;

import zalmerio.eye.data.source.DataReference;

public abstract class AbstractLogDataSource implements LogDataSource {
	protected static final Logger log = Logger.getLogger(AbstractLogDataSource.class);

	/** Orders references by key: the part before the last '@' as text, then the position after it. */
	public static final Comparator<DataReference> KEY_COMPARATOR = new Comparator<DataReference>() {
		public int compare(DataReference r0, DataReference r1) {
			if (r0 == r1) {
				return 0;
			}
			if (r0 == null || r0.getKey() == null) {
				return -1;
			}
			if (r1 == null || r1.getKey() == null) {
				return 1;
			}
			String k0 = r0.getKey();
			String k1 = r1.getKey();
			int a0 = k0.lastIndexOf('@');
			int a1 = k1.lastIndexOf('@');
			if (a0 < 0 || a1 < 0) {
				return k0.compareTo(k1);
			}
			int c = k0.substring(0, a0).compareTo(k1.substring(0, a1));
			if (c != 0) {
				return c;
			}
			try {
				return Long.compare(Long.parseLong(k0.substring(a0 + 1)), Long.parseLong(k1.substring(a1 + 1)));
			} catch (NumberFormatException e) {
				return k0.compareTo(k1);
			}
		}
	};

	protected String id;
	protected DataReference startRef;
	protected DataReference endRef;
	protected DataReference ref;

	protected AbstractLogDataSource(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public Comparator getDataRefComparator() {
		return KEY_COMPARATOR;
	}

	public DataReference getRef() {
		return ref;
	}

	public void goToByRef(DataReference ref) {
		this.ref = ref;
	}

	public void goStart() {
		ref = startRef;
	}

	public void goEnd() {
		ref = endRef;
	}

	public void setBounds(DataReference startRef, DataReference endRef) {
		this.startRef = startRef;
		this.endRef = endRef;
	}
}
