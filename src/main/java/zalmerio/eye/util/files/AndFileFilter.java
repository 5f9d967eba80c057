/*
 * Combines child filters with logical AND, so a file is accepted only when every filter in the
 * list accepts it.
 */
package zalmerio.eye.util.files;

import java.io.File;
import java.util.List;

import lombok.Data;

@Data
public class AndFileFilter extends AbstractXPLGIOFileFilter {
	private static final long serialVersionUID = -3857849777650879748L;
	protected List<XPLGIOFileFilter> filters;

	public AndFileFilter() {

	}

	public AndFileFilter(List<XPLGIOFileFilter> filters) {
		this.filters = filters;
	}

	@Override
	public boolean accept(File pathname) {
		// A null list rejects every file, while an empty list accepts every file because the loop
		// never runs.
		if (filters != null) {
			for (XPLGIOFileFilter filter : filters) {
				if (!filter.accept(pathname)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
