/*
 * The permissions that the app tags of an object (an account, a node) give to the users and
 * groups allowed to see it.
 */
package zalmerio.eye;

import java.io.Serializable;

public class ModuleMemberPermissions implements Serializable {
	private static final long serialVersionUID = 1L;
}
