/*
 * Stand-in for the platform's RemoteMessage: POSTs a document to an API endpoint (over HTTP or
 * HTTPS; HTTPS trusts what the javax.net.ssl.* properties name) and keeps the answer. Not the
 * platform's code.
 */
package net.syralia.appproto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.syralia.util.XMLUtil;

import org.apache.xalan.xpath.xml.FormatterToXML;
import org.apache.xalan.xpath.xml.TreeWalker;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RemoteMessage {
	private final String url;
	private Document outXML = null;
	private Document inXML = null;
	private int statusCode = 0;
	private String reasonPhrase = null;

	public RemoteMessage(String url) {
		this.url = url;
	}

	public void reset() {
		outXML = null;
		inXML = null;
		statusCode = 0;
		reasonPhrase = null;
	}

	public void putOutXML(Document doc) {
		outXML = doc;
	}

	/**
	 * Sends the document and reads the answer.
	 * @return true when the endpoint answered success.
	 * @throws SAXException when the answer is not XML.
	 */
	public boolean sendRequest() throws IOException, SAXException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (Writer out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
			write(outXML, out);
		}
		statusCode = conn.getResponseCode();
		reasonPhrase = conn.getResponseMessage();
		InputStream in = (statusCode < 400 ? conn.getInputStream() : conn.getErrorStream());
		inXML = (in == null ? null : parse(in));
		return statusCode == HttpURLConnection.HTTP_OK;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public Document getInXML() {
		return inXML;
	}

	/** The text of the answer's element of that name, or null. */
	public String getInArgument(String name) {
		return inXML == null ? null : XMLUtil.getElementText(inXML.getElementsByTagName(name).item(0));
	}

	static Document parse(InputStream in) throws IOException, SAXException {
		try (in) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the document without indentation: the handlers read every child node. */
	static void write(Document doc, Writer out) throws IOException {
		try {
			new TreeWalker(new FormatterToXML(out)).traverse(doc);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}
}
