/*
 * Static helpers on strings.
 */
package zalmerio.eye.util;

public class StringUtil
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}
}
