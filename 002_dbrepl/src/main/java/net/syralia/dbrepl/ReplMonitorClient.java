/*
 * Turns a dash-prefixed opcode and optional target names from the command line into an XML
 * request, posts it over HTTPS to the dbreplMonitor handler, and logs the outcome. main loads
 * properties first, then sendRequest builds a root element carrying the handler name and app
 * attribute. One of four request builders appends an opcode element and any target elements, and
 * processXML hands the document to RemoteMessage. A true send result leads to a success message
 * (for status, a report decoded from the response XML); false leads processError to log what the
 * same RemoteMessage received.
 */
package net.syralia.dbrepl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import net.syralia.appproto.RemoteMessage;
import net.syralia.util.PropertiesManager;
import net.syralia.util.XMLUtil;
import net.syralia.util.log.Log;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Command-line client for the dbreplMonitor remote API handler
class ReplMonitorClient {
	/**
	 * Base properties file, loaded before anything else runs.
	 */
	private static final String SDA_PROPERTIES = "server.properties";
	/**
	 * Property whose value, when present, names a second properties file loaded after the base
	 * one.
	 */
	private static final String SDA_INCLUDE = "server.include.file";
	/**
	 * Fixed endpoint, so requests only ever go to the local host on port 9443.
	 */
	private static final String url = "https://localhost:9443/sda/servlet/ApiHandler";
	/**
	 * Root element name of every request, the same value ReplMonitorHandler.getName returns.
	 */
	private static final String HANDLER = "dbreplMonitor";
	/**
	 * Value of the app attribute, the same value ReplMonitorHandler.getAppName returns.
	 */
	private static final String APPLICATION = "_dbreplMonitor";
	private static final String APP_ATTR = "app";
	
	public static void main(String[] args) {
		loadProperties();
		ReplMonitorClient rmc = new ReplMonitorClient();
		String[] rqargs = new String[0];
		String opcode = null;
		if(args.length > 0) {
			// substring(1) drops the first character, expected to be the dash, so "-status" gives
			// "status"; an argument without a dash loses a real letter ("status" becomes "tatus")
			// and then matches no opcode.
			opcode = args[0].substring(1);
			// Only arguments after the opcode are copied, so rqargs stays empty when the opcode is
			// given alone.
			if(args.length > 1) {
				rqargs = new String[args.length-1];
				for(int i=0; i<rqargs.length; i++) {
					rqargs[i] = args[i+1];
				}
			}
		}
		// opcode is null only when no arguments were given, which prints the usage text instead of
		// sending anything.
		if(opcode != null) {
			rmc.sendRequest(opcode, rqargs);
		} else {
			Log.log(null, "Arguments are\n   -status\n   -resynch target1...\n   -scantargets\n   -forcescan target1...", 4, 16);
		}
	}

