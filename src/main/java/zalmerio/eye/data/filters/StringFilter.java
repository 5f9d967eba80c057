/*
 * Text column filters; the operations a text filter runs.
 */
package zalmerio.eye.data.filters;

public class StringFilter {

	public enum StringOperation {
	}
}
