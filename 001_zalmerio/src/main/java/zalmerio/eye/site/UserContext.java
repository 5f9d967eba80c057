/*
 * The user on whose behalf a request or a message runs.
 */
package zalmerio.eye.site;

import java.io.Serializable;

public class UserContext implements Serializable
{
	private static final long serialVersionUID = 1L;
}
