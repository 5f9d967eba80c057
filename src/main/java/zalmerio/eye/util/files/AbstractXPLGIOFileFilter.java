/*
 * Abstract base class for the file filters; it only fixes their serialization version identifier.
 */
package zalmerio.eye.util.files;

public abstract class AbstractXPLGIOFileFilter implements XPLGIOFileFilter {
	private static final long serialVersionUID = 8820718856758877393L;

}
