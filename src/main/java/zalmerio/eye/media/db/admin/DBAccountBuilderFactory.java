/*
 * Creates the builder of database accounts of a driver.
 */
package zalmerio.eye.media.db.admin;

import zalmerio.eye.media.db.XpoDriverInfo;

public class DBAccountBuilderFactory
{
	public static DBAccountBuilder createDBAccountBuilder(XpoDriverInfo driverInfo)
	{
		return new DBAccountBuilder(driverInfo);
	}
}
