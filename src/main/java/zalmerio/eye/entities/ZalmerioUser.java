/*
 * A user of the program: the name it signs in with, the name shown for it, and whether it is an
 * administrator.
 */
package zalmerio.eye.entities;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class ZalmerioUser implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ZalmerioUser.class);

	protected String name;
	protected String displayName;
	protected boolean admin;

	public ZalmerioUser(String name)
	{
		this.name = name;
		this.displayName = name;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	public void setAdmin(boolean admin)
	{
		this.admin = admin;
	}
}
