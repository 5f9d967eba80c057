/*
 * The kind of an entry of a file tree.
 */
package zalmerio.middleware.bl.commons.data;

public enum DataType
{
	Folder, Log
}
