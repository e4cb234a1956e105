/*
 * Serves the dbreplMonitor remote API. execute looks up the replication monitor extension, reads
 * the first opcode element without regard to case, and runs one of four operations against
 * IReplMonitor. It then returns a response document whose root stays empty except for status,
 * which adds one target element per replication target. A missing monitor, missing or unknown
 * opcode, missing targets, or targets the monitor rejects all end in a BadParameterException.
 */
package net.syralia.dbrepl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import net.syralia.appproto.BadParameterException;
import net.syralia.appproto.Handler;
import net.syralia.appproto.ParameterSource;
import net.syralia.appproto.Result;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.util.XMLUtil;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Handler class for remote API request for ReplMonitorHandler

public class ReplMonitorHandler implements Handler
{

	/**
	 * Opcode values are matched with equalsIgnoreCase, so "STATUS" and "status" both select
	 * getStatus.
	 */
	public final static String GET_STATUS = "status";
	public final static String RESYNCH = "resynch";
	public final static String SCAN_TARGETS = "scantargets";
	public final static String FORCE_SCAN = "forcescan";
	
	public final static String OPCODE = "opcode";
	/**
	 * Twelve-hour clock with an AM/PM marker and a time zone name, used for error times in status
	 * replies.
	 */
	public static final String TIME_FORMAT = "MM/dd/yyyy hh:mm:ss a zzz";
	/**
	 * Written as err-time when an error carries no time.
	 */
	public static final String NO_TIME = "---";   

	/**
	 * Root element of every response document.
	 */
	public final static String RESPONSE = "response";
	public final static String TARGET = "target";
	public final static String NAME = "name";
	public final static String START = "start-time";
	public final static String LAST_SCAN = "last-scan";
	public final static String STATUS = "status";
	public final static String MIN_STATUS = "min-status";
	public final static String COMPLETED = "completed";
	/**
	 * Count sent alongside completed; the client shows it only under a last-error block.
	 */
	public final static String LAST_COMPLETED = "last-completed";
	public final static String LAST_ERROR = "last-error";
	public final static String ERR_CODE = "err-code";
	public final static String REASON = "reason";
	public final static String MESSAGE = "message";
	public final static String DETAILS = "details";
	public final static String ERR_TIME = "err-time";
	
	public ReplMonitorHandler() {
		
	}

	/*
	 * @see net.syralia.appproto.Handler#getName()
	 */
	public String getName() {
		return "dbreplMonitor";
	}

	/*
	 * @see net.syralia.appproto.Handler#getAppName()
	 */
	public String getAppName() {
		return "_dbreplMonitor";
	}

	/*
	 * @see net.syralia.appproto.Handler#execute(net.syralia.appproto.ParameterSource)
	 */
	public Result execute(ParameterSource ps) throws BadParameterException {
		ServerInfo si = ServerInfo.getInstance();
		IReplMonitor rm = (IReplMonitor) si.getExtension("ReplMonitor");
		
		// The monitor is looked up on every call, so an unregistered monitor fails each request
		// rather than only the first.
		if(rm == null) {
			throw new BadParameterException("Replication Monitor not registered");
		}
		
		Document doc = ps.getDocument();
		Element rootElement = doc.getDocumentElement();
		
		// Get opcode
		NodeList opcodeL = rootElement.getElementsByTagName(OPCODE); 
		// getElementsByTagName searches all descendants and only the first match is used, so extra
		// opcode elements are ignored.
		if(opcodeL == null || opcodeL.getLength() == 0) {
			throw new BadParameterException("Missing opcode element in request");
		}
		Node opcodeN = opcodeL.item(0);
		String opcodeStr = XMLUtil.getElementText(opcodeN);
		// Only a null text is rejected here; any other unmatched text falls through to the
		// unrecognized-opcode error.
		if(opcodeStr == null) {
			throw new BadParameterException("Missing opcode value in request");
		}
		
		// The response is created before dispatch, so resynch, scantargets and forcescan return
		// just the empty response root.
		DocumentImpl respDoc = new DocumentImpl();
		Element resp = respDoc.createElement(RESPONSE);
		respDoc.appendChild(resp);

		if(opcodeStr.equalsIgnoreCase(GET_STATUS))
		{
			getStatus(rm, rootElement, respDoc);
		} else if(opcodeStr.equalsIgnoreCase(RESYNCH)) {
			resynch(rm, rootElement, respDoc);
		} else if(opcodeStr.equalsIgnoreCase(SCAN_TARGETS)) {
			scanTargets(rm, rootElement, respDoc);
		} else if(opcodeStr.equalsIgnoreCase(FORCE_SCAN)) {
			forceScan(rm, rootElement, respDoc);
		} else {
			throw new BadParameterException ("Unrecognized opcode value in request: " + opcodeStr);
		}
		
		Result res = new ResultImpl(respDoc);
		return res;
	}

