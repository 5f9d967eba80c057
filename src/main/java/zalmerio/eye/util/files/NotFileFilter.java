/*
 * Inverts the decision of one wrapped filter.
 */
package zalmerio.eye.util.files;

import java.io.File;

import lombok.Data;

@Data
public class NotFileFilter extends AbstractXPLGIOFileFilter {
	private static final long serialVersionUID = -3676112807552215722L;
	protected XPLGIOFileFilter filter;

	public NotFileFilter() {

	}

	public NotFileFilter(XPLGIOFileFilter filter) {
		this.filter = filter;
	}

	@Override
	public boolean accept(File pathname) {
		// With no wrapped filter the result is false, not the inverse of an empty check.
		if (filter != null) {
			return !filter.accept(pathname);
		}
		return false;
	}

}
