/*
 * The schedule of a task from a web form: parameter "schedulerInterval<suffix>", a time such
 * as "10m" or "1h" ("never" or none: no schedule), and "schedulerState<suffix>" (1 active, the
 * default; 0 suspended).
 */
package zalmerio.eye.scheduler.ui;

import jakarta.servlet.http.HttpServletRequest;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SchedulerHelper {

	/** The schedule, or null for none; an unreadable interval is an error of the form. */
	public static XpoScheduledOperation createScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errModel, boolean required) {
		String sfx = suffix == null ? "" : suffix;
		String interval = request.getParameter("schedulerInterval" + sfx);
		if (StringUtil.isEmpty(interval) || interval.equalsIgnoreCase("never"))
			return null;
		long ms = DateUtil.getDescriptiveTimeInterval(interval);
		if (ms <= 0) {
			if (errModel != null)
				errModel.addError("Wrong schedule interval " + interval);
			return null;
		}
		XpoScheduledOperation schedOp = new XpoScheduledOperation();
		schedOp.setInterval(ms);
		String state = request.getParameter("schedulerState" + sfx);
		if (StringUtil.isNotEmpty(state))
			schedOp.setState(Integer.parseInt(state.trim()));
		return schedOp;
	}
}