	/**
	 * Walks the monitor's target names and appends, per target, its name, status, minor status and
	 * the two completion counts. A last-error child is added only when getLastError returns
	 * non-null.
	 */
	private void getStatus(IReplMonitor rm, Node rootElement, Document respDoc) throws BadParameterException {
		Element tElement;
		Element lErr;
		ReplError re;

		Iterator it = rm.getReplicationTargets();
		Element respRoot = respDoc.getDocumentElement();
		
		while(it.hasNext()) {
			tElement = respDoc.createElement(TARGET);
			respRoot.appendChild(tElement);
			
			// Elements of the iterator are cast to String, so any other element type throws
			// ClassCastException.
			String target = (String) it.next();
			
			XMLUtil.addElementText(respDoc, tElement, NAME, target);

			// String concatenation turns the value into text; the client parses status and
			// min-status back with parseInt.
			String status = "" + rm.getStatus(target);
			XMLUtil.addElementText(respDoc, tElement, STATUS, status);

			String minorStatus = "" + rm.getMinorStatus(target);
			XMLUtil.addElementText(respDoc, tElement, MIN_STATUS, minorStatus);

			String completed = "" + rm.getNbCompletedRequests(target);
			XMLUtil.addElementText(respDoc, tElement, COMPLETED, completed);
			
			String lastCompleted = "" + rm.getNbLastCompletedRequests(target);
			XMLUtil.addElementText(respDoc, tElement, LAST_COMPLETED, lastCompleted);
			
			re = rm.getLastError(target);
			if(re != null) {
				lErr = respDoc.createElement(LAST_ERROR);
				tElement.appendChild(lErr);

				XMLUtil.addElementText(respDoc, lErr, ERR_CODE, "" + re.getHttpCode());
				XMLUtil.addElementText(respDoc, lErr, REASON, re.getReason());
				XMLUtil.addElementText(respDoc, lErr, MESSAGE, re.getMessage());
				XMLUtil.addElementText(respDoc, lErr, DETAILS, re.getDetails());
				// A null error time becomes NO_TIME instead of a formatted date.
				XMLUtil.addElementText(respDoc, lErr, ERR_TIME, timestamp(re.getTime()));
			}
		}
	}
	
	/**
	 * Needs at least one target element. Each target is tried on its own, and those rejected with
	 * IllegalArgumentException are collected. If any were rejected, the exception message names
	 * both lists, so targets already started stay started even though the request fails.
	 */
	private void resynch(IReplMonitor rm, Element rootElement, Document respDoc) throws BadParameterException {
		String target;
		Node targetN;
		
		NodeList targetL = rootElement.getElementsByTagName(TARGET); 
		if(targetL == null || targetL.getLength() == 0) {
			throw new BadParameterException("Missing target element(s) in request");
		}
		
		String badTargets = null;
		String okTargets = null;
		
		for(int i=0; i<targetL.getLength(); i++) {
			targetN = targetL.item(i);
			target = XMLUtil.getElementText(targetN);
			try {
				rm.resyncTarget(target);
				// Builds a comma list without a leading separator: with targets a (accepted) and x
				// (rejected) the message ends "unknown targets: x" followed by "DB
				// resynchronization started on the targets a".
				okTargets = (okTargets != null ? okTargets + ", " : "") + target;
			} catch(IllegalArgumentException e) {
				badTargets = (badTargets != null ? badTargets + ", " : "") + target;
			}
		}
		if(badTargets != null) {
			String msg = "Unable to start DB resynchronization on the unknown targets: " + badTargets;
			if(okTargets != null) msg += "\nDB resynchronization started on the targets " + okTargets;
			throw new BadParameterException(msg);
		}
	}
	
	private void scanTargets(IReplMonitor rm, Element rootElement, Document respDoc) {
		// Ignores the request contents entirely; any target elements sent with scantargets have no
		// effect.
		rm.scanTargets();
	}
		
	/**
	 * Same partial-success rules as resynch, but each target is passed to scanQueue.
	 */
	private void forceScan(IReplMonitor rm, Element rootElement, Document respDoc) throws BadParameterException {
		String target;
		Node targetN;
		
		NodeList targetL = rootElement.getElementsByTagName(TARGET); 
		if(targetL == null || targetL.getLength() == 0) {
			throw new BadParameterException("Missing target element(s) in request");
		}
		String badTargets = null;
		String okTargets = null;
		
		for(int i=0; i<targetL.getLength(); i++) {
			targetN = targetL.item(i);
			target = XMLUtil.getElementText(targetN);
			try {
				rm.scanQueue(target);
				okTargets = (okTargets != null ? okTargets + ", " : "") + target;
			} catch(IllegalArgumentException e) {
				badTargets = (badTargets != null ? badTargets + ", " : "") + target;
			}
		}
		if(badTargets != null) {
			String msg = "Unable to force scan for the unknown targets: " + badTargets;
			if(okTargets != null) msg += "\nDB forced scan on the targets " + okTargets;
			throw new BadParameterException(msg);
		}
	}
	
	private String timestamp(Date stamp) {
		// A new formatter is made per call and formats in the JVM default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);

		if (stamp == null) 
		   return NO_TIME;
		else 
		   return formatter.format (stamp);
	}
}
