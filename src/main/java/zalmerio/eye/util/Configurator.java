/*
 * Creates configured objects by class name: from a class name, or from the classKey attribute of
 * the object's XML element. A class that can't be created gives null (logged).
 */
package zalmerio.eye.util;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Configurator {
	private static final Logger log = Logger.getLogger(Configurator.class);
	public static final String CLASS_KEY_ATT = "classKey";

	public static Object createInstance(Element elem) {
		if (elem == null || !elem.hasAttribute(CLASS_KEY_ATT))
			return null;
		return createInstance(elem.getAttribute(CLASS_KEY_ATT));
	}

	public static Object createInstance(String className) {
		try {
			return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			log.error("Failed to create an instance of " + className, e);
			return null;
		}
	}
}
