/*
 * The order of a directory's entries when only part of them are shown: newest first (TIME), or as
 * listed, by name (NAME).
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.enums;

public enum FilesSortingType
{
	TIME, NAME
}
