/*
 * Accepts a file as soon as any filter in the list accepts it, checking the filters in list order.
 */
package zalmerio.eye.util.files;

import java.io.File;
import java.util.List;

import lombok.Data;

@Data
public class OrFileFilter extends AbstractXPLGIOFileFilter {
	private static final long serialVersionUID = -4094579095965887377L;
	protected List<XPLGIOFileFilter> filters;

	public OrFileFilter() {

	}

	public OrFileFilter(List<XPLGIOFileFilter> filters) {
		this.filters = filters;
	}

	@Override
	public boolean accept(File pathname) {
		// A null list and an empty list both reject every file.
		if (filters != null) {
			for (XPLGIOFileFilter filter : filters) {
				if (filter.accept(pathname)) {
					return true;
				}
			}
		}
		return false;
	}

}
