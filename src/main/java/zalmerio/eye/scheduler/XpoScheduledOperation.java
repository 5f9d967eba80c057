/*
 * When a task runs: every "interval" ms from its first run ("startTime", default now), while its
 * state is 1 (active). Kept as the Schedule element of the task's XML. Its details name the job
 * class the scheduler runs (ActionJob, which runs the task).
 */
package zalmerio.eye.scheduler;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Unknown properties are ignored, so JSON with extra fields still maps onto a schedule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class XpoScheduledOperation implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final String SCHEDULE_TAG = "Schedule";
	public static final int STATE_ACTIVE = 1;

	/**
	 * Any value other than STATE_ACTIVE makes isActive false, and XpoScheduler then skips the
	 * schedule; for example, the form's state 0 suspends it.
	 */
	protected int state = STATE_ACTIVE;
	/**
	 * The value -1 means no interval: XpoScheduler schedules only intervals above 0.
	 */
	protected long interval = -1;
	/**
	 * Epoch milliseconds of the first run. At 0 or below the first run starts at once; a time
	 * already past also gives a delay of 0.
	 */
	protected long startTime = -1;
	protected boolean multiProcessor = false;
	protected ScheduledOperationDetails details = new ScheduledOperationDetails();

	public boolean isActive() {
		return state == STATE_ACTIVE;
	}

	/**
	 * Each read passes the field's current value as the default argument, so whatever the element
	 * supplies replaces the field and the defaults above serve as fallbacks.
	 */
	public void setConfiguration(Element elem) {
		state = XMLUtil.getAttribute(elem, "state", state);
		interval = XMLUtil.getAttribute(elem, "interval", interval);
		startTime = XMLUtil.getAttribute(elem, "startTime", startTime);
		multiProcessor = XMLUtil.getAttribute(elem, "multiProcessor", multiProcessor);
		String jobClass = XMLUtil.getAttribute(elem, "jobClass", null);
		if (jobClass != null) {
			try {
				// An unknown class name throws IllegalArgumentException after the earlier
				// attributes have already been set on this object.
				details.setJobClass(Class.forName(jobClass));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknown job class " + jobClass, e);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SCHEDULE_TAG);
		// The class name lets Configurator.createInstance recreate the same subclass, as
		// MultiScheduledOperation does for its children.
		elem.setAttribute(Configurator.CLASS_KEY_ATT, getClass().getName());
		elem.setAttribute("state", String.valueOf(state));
		elem.setAttribute("interval", String.valueOf(interval));
		elem.setAttribute("startTime", String.valueOf(startTime));
		elem.setAttribute("multiProcessor", String.valueOf(multiProcessor));
		if (details.getJobClass() != null)
			elem.setAttribute("jobClass", details.getJobClass().getName());
		return elem;
	}

	public ScheduledOperationDetails getDetails() {
		return details;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isMultiProcessor() {
		return multiProcessor;
	}

	public void setMultiProcessor(boolean multiProcessor) {
		this.multiProcessor = multiProcessor;
	}
}
