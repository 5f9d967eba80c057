/*
 * A file as an external medium lists it.
 */
package zalmerio.eye.data.log.external;

import java.io.Serializable;

public class MediaFile implements Serializable {
	private static final long serialVersionUID = 1L;
}
