/*
 * A position in a merged log: the position reached in each member log (member ids and their
 * references, paired by index), the member selected at it (-1 = none) and how the positions
 * relate (start of a record; correlated in time or not).
 */
package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MultiDataReference;

public class MultiLogBrowingDataReference extends MultiDataReference {
	private static final long serialVersionUID = 1L;

	protected List<String> ids = new ArrayList<String>();
	protected List<DataReference> refs = new ArrayList<DataReference>();
	protected int selectedIndex = -1;
	protected boolean startOfRecordDataReference = false;
	protected boolean dataRefsCorrolated = false;

	public MultiLogBrowingDataReference() {
	}

	public int getIDsCount() {
		return ids.size();
	}

	public String getIDAt(int i) {
		return ids.get(i);
	}

	public DataReference getDataReferenceAt(int i) {
		return i < refs.size() ? refs.get(i) : null;
	}

	public void addDataReference(DataReference ref) {
		refs.add(ref);
	}

	public void addID(String id) {
		ids.add(id);
	}

	/** The position in one member log, null when the member is not part of it. */
	public DataReference getDataReference(String id) {
		int i = ids.indexOf(id);
		return i < 0 ? null : getDataReferenceAt(i);
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setStartOfRecordDataReference(boolean startOfRecordDataReference) {
		this.startOfRecordDataReference = startOfRecordDataReference;
	}

	public void setDataRefsCorrolated(boolean dataRefsCorrolated) {
		this.dataRefsCorrolated = dataRefsCorrolated;
	}

	/** "id=key;id=key..." of the member positions. */
	public String getKey() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sb.append(';');
			}
			DataReference ref = getDataReferenceAt(i);
			sb.append(ids.get(i)).append('=').append(ref == null ? "" : ref.getKey());
		}
		return sb.toString();
	}

	public boolean equals(Object obj) {
		return obj instanceof MultiLogBrowingDataReference && getKey().equals(((MultiLogBrowingDataReference) obj).getKey());
	}

	public int hashCode() {
		return getKey().hashCode();
	}

	public String toString() {
		return getKey();
	}
}
