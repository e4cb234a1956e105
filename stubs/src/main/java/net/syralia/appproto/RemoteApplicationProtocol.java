/*
 * Stand-in for the platform's API endpoint: each request document goes to the Handler whose name
 * is the root element's name and whose application name is its app attribute, and the answer is
 * the Result's document. A rejected request is answered with an error status and an error
 * document holding errmsg and details. Not the platform's code.
 */
package net.syralia.appproto;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.syralia.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RemoteApplicationProtocol implements HttpHandler {
	private static final RemoteApplicationProtocol instance = new RemoteApplicationProtocol();
	private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

	public static RemoteApplicationProtocol getInstance() {
		return instance;
	}

	public void register(Handler handler) {
		handlers.put(handler.getName() + " " + handler.getAppName(), handler);
	}

	/** Serves one POST of the endpoint. */
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String addressee = "";
		Document answer;
		try {
			Document request = RemoteMessage.parse(exchange.getRequestBody());
			Element root = request.getDocumentElement();
			addressee = root.getTagName() + " " + root.getAttribute("app");
			Handler handler = handlers.get(addressee);
			if (handler == null) {
				code = 404;
				answer = error("No handler for " + addressee, addressee);
			} else {
				answer = handler.execute(() -> request).getDocument();
			}
		} catch (BadParameterException | SAXException e) {
			code = 400;
			answer = error(e.getMessage(), addressee);
		} catch (RuntimeException e) {
			code = 500;
			answer = error(e.toString(), addressee);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, 0);
		try (Writer out = new OutputStreamWriter(exchange.getResponseBody(), StandardCharsets.UTF_8)) {
			RemoteMessage.write(answer, out);
		}
	}

	private Document error(String errmsg, String addressee) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("error");
			doc.appendChild(root);
			XMLUtil.addElementText(doc, root, "errmsg", errmsg);
			XMLUtil.addElementText(doc, root, "details", "request for " + addressee);
			return doc;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
