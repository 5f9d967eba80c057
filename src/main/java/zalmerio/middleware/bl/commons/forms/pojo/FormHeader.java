/*
 * The header of a form (title, icon ... as the form file gives them).
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import zalmerio.middleware.bl.commons.core.pojo.UIPrefs;

public class FormHeader extends UIPrefs
{
	private static final long serialVersionUID = 1L;
}
