/*
 * Stand-in for Xalan 1's FormatterToXML, which no registry serves: the writer that TreeWalker
 * writes XML to. Not Xalan's code.
 */
package org.apache.xalan.xpath.xml;

import java.io.Writer;

public class FormatterToXML {
	final Writer writer;

	public FormatterToXML(Writer writer) {
		this.writer = writer;
	}
}
