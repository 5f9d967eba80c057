/*
 * Groups several SyncLogsNotificationsConfiguration entries with the retry settings used when a
 * notification fails. setConfiguration builds one child per Notifications element and reads the
 * three retry attributes, and getConfiguration writes those attributes and each child's element.
 * Java serialization reuses that pair: writeObject stores the XML text and readObject parses it
 * back, so only what the XML carries survives.
 */
package zalmerio.flux.tasks.notification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class SyncLogsNotificationsServiceConfiguration implements XmlCofingFile, Serializable {
	protected static Logger log = Logger.getLogger(SyncLogsNotificationsServiceConfiguration.class);
	
	public static final String SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG = "NotificationsService";
	public static final String ATT_FAILURE_NUM_RETRIES = "failureNumberOfReties";
	public static final String ATT_FAILURE_RETRIES_TIME = "failureRetriesTime";
	public static final String ATT_FAILURE_NOTIFY_KEEP_SEND_TIME = "failureNotificationKeepSendTime";

	private static final long serialVersionUID = 6861422385772968079L;

	@Getter
	@Setter
	protected List<SyncLogsNotificationsConfiguration> notificationsList = new ArrayList<>();
	@Getter
	@Setter
	protected int failureNumberOfReties = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("tasks.logssync.notifications.failureNumberOfReties", 3);
	@Getter
	@Setter
	protected long failureRetriesTime = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("tasks.logssync.notifications.failureRetriesTime", -1);
	@Getter
	@Setter
	protected long failureNotificationKeepSendTime = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("tasks.logssync.notifications.failureNotificationKeepSendTime", -1);

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		
		List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(elem,
				SyncLogsNotificationsConfiguration.SYNC_LOGS_NOTIFICATIONS_TAG);
		// Children are appended, so repeated calls add to the list rather than replacing it.
		for (Element element : childsElementsByTagName) {
			SyncLogsNotificationsConfiguration config = new SyncLogsNotificationsConfiguration();
			config.setConfiguration(element);
			notificationsList.add(config);
		}
		
		setFailureNumberOfReties(XMLUtil.getAttribute(elem, ATT_FAILURE_NUM_RETRIES, failureNumberOfReties));
		setFailureRetriesTime(XMLUtil.getAttribute(elem, ATT_FAILURE_RETRIES_TIME, failureRetriesTime));
		setFailureNotificationKeepSendTime(
				XMLUtil.getAttribute(elem, ATT_FAILURE_NOTIFY_KEEP_SEND_TIME, failureNotificationKeepSendTime));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_SERVICE_TAG);
		elem.setAttribute("classKey", this.getClass().getName());
		
		// All three settings are always written, which readObject relies on to restore them.
		elem.setAttribute(ATT_FAILURE_NUM_RETRIES, String.valueOf(getFailureNumberOfReties()));
		elem.setAttribute(ATT_FAILURE_RETRIES_TIME, String.valueOf(getFailureRetriesTime()));
		elem.setAttribute(ATT_FAILURE_NOTIFY_KEEP_SEND_TIME,
				String.valueOf(getFailureNotificationKeepSendTime()));

		if (notificationsList != null) {
			for (SyncLogsNotificationsConfiguration config : notificationsList) {
				Element configElem = config.getConfiguration(doc);
				if (configElem != null) {
					elem.appendChild(configElem);
				}
			}
		}
		
		return elem;
	}

	public void setFailureRetriesTimeInLast(String timeFilter) {
		// A null filter leaves the current value untouched.
		if (timeFilter != null) {
			setFailureRetriesTime(DateUtil.getDescriptiveTimeInterval(timeFilter));
		}
	}

	public void setFailureNotificationKeepSendTimeInLast(String timeFilter) {
		if (timeFilter != null) {
			setFailureNotificationKeepSendTime(DateUtil.getDescriptiveTimeInterval(timeFilter));
		}
	}
	
	// The configuration is serialized as its XML form.
	private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
		// No defaultReadObject call is made, so field initializers do not run: the list must be
		// created before setConfiguration appends to it, and the numeric fields start at 0 until
		// read from the attributes.
		notificationsList = new ArrayList<>();
		String xml = (String) inputStream.readObject();
		try {
			// An empty string, which writeObject sends when building the XML failed, leaves an
			// empty list and zeroed settings.
			if (StringUtils.isNotEmpty(xml)) {
				Element elem = XMLUtil.parseString(xml);
				if (elem != null) {
					setConfiguration(elem);
				}
			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, so deserialization completes with whatever
			// setConfiguration had set before the failure.
			log.error(e.getMessage(), e);
		}
	}

	private void writeObject(ObjectOutputStream outputStream) throws IOException {
		String xml = null;
		try {
			Document doc = XMLUtil.buildXml();
			if (doc != null) {
				Element elem = getConfiguration(doc);
				if (elem != null) {
					xml = XMLUtil.getXml(elem, true);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// A failed build is written as an empty string, which readObject skips.
		outputStream.writeObject(!(xml == null) ? xml : "");
	}
}
