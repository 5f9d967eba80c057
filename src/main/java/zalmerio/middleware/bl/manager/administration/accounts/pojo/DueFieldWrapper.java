/*
 * A duration as the UI shows it: a number and its unit ("sec", "min", "hours").
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DueFieldWrapper
{
	private Long field;
	private String dropdown;

	public DueFieldWrapper()
	{
	}

	public DueFieldWrapper(Long field, String dropdown)
	{
		this.field = field;
		this.dropdown = dropdown;
	}
}
