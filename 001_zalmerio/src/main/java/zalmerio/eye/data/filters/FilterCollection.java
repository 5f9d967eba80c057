/*
 * A collection of data filters applied to the records fetched from a source.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;

public class FilterCollection implements Serializable {
	private static final long serialVersionUID = 1L;
}
