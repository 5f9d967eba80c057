/*
 * The settings of LDAP sign-on (type "ldap"): the directory server and where its users are.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class Ldap implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private String host;
	private int port = 389;
	private String baseDN;
}
