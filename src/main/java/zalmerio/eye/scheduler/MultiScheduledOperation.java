/*
 * Several schedules for one task (Schedule children of its Schedule element); the task runs on
 * each of them.
 */
package zalmerio.eye.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds one child schedule per Schedule child element of its own element. XpoScheduler expands it
 * into those children and schedules each active child with a positive interval on its own, so the
 * interval on this outer element starts no runs there.
 */
public class MultiScheduledOperation extends XpoScheduledOperation {
	private static final long serialVersionUID = 1L;

	protected List<XpoScheduledOperation> schedOps = new ArrayList<XpoScheduledOperation>();

	public List getSchedOps() {
		return schedOps;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Cleared first so that configuring the same object twice keeps no children from the
		// earlier element.
		schedOps.clear();
		for (Element child : XMLUtil.getChildsElementsByTagName(elem, SCHEDULE_TAG)) {
			// Each child names its own class in the class attribute that getConfiguration writes;
			// a child for which the Configurator answers null is dropped.
			XpoScheduledOperation op = (XpoScheduledOperation) Configurator.createInstance(child);
			if (op != null) {
				op.setConfiguration(child);
				schedOps.add(op);
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		// The superclass writes the outer attributes, and the children are appended after them, so
		// setConfiguration can later rebuild the same children.
		Element elem = super.getConfiguration(doc);
		for (XpoScheduledOperation op : schedOps)
			elem.appendChild(op.getConfiguration(doc));
		return elem;
	}
}
