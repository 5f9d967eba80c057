/*
 * The settings of a file filter that travel with a file list request to the node that lists.
 */
package zalmerio.eye.data.util;

import java.io.Serializable;

public class FileFilterConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
}
