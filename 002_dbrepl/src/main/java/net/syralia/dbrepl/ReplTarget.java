package net.syralia.dbrepl;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import net.syralia.appproto.RemoteMessage;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomProcs;
import net.syralia.dp.db.ReplTargets;
import net.syralia.util.PropertiesManager;
import net.syralia.util.db.DB;
import net.syralia.util.log.Log;

import org.apache.xerces.parsers.DOMParser;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReplTarget {
	private final static String QUEUE_SCAN_INTV = "server.dbrep.queue";	// seconds
	private final static int QUEUE_SCAN_INTV_DEF = 10;	// seconds
	private final static String QUEUE_SCAN_ERR_INTV = "server.dbrep.errqueue";	// seconds
	private final static int QUEUE_SCAN_ERR_INTV_DEF = 600;	// seconds
	private final static String QUEUE_SCAN_NB_REQS = "server.dbrep.nbreqs";
	private final static int QUEUE_SCAN_NB_REQS_DEF = 100;
	private final static String REPL_HANDLER_NAME = "dbrepl";
	private final static String REPL_HANDLER_APP = "_" + REPL_HANDLER_NAME;
	private final static String QUEUE_TABLE = "ReplQueue";
	private final static String RESYNC_QUEUE_TABLE = "ResyncQueue";
	private final static String DEBUG_LOCKS = "server.dbrep.locks";
	private final static int MAX_WAIT_LOOPS = 60;
	private final static int WAIT_LOOP = 1000; //milliseconds

	private final static String JOB_TARGET = "Target";
	private final static String TRIGGER_TARGET = "trTarget";

	private String targetName = null;
	private String targetURL = null;
	private String oldTargetURL = null;
	private String serverName = null;
	private int status = 1;
	private int minorStatus = 100;
	private Date lastScan = null;
	private Date lockExpiration = null;

	private int scanInterval = 0;
	private Scheduler scheduler = null;

	private static int operInterval = PropertiesManager.getInstance().
		getNumericProperty(QUEUE_SCAN_INTV, QUEUE_SCAN_INTV_DEF);
	private static int errInterval = PropertiesManager.getInstance().
		getNumericProperty(QUEUE_SCAN_ERR_INTV, QUEUE_SCAN_ERR_INTV_DEF);
	private static int nbreqs = PropertiesManager.getInstance().
		getNumericProperty(QUEUE_SCAN_NB_REQS, QUEUE_SCAN_NB_REQS_DEF);


	private ConfigDB theDb = new ConfigDB();
	private RemoteMessage remoteMessage = null;
	private ReplError lastError = null;
	private int nbUpdates = 0;
	private int nbUpdatesLast = 0;
	private boolean resumeResynch = false;
	private boolean debugLocks = false;
	private ReplTargets rt = null;

	public ReplTarget(String targetName, String targetURL) {
		this.targetName = targetName;
		this.targetURL = targetURL;
		this.oldTargetURL = targetURL;
		serverName = getServerName();
		// Check if lock debugging is wanted
		String st = PropertiesManager.getInstance().getProperty(DEBUG_LOCKS);
		debugLocks = (st != null && st.equalsIgnoreCase("true"));	
		try {
			remoteMessage = new RemoteMessage(targetURL);
			// Get a reference to the scheduler
			StdSchedulerFactory sf = new StdSchedulerFactory();
			scheduler = sf.getScheduler();
		} catch (Exception e) {
			String msg = "Unable to create ReplTarget: " + e.toString();
			Log.log(this, msg, 4, 80);
			throw new RuntimeException(msg);
		}	
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetURL() {
		return targetURL;
	}

	protected void setTargetURL(String targetURL) {
		this.oldTargetURL = this.targetURL;
		this.targetURL = targetURL;
	}

	public int getStatus() {
		return status;
	}

	public int getMinorStatus() {
		return minorStatus;
	}
						
	/*
	 * Get the current operations interval configuration value, 
	 * in seconds.
	 * 
	 * @param none
	 * @return Integer.
	 */
	public static int getOperationScanInterval()
	{
		return( operInterval );
	}

	/*
	 * Set the current operations interval configuration value, 
	 * in seconds.
	 * 
	 * @param Integer.
	 * @return none.
	 */
	public static void setOperationScanInterval(int operationInterval)
	{
		// set configuration data member
		operInterval = operationInterval;
	}


	/*
	 * Get the current error scan interval configuration value, 
	 * in seconds.
	 * 
	 * @param none
	 * @return Integer.
	 */
	public static int getErrorScanInterval()
	{
		return( errInterval );
	}

	/*
	 * Set the current error scan interval configuration value, 
	 * in seconds.
	 * 
	 * @param Integer.
	 * @return none.
	 */
	public static void setErrorScanInterval(int errorInterval)
	{
		// set configuration data member
		errInterval = errorInterval;
	}


	/*
	 * Get the current Request Queue Size configuration value.
	 * 
	 * @param none
	 * @return Integer.
	 */
	public static int getRequestQSize()
	{
		return( nbreqs );
	}

	/*
	 * Set the current Request Queue Size configuration value.
	 * 
	 * @param Integer
	 * @return none.
	 */
	public static void setRequestQSize(int size)
	{
		nbreqs = size;
	}


	/**
	 * Marks the target as needing a resync and triggers an immediate scan.
	 * 
	 * @param none
	 */
	public void resyncTarget() {
		// Mark the target as needing resync.
		rt = (ReplTargets) theDb.replTargets.get(targetName);
		if (rt != null) {
			// Sets the resync bit 0x40 in the stored row. execute then fills and drains
			// ResyncQueue instead of ReplQueue.
			rt.setStatus(rt.getStatus() | 0x40);
			theDb.replTargets.update(rt);
			// Make sure we scan the queue RN.
			scanNow();
		}
	}


	protected void rescheduleTarget() {
		// Check the status of the corresponding DB entry
		rt = (ReplTargets) theDb.replTargets.get(targetName);
		if (rt != null) {
			status = rt.getStatus();
			// A target marked stopped (0x20) is not rescheduled.
			if ((status & 0x20) != 0)
				return;
			// Error bits 4 or 8 select the slower error interval, default 600 s, instead of the 10
			// s operations interval.
			if ((status & 4) != 0 ||
				(status & 8) != 0) {
				scanInterval = errInterval * 1000;
				// The job must be rescheduled
				scheduleTarget();
			} else {
				scanInterval = operInterval * 1000;
				scheduleTarget();		
			}
		}
	}


	protected void scheduleTarget() {
		String msg;
		try {
			status &= ~0x20;
			setStatus(status);
			String triggerName = getTargetTriggerName();
			String jobName = getTargetJobName();

			// remove the previous job with its triggers, a forced scan's included
			scheduler.deleteJob(jobName, "Replication");

			Random rn = new Random();
			// The first run is delayed by a random fraction of the interval, so targets scheduled
			// together do not all fire at the same instant.
			long start = new Date().getTime() +
							(long) (scanInterval * rn.nextFloat());

			// Create the job
			JobDetail jobTarget = new JobDetail(jobName, "Replication", ReplTargetJob.class);
			SimpleTrigger trTarget = new SimpleTrigger(triggerName,
				"Replication", jobName, "Replication", new Date(start), null,
				SimpleTrigger.REPEAT_INDEFINITELY, scanInterval);
			
			// Fill the data map
			jobTarget.getJobDataMap().put(JOB_TARGET, targetName);
						
            // Put target in schedule
            scheduler.scheduleJob(jobTarget, trTarget);
			msg = "ReplicationTargetJob scheduled for " + targetName +
				  ". Interval = " + scanInterval/1000 +" seconds.";
			Log.log(this, msg, 2, 80);
		} catch (Exception e) {
			msg = "Unable to start ReplicationTargetJob scheduled for " +
				  targetName + ": " + e.toString();
			Log.log(this, msg, 4, 80);
		}

	}

	protected void unScheduleTarget() {
		status |= 0x20;
		setStatus(status);
		try {
			String triggerName = getTargetTriggerName();
			scheduler.unscheduleJob(triggerName, "Replication");
			String msg = "ReplicationTargetJob stopped for " + targetName + ".";
			Log.log(this, msg, 2, 80);
		} catch (Exception e) {
			String msg = "Unable to stop ReplicationTargetJob  for " +
				  targetName + ": " + e.toString();
			Log.log(this, msg, 4, 80);
		}
	}

	private String getTargetTriggerName() {
		return TRIGGER_TARGET + targetName;
	}

	private String getTargetJobName() {
		return JOB_TARGET + targetName;
	}

	public void scanNow() {
		ConfigDB myDb = new ConfigDB();
		ReplTargets rts = (ReplTargets) myDb.replTargets.get(targetName);
		// Defaults to the stopped bit, so a target with no database row is never triggered.
		int myStatus = 0x20;
		if (rts != null)
			myStatus = rts.getStatus();
		myDb.close();
		
		if ((myStatus & 0x20) != 0)
			return;
		try {
			scheduler.triggerJob(getTargetJobName(), "Replication");
		} catch (Exception e) {
			String msg = "Unable to scan Target " + targetName +
					": " + e.toString();
			Log.log(this, msg, 4, 80);
		}
	}

	public int getTotalUpdates() {
		return nbUpdates;
	}

	public int getLastUpdates() {
		return nbUpdatesLast;
	}

	public Date getLastScan() {
		return lastScan;
	}

	public synchronized ReplError getLastError() {
		return lastError;
	}
	
	private synchronized void setLastError(ReplError lastError) {
		this.lastError = lastError;
	}
	
	private void setStatus(int newStatus) {
		// Reads the field status, not newStatus. Both callers assign newStatus to status first, so
		// the two match.
		if ((status & 4) != 0 ||
			(status & 8) != 0)
			scanInterval = errInterval * 1000;
		else
			scanInterval = operInterval * 1000;
		// Specify new status in replicationTargets table entry
		ConfigDB db = new ConfigDB();
		ReplTargets rt = (ReplTargets) db.replTargets.get(targetName);
		if (rt != null) {
			// Bits are ORed into the stored value, so this method can never clear a bit in the
			// table. It is called by scheduleTarget after clearing 0x20 locally, and the stored
			// 0x20 still remains.
			rt.setStatus(rt.getStatus() | newStatus);
			db.replTargets.update(rt);
		}
		db.close();
	}
	
	protected void execute() {
		theDb = new ConfigDB();
		if (!lockTarget(theDb, targetName)) {
			theDb.close();
			return;
		}
		// Check the status of the corresponding DB entry
		rt = (ReplTargets) theDb.replTargets.get(targetName);
		if (rt == null) {
			relTarget(theDb, targetName);
			theDb.close();
			return;
		}
		status = rt.getStatus();
		if ((status & 0x20) != 0) {
			relTarget(theDb, targetName);
			theDb.close();
			return;
		}
		// Check if a resync operation was not aborted and must be resumed
		resumeResynch = resynchInProgress(theDb, targetName);
		// Check again if there is a need to do a re-synch operation
		if ((status & 0x40) != 0 || resumeResynch) {
			status |= 0x40;
			// Specify new status in replicationTargets table entry
			rt.setActivity(2);
			theDb.replTargets.update(rt);
			// Prepare the resync queue
			if (!resumeResynch) {
				Log.log(this, "Starting re-synchronizaton for target " + targetName,
					2, 528);
				try {
					// Check if a custom procedure must be called to prepare resync
					CustomProcs cp = new CustomProcs();
					String sql = cp.getResyncProc(theDb);
					// Execute specific query
					if (sql != null)
						theDb.executeUpdate(sql);
					// And call the generic procedure to fill the ResyncQueue table
					String[] args = new String[1];
					// The name goes in as a quoted SQL literal, with embedded quotes doubled by
					// sqlLiteral.
					args[0] = ("'" + sqlLiteral(targetName) + "'");
					theDb.callProcedure(CustomProcs.getResyncProcName(), args);
				} catch (SQLException e) {
					error(16,
						"Unable to prepare for re-synchronizaton for target " + targetName,
						e, null);
					relTarget(theDb, targetName);
					theDb.close();
					return;
				}
			}
		} else {
			// Scan counters are refreshed from the table only for normal scans, not resyncs.
			lastScan = new Date();
			nbUpdates = rt.getUpdates();
			nbUpdatesLast = rt.getUpdatesSinceErr();
		}
		// Scan the queue and process the data
		boolean done = scanQueue();
		// Process result returned by scanQueue
		if (done) {
			// Queue is empty. Clear the error and re-sync status bits
			status &= ~0x5c;
			// and go back to the normal schedule if necessary
			if (scanInterval != operInterval * 1000) {
				scanInterval = operInterval * 1000;
				scheduleTarget();
			}
			
		} else {
			// Not finished.
			if ((status & 0x10) != 0) {
				// Set the shutdown status
				status |= 0x20;
				unScheduleTarget();
			} else if ((status & 4) != 0 ||
				(status & 8) != 0) {
				// Error. Switch to error schedule if not already done
				if (scanInterval != errInterval * 1000) {
					scanInterval = errInterval * 1000;
					scheduleTarget();
				}
			} else {
				// Reset to normal schedule if not already done
				if (scanInterval != operInterval * 1000) {
					scanInterval = operInterval * 1000;
					scheduleTarget();
				}
			}
		}

		// The target may have been shut down in the meantime.
		ReplTargets rt1 = (ReplTargets) theDb.replTargets.get(targetName);
		if (rt1 != null && (rt1.getStatus() & 0x20) != 0)
			status |= 0x20;
		// Specify new status in replicationTargets table entry
		rt.setStatus(status);
		rt.setActivity(3);
		theDb.replTargets.update(rt);
		// Unlock the target record
		relTarget(theDb, targetName);
		theDb.close();
	}

	private boolean scanQueue() {
		// Bit 2 is set and bit 1 cleared while a scan runs.
		status |= 2;
		status &= ~1;
		String queue;
		if ((status & 0x40) == 0)
			queue = QUEUE_TABLE;
		else
			queue = RESYNC_QUEUE_TABLE;
		// The resync bit chooses which table is read, counted and later trimmed.
		String query = "SELECT seq, created, opcode, payload " +
					 " FROM " + queue +
					 " WHERE target = '" + sqlLiteral(targetName) + "'" +
					 " ORDER BY seq";
		String countSQL = "SELECT count(*) " +
						" FROM " + queue +
						" WHERE target = '" + sqlLiteral(targetName) + "'";
		ResultSet result;
		try {
			result = theDb.executeQuery(countSQL);
			result.next();
			int count = result.getInt(1);
			// The connection is closed after counting; the loop below reopens it with
			// getConnection before every query or update.
			theDb.close();
			if (count == 0)
				return true;
		} catch (SQLException e) {
			error(16,
					"Unable to count records in replication queue", e, null);
			return false;
		}
		ArrayList items = null;
		// Process the queue in batches until it is empty or the lock time runs out
		while (true) {
			try {
				items = new ArrayList();
				minorStatus = 101;
				theDb.getConnection();
				// Caps each batch at nbreqs rows. Because sent rows are deleted before the next
				// pass, rereading the same query always yields the next batch.
				theDb.setMaxRows(nbreqs);
				result = theDb.executeQuery(query);
				while (result.next()) {
					QueueItem item = new QueueItem(result);
					items.add(item);
				}
				result.close();
			} catch (SQLException e) {
				// Unable to read the queue: release the lock and flag the error
				relTarget(theDb, targetName);
				error(16, "Unable to read replication queue", e, null);
				return false;

			} finally {
				if (theDb != null)
					theDb.close();
			}
			if (items.size() == 0) {
				return true;
			}
			// Make sure we talk to the right server.
			if (!oldTargetURL.equals(targetURL)) {
				remoteMessage = new RemoteMessage(targetURL);
				oldTargetURL = targetURL;
			}	
			// When a send fails, the batch stays queued and is resent on a later scan.
			if (!sendItem(items))
				return false;
			minorStatus = 103;
			// Get the latest sequence number
			QueueItem item = (QueueItem) items.get(items.size()-1);
			String upd = "DELETE FROM " + queue +
					   " WHERE seq <= " + item.seq + " AND target = ?";
			try {
				theDb.getConnection();
				theDb.executeUpdate(upd, new Object[] { targetName });
			} catch (SQLException e) {
				error(16, "Unable to update replication queue", e, null);
				relTarget(theDb, targetName);
				return false;			
			} finally {
				if (theDb != null)
					theDb.close();
			}
			// Update target status entry
			nbUpdates += items.size();
			nbUpdatesLast += items.size();
			// The row status is replaced by 2 alone. The local status word is written back at the
			// end of execute.
			rt.setStatus(2);
			rt.setUpdates(nbUpdates);
			rt.setUpdatesSinceErr(nbUpdatesLast);
			rt.setLastReplication(new Date());
			rt.setLastDMS(serverName);
			// Specify last activity
			if ((status & 0x40) != 0) {
				if (resynchInProgress(theDb, targetName))
					rt.setActivity(2);
				else
					rt.setActivity(1);
			} else {
				rt.setActivity(1);
			}			
			// Check if the time we are allowed to spend on one target has expired
			// Take a margin
			Date now = new Date();
			// Stops once now passes lockExpiration minus half the operations interval. With the
			// default 10 s interval the lock lasts 10 s from acquisition, so batching ends after
			// about 5 s, leaving time to write the status and release the lock before it expires.
			if (now.after(new Date(lockExpiration.getTime() - operInterval * 1000 / 2))) {
				return false;
			}
			// Check if the target has been shutdown
			if ((status & 0x20) != 0)
				return false;
		}
	}

	/**
	 * Builds one XML request wrapping every item. Each payload is inserted as-is, so it must
	 * already be well-formed XML or parsing fails with status 16.
	 */
	private boolean sendItem(ArrayList items) {
		// Check if all items were deleted
		if (items.size() == 0)
			return true;
		// Make up the request
		String xmlStr = "<" + REPL_HANDLER_NAME + " app='" + REPL_HANDLER_APP + "'>";
		for (int i=0; i<items.size(); i++) {
			QueueItem item = (QueueItem) items.get(i);
			xmlStr += "<req>" +
					  "<seq>" + item.seq + "</seq>" +
					  "<opcode>" + item.opcode + "</opcode>" +
					  item.payload +
					  "</req>";
		}
		xmlStr += "</" + REPL_HANDLER_NAME + ">";

		// Now send the request to update the database
		Document outXML = null;
		try {
			outXML = getXMLDoc(xmlStr);
		} catch (SAXException e) {
			error(16, "Unable to parse XML request", e, null);
			return false;
		}
		remoteMessage.reset();
		remoteMessage.putOutXML(outXML);
		minorStatus = 102;
		boolean ret = false;
		try {
			ret = remoteMessage.sendRequest();
		} catch (UnknownHostException e) {
			error(16, "Publisher Error", e, null);
			return false;
		} catch (MalformedURLException e) {
			error(16, "Publisher Error",e, null);
			return false;
		} catch (SAXException e) {
			error(16, "Publisher Error", e, null);
			return false;
		} catch (IOException e) {
			// I/O failures map to status 4, a communication error. Parse and addressing failures
			// map to 16.
			error(4, "Communication Error", e, null);
			return false;
		}
		if (!ret)
			processError(remoteMessage);
		return ret;
	}
		
	private Document getXMLDoc(String xmlStr) throws SAXException {
		StringReader readerXML = new StringReader(xmlStr);
		DOMParser parser = new DOMParser();
		InputSource srcXML = new InputSource(readerXML);
		try {
			parser.parse(srcXML);
		} catch (IOException e) {
			Log.log(this, e.toString(), 8, 2576);
			throw new SAXException("IOException while parsing XML string");
		}
		Document outXML = parser.getDocument();
		return outXML;
	}

	/**
	 * Status 16 is used for database and request faults, 8 for remote replies, and 4 for
	 * communication faults. Without an exception, newErr must be non-null.
	 */
	private void error(int newStatus, String msg, Exception e, ReplError newErr) {
		String errMsg = msg;
		String exMsg = "";
		ReplError replErr = null;
		int keyw = 528;
		if (e != null) {
			exMsg = e.toString();
			errMsg += ":\n" + exMsg;
			keyw += 2048;
			replErr = new ReplError(0, "", msg, exMsg, new Date(), serverName);
		} else
			replErr = newErr;
		
		// Check if we've been in this state before and we are still in it.
		// In such case, just generate a warning.
		if ((status & newStatus) != 0 && lastError != null &&
			lastError.getHttpCode() == replErr.getHttpCode() &&
			lastError.getMessage().equals(replErr.getMessage()) &&
			lastError.getDetails().equals(replErr.getDetails()))
			Log.log(this, errMsg, 1, keyw);
		else
			Log.log(this, errMsg, 8, keyw);
		lastError = replErr;
		status |= newStatus;
		// Reset number of updates since last error
		nbUpdatesLast = 0;
		// Log error in the replicationTargets table entry
		// Specify new status in replicationTargets table entry
		rt = (ReplTargets) theDb.replTargets.get(targetName);
		if (rt != null) {
			// The row gets newStatus only, replacing any other bits it held.
			rt.setStatus(newStatus);
			rt.setErrorMsg(replErr.getMessage());
			rt.setErrorDet(replErr.getDetails());
			rt.setErrorReas(replErr.getReason());
			rt.setErrorHttp(replErr.getHttpCode());
			rt.setErrorTime(replErr.getTime());
			rt.setErrorDMS(replErr.getServer());
			rt.setUpdatesSinceErr(0);
			theDb.replTargets.update(rt);
		}
	}

	/**
	 * Missing reason, errmsg or details become empty strings, so error's equals checks never see
	 * null.
	 */
	private void processError(RemoteMessage remoteMessage) {
		int code = remoteMessage.getStatusCode();
		String reason = remoteMessage.getReasonPhrase();
		if (reason == null)
			reason = "";
		String errmsg = remoteMessage.getInArgument("errmsg");
		if (errmsg == null)
			errmsg = "";
		String details = remoteMessage.getInArgument("details");
		if (details == null)
			details = "";
		ReplError err = new ReplError(code, reason, errmsg, details, new Date(), serverName);
		String msg = "ERROR in DB remote request: " + code + "  " + reason + "\n" +
				"errmsg = " + errmsg + "\n" +
				"details = " + details;
		error(8, msg, null, err);
	}

	/**
	 * Closes theDb in all cases. Callers reopen it through getConnection or the next call.
	 */
	private boolean resynchInProgress(ConfigDB theDb, String targetName) {
		String sql;
		ResultSet result;

		// Check if we were in the middle of the re-synch when we were stopped.
		boolean theResume = false;
		try {
			sql = "select count(*) from " + RESYNC_QUEUE_TABLE + 
				" where target = '" + sqlLiteral(targetName) + "'";
			int count = 0;
			result = theDb.executeQuery(sql);
			if (result.next())
				count = result.getInt(1);
			theResume = (count > 0);
		} catch (SQLException e) {
			error(16,
				"Unable to count records in resynch queue", e, null);
		} finally {
			if (theDb != null)
				theDb.close();
		}
		return (theResume);
	}

	/*
	 * Lock a target record.
	 * Insert the request using the target/servername as key in a table
	 * that allows only one row for a primary key. The insert will fail if a
	 * lock exist already. Use the expiration date to delete any leftovers.
	 */
	private boolean lockTarget(ConfigDB theDb, String targetName) {
		String msg;
		if (debugLocks) {
			msg = "Server " + serverName + " asking for Lock on target " +
					targetName;
			Log.log(this, msg, 1, 16);
		}
		// Now try to lock the target queue.
		String sql = "INSERT INTO TargetLocks " +
		" (target, server, expiration) " +
		" VALUES (?, ?, ?)";
		// First, try the insert twice. If it does not work cleanup with a delete
		int added = 0;
		// Prepare the db operations
		String delete = "DELETE FROM TargetLocks "
			+ " WHERE target = ? AND "
			+ "  expiration < ?";
		int loopCnt = 0;
		Date now = new Date();
		do {
			try {
				// The lock row expires one operations interval after acquisition. Another server's
				// delete in lockTarget only removes rows whose expiration is already past, so a
				// live lock blocks other servers until then.
				Timestamp ts = new Timestamp(now.getTime() + operInterval * 1000);
				lockExpiration = new Date(now.getTime() + operInterval * 1000);
				Object[] values = new Object[3];
				values[0] = targetName;
				values[1] = serverName;
				values[2] = ts;
				added = theDb.executeUpdate(sql, values);
			} catch (SQLException e) {
				// Ok, try to cleanup and if nothing changes just return.
				try {
					// Only rows for this target that expired before now are removed, whichever
					// server left them. A lock still held makes the delete affect zero rows, which
					// ends the attempt.
					Timestamp ts = new Timestamp(now.getTime());
					Object[] values = new Object[2];
					values[0] = targetName;
					values[1] = ts;
					int deleted = theDb.executeUpdate(delete, values);
					// Check that we did delete something and try again
					if (deleted == 0) {
						if (debugLocks) {
							msg = "Server " + serverName + " failed to get Lock on target " +
							targetName;
							Log.log(this, msg, 1, 16);
						}	
						return false;
					}
						
				} catch (SQLException e1) {
					error(16,
						"Unable to release expired lock on replication queue", e1, null);
				}
			}
		} while (++loopCnt < 2 && added == 0);
		if (debugLocks) {
			if (added == 1)
				msg = "Server " + serverName + " gets Lock on target " +
						targetName;
			else
				msg = "Server " + serverName + " failed to get Lock on target " +
						targetName;
			Log.log(this, msg, 1, 16);
		}
		return (added == 1);
	}


	/*
	 * Release a target record.
	 * Just delete the entry in the lock table
	 */
	private void relTarget(ConfigDB theDb, String targetName) {
		String msg;
		String sql = "DELETE FROM TargetLocks " +
						" WHERE target = ?" +
						" AND server = ?";
		try {
			Object[] values = new Object[2];
			values[0] = targetName;
			values[1] = serverName;
			theDb.executeUpdate(sql, values);
			if (debugLocks) {
				msg = "Server " + serverName + " releases Lock on target " +
						targetName;
				Log.log(this, msg, 1, 16);
			}			
		} catch (SQLException e) {
			error(16,
					"Unable to release lock on replication queue", e, null);
		}
	}

	private String getServerName() {
		return PropertiesManager.getInstance().getProperty("server.name");		
	}



	/*
	 *	Get selected/active target's smallest/largest sequence number.
	 */
	public int getReplSequence(boolean first)
	{
		// Returns -1 when the queue is empty or the min/max is not positive.
		int ret = -1;
		// first determine what queue we're interested in.		
		String queue = ((status & 0x40) == 0 ? QUEUE_TABLE : RESYNC_QUEUE_TABLE );
		String minMax = (first ? "min" : "max" );
		String query = "SELECT " + minMax + "(seq) "
		+ " FROM " + queue
		+ " WHERE target = '" + sqlLiteral(targetName) + "'";

		try {
			ResultSet result = theDb.executeQuery(query);
			if (result.next()) {
				int seq = result.getInt(1);
				if (seq > 0) {
					ret = seq;
				}
			}
		} catch (SQLException e) {
			error(16,
					"Unable to access records in replication queue", e, null);
		}
		return (ret);
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
