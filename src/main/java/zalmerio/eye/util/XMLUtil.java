/*
 * Static helpers on XML documents and elements.
 */
package zalmerio.eye.util;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtil
{
	private static final Logger log = Logger.getLogger(XMLUtil.class);

	/** The attribute's value, or the default when the element has no such attribute. */
	public static String getAttribute(Element elem, String name, String defaultValue)
	{
		return elem.hasAttribute(name) ? elem.getAttribute(name) : defaultValue;
	}

	/** The attribute as a boolean; the default when it is absent or neither "true" nor "false". */
	public static boolean getAttribute(Element elem, String name, boolean defaultValue)
	{
		String value = elem.getAttribute(name).trim();
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
		{
			return Boolean.parseBoolean(value);
		}
		return defaultValue;
	}

	/** The attribute as an int; the default when it is absent or not a number. */
	public static int getAttribute(Element elem, String name, int defaultValue)
	{
		return (int) getAttribute(elem, name, (long) defaultValue);
	}

	/** The attribute as a long; the default when it is absent or not a number. */
	public static long getAttribute(Element elem, String name, long defaultValue)
	{
		try
		{
			return elem.hasAttribute(name) ? Long.parseLong(elem.getAttribute(name).trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/** The first element with this tag at any depth below the element, or null. */
	public static Element getElementByTagName(Element elem, String tagName)
	{
		Node node = elem.getElementsByTagName(tagName).item(0);
		return (Element) node;
	}

	/** The first child element with this tag, or null. */
	public static Element getFirstElementByTagName(Element elem, String tagName)
	{
		for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && tagName.equals(node.getNodeName()))
			{
				return (Element) node;
			}
		}
		return null;
	}

	/** The child elements with this tag, in document order. */
	public static List<Element> getChildsElementsByTagName(Element elem, String tagName)
	{
		List<Element> result = new ArrayList<>();
		for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && tagName.equals(node.getNodeName()))
			{
				result.add((Element) node);
			}
		}
		return result;
	}

	/** The text of the element (its text and CDATA content). */
	public static String getElementData(Element elem)
	{
		return elem.getTextContent();
	}

	public static void setElementValue(Element elem, String value)
	{
		elem.setTextContent(value);
	}

	/** A new element of the document holding the text as CDATA. */
	public static Element createCDataElementValue(Document doc, String tagName, String text)
	{
		Element elem = doc.createElement(tagName);
		elem.appendChild(doc.createCDATASection(text));
		return elem;
	}

	/** A new empty document. */
	public static Document buildXml()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Failed to create an XML document", e);
		}
	}

	public static Document parseXML(InputStream in) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/** The element as XML text, indented when pretty. */
	public static String getXml(Element elem, boolean pretty)
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(elem), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Failed to write XML", e);
		}
	}

	/** The document of an XML file. */
	public static Document parseXML(String file) throws Exception
	{
		try (InputStream in = new java.io.FileInputStream(file))
		{
			return parseXML(in);
		}
	}

	/** The root element of XML text. */
	public static Element parseString(String xml) throws Exception
	{
		return parseXML(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8))).getDocumentElement();
	}
}
