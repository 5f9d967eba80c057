/*
 * Text for web pages.
 */
package zalmerio.eye.util;

public class WebUtil {

	/** The text with &, <, >, " and ' as HTML entities; with newLines, line breaks as <br>. */
	public static String doHTMLEncoding(String text, boolean newLines) {
		if (text == null)
			return null;
		StringBuilder b = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			case '\n': b.append(newLines ? "<br>" : "\n"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
