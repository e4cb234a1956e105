/*
 * Stand-in for Xalan 1's TreeWalker, which no registry serves: writes a node as XML, without
 * indentation, through the JDK's javax.xml.transform. Not Xalan's code.
 */
package org.apache.xalan.xpath.xml;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TreeWalker {
	private final FormatterToXML formatter;

	public TreeWalker(FormatterToXML formatter) {
		this.formatter = formatter;
	}

	public void traverse(Node node) throws SAXException {
		try {
			TransformerFactory.newInstance().newTransformer()
					.transform(new DOMSource(node), new StreamResult(formatter.writer));
		} catch (TransformerException e) {
			throw new SAXException(e);
		}
	}
}
