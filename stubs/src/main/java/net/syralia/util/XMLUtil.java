/*
 * Stand-in for the platform's XMLUtil. Not the platform's code.
 */
package net.syralia.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLUtil {

	/** The text of the node's first text child; null when there is none or the node is null. */
	public static String getElementText(Node node) {
		if (node == null)
			return null;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Text)
				return n.getNodeValue();
		}
		return null;
	}

	/** Appends {@code <name>text</name>} to parent; a null text leaves the element empty. */
	public static void addElementText(Document doc, Element parent, String name, String text) {
		Element element = doc.createElement(name);
		if (text != null)
			element.appendChild(doc.createTextNode(text));
		parent.appendChild(element);
	}
}
