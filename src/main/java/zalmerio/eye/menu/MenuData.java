/*
 * The menu settings of a module member, kept as the attributes of its MemberMenuData element and
 * written back unchanged.
 */
package zalmerio.eye.menu;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Copies every attribute of the element into an ordered map, then writes them back onto a new
 * element with the same tag.
 */
public class MenuData
{
	private static final Logger log = Logger.getLogger(MenuData.class);

	public static final String MENU_DATA_TAG = "MemberMenuData";

	/**
	 * LinkedHashMap keeps insertion order, so attributes are written back in the order the DOM
	 * listed them.
	 */
	protected Map<String, String> attributes = new LinkedHashMap<String, String>();

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(MENU_DATA_TAG);
		for (Map.Entry<String, String> entry : attributes.entrySet())
		{
			elem.setAttribute(entry.getKey(), entry.getValue());
		}
		return elem;
	}

	public void setConfiguration(Element elem)
	{
		// Cleared first so keys missing from the new element do not survive from an earlier
		// configuration.
		attributes.clear();
		NamedNodeMap map = elem.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
		{
			// Every item of an element's attribute map is an Attr node, so this cast holds.
			Attr attr = (Attr) map.item(i);
			attributes.put(attr.getName(), attr.getValue());
		}
	}

	public Map<String, String> getAttributes()
	{
		// Returns the live map, so edits appear in the next getConfiguration.
		return attributes;
	}
}
