/*
 * An object persisted as one XML element: getConfiguration writes it into a document, and
 * setConfiguration reads it back from such an element.
 */
package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface XmlCofingFile {

	public Element getConfiguration(Document doc);

	public void setConfiguration(Element elem);
}
