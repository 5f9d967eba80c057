/*
 * Loads a task's sync configuration from a classpath resource named by a path with a "stream:"
 * prefix. It parses the XML and uses the SyncLogsConfiguration element as the configuration before
 * linking the task's repository scan settings.
 */
package zalmerio.eye.automation.tasks.logssync.loaders;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class XmlStreamFluxTaskConfLoader extends AbstractFluxTaskConfLoader {
    @Override
    public void load(SyncLogsTask task) throws IOException {
        SyncLogsConfiguration config = null;
        String file = task.getSyncLogsConfigurationFilePath();
        if (file != null) {
            file = ZalmerioUtil.replaceWithEnvVariables(file);
            config = new SyncLogsConfiguration();
            // strip the "stream:" prefix to get the classpath resource path
            file = file.substring("stream:".length());
            System.out.println("path = "+file);
            // The class loader resolves the stripped path against the classpath root, so
            // "stream:conf/a.xml" looks up conf/a.xml.
            InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(file );
            try {
                if (resourceAsStream == null) {
                    throw new RuntimeException("resource is not found "+file);
                }

                Document doc = XMLUtil.parseXML(resourceAsStream);
                NodeList nl = doc.getElementsByTagName("SyncLogsConfiguration");

                // Only the first SyncLogsConfiguration element is used; if there is none, item(0)
                // returns null and that null is passed to setConfiguration.
                config.setConfiguration((Element) nl.item(0));
            } catch (Throwable e) {
                throw new IOException("failed to load sync logs configuration from " + file, e);
            } finally {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            // load is given the resource path without the prefix, not the original path string.
            config.load(file);
            config.setParentLogsRepositoryScanConfig(task.getLogsRepositoryScanConfig());
        }
        task.setConfig(config);
    }
}