	/**
	 * ret stays false when the opcode matches none of the four names, so an unrecognized opcode
	 * sends no request and still reaches processError.
	 */
	public void sendRequest(String opcode, String[] args) {
		boolean ret = false;
		
		try {
			RemoteMessage remoteMessage = new RemoteMessage(url);
			
			DocumentImpl doc = new DocumentImpl();
			
			Element req = doc.createElement(ReplMonitorClient.HANDLER);
			req.setAttribute(ReplMonitorClient.APP_ATTR, ReplMonitorClient.APPLICATION);
			doc.appendChild(req);
			
			// Comparisons are case-sensitive here, so "-Status" is not recognized by this client.
			if(opcode.equals("status")) {
				Log.log(this, "Requesting status...");
				ret = statusRequest(remoteMessage, doc, req);
			}
			// The targets array is empty when no target follows the opcode; the handler then
			// answers that the request names no target.
			if(opcode.equals("resynch")) {
				Log.log(this, "Requesting resynch...");
				ret = resynchRequest(remoteMessage, doc, req, args);
			}
			if(opcode.equals("scantargets")) {
				Log.log(this, "Requesting scan of updated target definitions...");
				ret = scanRequest(remoteMessage, doc, req);
			}
			if(opcode.equals("forcescan")) {
				Log.log(this, "Requesting forced scan...");
				ret = forceScan(remoteMessage, doc, req, args);
			}
			
			// False covers both a send that RemoteMessage reports as failed and an opcode that
			// matched nothing.
			if(!ret) {
				processError(remoteMessage);
			}
			
		} catch(Exception e) {
			// Exceptions from building, sending or decoding are only logged and printed, so main
			// returns normally after a failure.
			Log.log(this, e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * On success the reply document is turned into a readable per-target report; on failure the
	 * caller logs the error.
	 */
	private boolean statusRequest(RemoteMessage remoteMessage, Document doc, Element req) throws Exception {
		XMLUtil.addElementText(doc, req, "opcode", "status");

		if(processXML(doc, remoteMessage)) {
			Document inXML = remoteMessage.getInXML();
			String msg = displayStatus(inXML);
			Log.log(this, msg);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each target name becomes its own target element under the root, and tlist collects the names
	 * only for the success message.
	 */
	private boolean resynchRequest(RemoteMessage remoteMessage, Document doc, Element req, String[] targets) throws Exception {
		String tlist = "";
		
		XMLUtil.addElementText(doc, req, "opcode", "resynch");
		for(int i=0; i<targets.length; i++) {
			XMLUtil.addElementText(doc, req, "target", targets[i]);
			// The separator is added only once tlist is non-empty, so targets {"a", "b"} give "a,
			// b" and no targets give "".
			tlist += (tlist.length() > 0 ? ", " : "") + targets[i];
		}

		if(processXML(doc, remoteMessage)) {
			String msg = "Initiated resynch for targets: " + tlist;
			Log.log(this, msg);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean scanRequest(RemoteMessage remoteMessage, Document doc, Element req) throws Exception {
		XMLUtil.addElementText(doc, req, "opcode", "scantargets");

		if(processXML(doc, remoteMessage)) {
			String msg = "Requested immediate scan for targets definitions updates";
			Log.log(this, msg);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same shape as resynchRequest, but with the forcescan opcode and a different success message.
	 */
	private boolean forceScan(RemoteMessage remoteMessage, Document doc, Element req, String[] targets) throws Exception {
		String tlist = "";
		
		XMLUtil.addElementText(doc, req, "opcode", "forcescan");
		for(int i=0; i<targets.length; i++) {
			XMLUtil.addElementText(doc, req, "target", targets[i]);
			tlist += (tlist.length() > 0 ? ", " : "") + targets[i];
		}

		if(processXML(doc, remoteMessage)) {
			String msg = "Initiated forced scan for targets: " + tlist;
			Log.log(this, msg);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean processXML(Document outXML, RemoteMessage remoteMessage) throws IOException, UnknownHostException, MalformedURLException, SAXException {
		// The outgoing document must be attached before sendRequest, since sendRequest posts
		// whatever was put last.
		remoteMessage.putOutXML(outXML);
		return remoteMessage.sendRequest();
	}
	
	/**
	 * Builds one block of lines per target element in the reply. Numeric status and activity
	 * fields are decoded into text, and the error sub-block is printed only when a last-error
	 * element exists.
	 */
	private String displayStatus(Document inXML) {
		Element targetE;
		Element errorE;
		NodeList nlist = null;
		// Uses the platform line separator so the report lines end the local way.
		String nl = System.getProperty("line.separator");
		String msg = "";

		Element rootElement = inXML.getDocumentElement();
		NodeList targetL = rootElement.getElementsByTagName("target");
		// An empty reply with no target elements produces a single fixed sentence instead of an
		// empty report.
		if(targetL == null || targetL.getLength() == 0) {
			return "No target is currently registered for replication";
		}
		for(int i=0; i<targetL.getLength(); i++) {
			targetE = (Element) targetL.item(i);
			nlist = targetE.getElementsByTagName("name");
			msg += "Target: " + XMLUtil.getElementText(nlist.item(0)) + nl;
			nlist = targetE.getElementsByTagName("status");
			// parseInt throws NumberFormatException on non-numeric text, which escapes to the
			// catch in sendRequest and aborts the whole report.
			int status = Integer.parseInt(XMLUtil.getElementText(nlist.item(0)));
			msg += "\tStatus:                " + displayStatus(status) + nl;
			nlist = targetE.getElementsByTagName("min-status");
			int activity = Integer.parseInt(XMLUtil.getElementText(nlist.item(0)));
			msg += "\tCurrent activity:      " + displayActivity(activity) + nl;
			nlist = targetE.getElementsByTagName("start-time");
			msg += "\tReplication started:   " + XMLUtil.getElementText(nlist.item(0)) + nl;
			nlist = targetE.getElementsByTagName("last-scan");
			msg += "\tLast scan for updates: " + XMLUtil.getElementText(nlist.item(0)) + nl;
			nlist = targetE.getElementsByTagName("completed");
			msg += "\tNb. Synchronizations:  " + XMLUtil.getElementText(nlist.item(0)) + nl;
			nlist = targetE.getElementsByTagName("last-error");
			if(nlist.getLength() > 0 ) {
				errorE = (Element) nlist.item(0);
				msg += "\tLast error: " + nl;
				nlist = errorE.getElementsByTagName("err-code");
				msg += "\t\tError code: " + XMLUtil.getElementText(nlist.item(0)) + nl;
				nlist = errorE.getElementsByTagName("reason");
				msg += "\t\tReason:     " + XMLUtil.getElementText(nlist.item(0)) + nl;
				nlist = errorE.getElementsByTagName("message");
				msg += "\t\tMessage:    " + XMLUtil.getElementText(nlist.item(0)) + nl;
				nlist = errorE.getElementsByTagName("details");
				msg += "\t\tDetails:    " + XMLUtil.getElementText(nlist.item(0)) + nl;
				nlist = errorE.getElementsByTagName("err-time");
				msg += "\t\tTime:       " + XMLUtil.getElementText(nlist.item(0)) + nl;
				
				// last-completed is read from the target element, not the error element, yet it is
				// printed only when a last-error is present.
				nlist = targetE.getElementsByTagName("last-completed");
				msg += "\tNb. Synchronizations since last error: " + XMLUtil.getElementText(nlist.item(0)) + nl;
			}
		}
		return msg;
	}	
	
	/**
	 * A null reason, errmsg or details is replaced by an empty string, so the message always has
	 * three lines, e.g. "ERROR:  - 400  Bad Request", "errmsg = ...", "details = ...".
	 */
	private void processError(RemoteMessage remoteMessage) {
		int code = remoteMessage.getStatusCode();
		String reason = remoteMessage.getReasonPhrase();
		if(reason == null) reason = "";
		String errmsg = remoteMessage.getInArgument("errmsg");
		if(errmsg == null) errmsg = "";
		String details = remoteMessage.getInArgument("details");
		if(details == null) details = "";
		String msg = "ERROR:  - " + code + "  " + reason + "\n" +
					 "errmsg = " + errmsg + "\n" + 
					 "details = " + details;
		Log.log(this, msg);
	}
		
	// Status is a bit mask; every set flag is listed
	private String displayStatus(int status) {
		// Flags are appended in ascending bit order with comma separators, so 6 (2|4) gives
		// "Active, Communication error"; 0, or only bits above 0x40, gives an empty string.
		String msg = "";
		if((status & 1) != 0) {
			msg += (msg.length() > 0 ? ", " : "") + "Initializing";
		}
		if((status & 2) != 0) {
			msg += (msg.length() > 0 ? ", " : "") + "Active";
		}
		if((status & 4) != 0) {
			msg += (msg.length() > 0 ? ", " : "") + "Communication error";
		}
		if((status & 8) != 0) {
			msg += (msg.length() > 0 ? ", " : "") + "Target error";
		}
		if((status & 0x10) != 0) {
			msg += (msg.length() > 0 ? ", " : "") + "Publisher error";
		}
		if((status & 0x20) != 0) {
			msg += (msg.length() > 0 ? ", " : "") + "Stopped";
		}
		if((status & 0x40) != 0) {
			msg += (msg.length() > 0 ? ", " : "") + "Resynchronizing";
		}
		return msg;
	}
		
	/**
	 * Minor activity codes 100 to 104 have text; any other value prints as "unknown".
	 */
	private String displayActivity(int status) {
		switch(status) {
			case 100:
				return "initializing";
			case 101:
				return "Reading DB queue";
			case 102:
				return "Waiting for target response";
			case 103:
				return "Removing records from DB queue";
			case 104:
				return "Sleeping";
			default:
				return "unknown";
		}
	}
		
	/**
	 * Loads the base file, then the include file it names; any failure is only logged, so the
	 * client still runs with whatever properties were loaded.
	 */
	private static void loadProperties() {
		try {
			PropertiesManager.getInstance().loadProperties(SDA_PROPERTIES);
			String filename = PropertiesManager.getInstance().getProperty(SDA_INCLUDE);
			if(filename != null) {
				PropertiesManager.getInstance().loadProperties(filename);
			}
		} catch(Exception e) {
			Log.log(null, e.toString(), 4, 16);
		}
	}
}
