/*
 * The node's monitor alerts, by id: kept in conf/alerts/alerts.xml of the home folder (each
 * alert's JSON in an <Alert> element), rewritten on every save; a file that can not be read whole
 * fails the save and is left as it is.
 */
package zalmerio.middleware.bl.manager.administration.alerts;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;

public class AlertsHandler
{
	private static final Logger log = Logger.getLogger(AlertsHandler.class);

	public static final String ALERTS_FILE = "conf/alerts/alerts.xml";
	private static final Object lock = new Object();

	/** Why the last getAlerts could not read the file whole, or null. */
	private Exception readError;

	/** A new alert of the type, for its form to fill; null without a type. */
	public Alert getAlertByType(String type)
	{
		if (type == null)
			return null;
		Alert alert = new Alert();
		alert.setType(type);
		return alert;
	}

	/** Adds the alert, or replaces the one of its id; an alert without id gets a new one. */
	public void saveAlert(UserContext userContext, Alert alert) throws Exception
	{
		if (alert == null)
			throw new IllegalArgumentException("No alert to save");
		synchronized (lock)
		{
			readError = null;
			List<Alert> alerts = getAlerts();
			// a save rewrites the whole file, so it is not built from a part of it
			if (readError != null)
				throw new Exception("The alerts " + getFile() + " could not be read, so no alert is saved: " + readError.getMessage(), readError);
			if (alert.getId() == null || alert.getId().isEmpty())
				alert.setId(UUID.randomUUID().toString());
			alerts.removeIf(a -> alert.getId().equals(a.getId()));
			alerts.add(alert);
			Document doc = XMLUtil.buildXml();
			Element root = doc.createElement("Alerts");
			doc.appendChild(root);
			for (Alert a : alerts)
			{
				Element elem = XMLUtil.createCDataElementValue(doc, a instanceof PluginAlert ? "PluginAlert" : "Alert", ModelConfigurationManager.getMapper().writeValueAsString(a));
				root.appendChild(elem);
			}
			File file = getFile();
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), XMLUtil.getXml(root, true));
		}
		log.info("Saved alert " + alert.getId() + " of type " + alert.getType());
	}

	public Alert getAlertById(String id)
	{
		for (Alert alert : getAlerts())
			if (alert.getId() != null && alert.getId().equals(id))
				return alert;
		return null;
	}

	public List<Alert> getAlerts()
	{
		List<Alert> alerts = new ArrayList<Alert>();
		File file = getFile();
		if (!file.isFile())
			return alerts;
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			Element root = XMLUtil.parseXML(in).getDocumentElement();
			for (Element elem : XMLUtil.getChildsElementsByTagName(root, "Alert"))
				alerts.add(ModelConfigurationManager.getMapper().readValue(XMLUtil.getElementData(elem), Alert.class));
			for (Element elem : XMLUtil.getChildsElementsByTagName(root, "PluginAlert"))
				alerts.add(ModelConfigurationManager.getMapper().readValue(XMLUtil.getElementData(elem), PluginAlert.class));
		}
		catch (Exception e)
		{
			log.error("Failed to read the alerts " + file, e);
			readError = e;
		}
		return alerts;
	}

	private File getFile()
	{
		return new File(Configuration.ZALMERIO_ROOT_PATH + ALERTS_FILE);
	}
}
