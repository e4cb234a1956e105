package net.syralia.dbrepl;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.syralia.dp.api.Extension;
import net.syralia.dp.db.ClusterNotifier;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomEntityDB;
import net.syralia.dp.db.ReplTargets;
import net.syralia.util.db.Notifiable;
import net.syralia.util.db.Notifier;
import net.syralia.util.log.Log;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ReplMonitor implements IReplMonitor, Extension, Notifiable {
	
	// In seconds.
	private static final String TARGET_SCAN_INTV = "server.dbrep.targets";
	private static final String TARGET_SCAN_INTV_DEF = "600";
	private static final int TARGET_COMPL_INTV = 1;
	private static final String DEVICE_TYPE = "unknown";
	private static final String APPL_NAME = "Replication Monitor";
	
	private static final String JOB_MTR = "Monitor";
	private static final String TRIGGER_MTR = "trMonitor";
	private HashMap <String, ReplTarget> targets = null;
	private String replIsm = null;
	private String replEntity = null;
	private String targetAttr = null;
	private String targetURLAttr = null;
	private static ReplMonitor instance = null;
	private Scheduler scheduler = null;
	private Notifier notifier = null;

	private static final String THREAD_NAME = "dbRepl_";
	/**
	 * Read once per instance. A non-numeric system property throws NumberFormatException during
	 * construction.
	 */
	private int scanIntv = Integer.parseInt(System.getProperty(TARGET_SCAN_INTV, TARGET_SCAN_INTV_DEF));
	

	private ReplMonitor() {
		super();
		try {
			StdSchedulerFactory sf = new StdSchedulerFactory();
			scheduler = sf.getScheduler();
		} catch (Exception e) {
			String msg = "Unable to create ReplMonitor: " + e.toString();
			Log.log(this, msg, 4, 80);
			throw new RuntimeException(msg);
		}
		targets = new HashMap<String, ReplTarget>();
		notifier = ClusterNotifier.getInstance();
		// Registering here lets cluster notifications reach this instance from creation on.
		notifier.register(this);
	}
	
	public static ReplMonitor getInstance() {
		if (instance == null)
			instance = new ReplMonitor();
		return instance;
	}
	
	public void start() {
		try {
			// Remove existing Jobs if they are already registered.
			scheduler.unscheduleJob(TRIGGER_MTR, "Replication");

	        JobDetail jobStats = new JobDetail(JOB_MTR, "Replication", ReplMonitorJob.class);
	        // The trigger fires immediately and then every scanIntv seconds, converted to
	        // milliseconds. The default of 600 gives 600000 ms.
	        SimpleTrigger trStats = new SimpleTrigger(TRIGGER_MTR, "Replication", JOB_MTR, "Replication",
	            new Date(), null, SimpleTrigger.REPEAT_INDEFINITELY, scanIntv * 1000); 
			
	        scheduler.scheduleJob(jobStats, trStats);
			Log.log(this, "ReplicationMonitorJob scheduled. Interval = " + scanIntv + " seconds.", 2, 80);
			
		} catch (Exception e) {
			Log.log(this, "Unable to start ReplMonitorJob: " + e.toString(), 4, 80);
		}
	}

	/**
	 * Checks whether new targets need to be initialized.
	 */
	protected void execute() {
		// Load targets from the configuration
		// If new, instantiate and run replication
		//
		String queryTarget = "SELECT ism, entity, name FROM CustomAttr WHERE repType = 2 AND type !='_CORE'";
		String queryURL = "SELECT ism, entity, name FROM CustomAttr WHERE repType = 4 AND type !='_CORE'";
		
		ConfigDB theDb = null;
		CustomEntityDB cedb;

		ResultSet result;
		Document doc = null;
		String urlIsm = null;
		String urlEntity = null;
		
		try {
			// Read the target and url names.
			theDb = new ConfigDB();
			cedb = new CustomEntityDB();
			theDb.getConnection();
			// The replication attribute names are read from the configuration only once. Later
			// scans reuse the cached replIsm, replEntity, targetAttr and targetURLAttr until replIsm
			// is null again.
			if (replIsm == null) {
				result = theDb.executeQuery(queryTarget);
				if (result.next()) {
					replIsm = result.getString(1).trim();
					replEntity = result.getString(2).trim();
					targetAttr = result.getString(3).trim();
					result = theDb.executeQuery(queryURL);
					if (result.next()) {
						urlIsm = result.getString(1).trim();
						urlEntity = result.getString(2).trim();
						targetURLAttr = result.getString(3).trim();
						// The name attribute and the URL attribute must belong to the same ism and
						// entity. Otherwise the scan stops and replIsm is cleared, so the next scan
						// reads the configuration again.
						if (urlIsm.equals(replIsm) && urlEntity.equals(replEntity)) {
							// OK
						} else {
							Log.log(this, "Ill configured Replication Targets.\n target ism = " + replIsm
									+ ", entity = " + replEntity + "\n URL ism = " + urlIsm + ", entity = "
									+ urlEntity, 8, 80);
							replIsm = null;
							return;
						}
					} else {
						Log.log(this, "Missing TargetURL attribute.", 8, 80);
						replIsm = null;
						return;
					}
				} else {
					// With no configuration, replIsm stays null and every later scan queries
					// again.
					Log.log(this, "No Database Replication Configured.", 1, 80);
				}
			}				
			theDb.close();
			
			if (replIsm != null) {
				// Get current list of targets
				doc = cedb.getEntityXML(replEntity, replIsm);
				// Scan them
				ArrayList<ReplTarget> newTargets = getTargets(doc);
				HashSet newTargetNames = new HashSet();
				ReplTarget oldRT;
				// Process them
				for (int i = 0; i < newTargets.size(); i++) {
					ReplTarget newRT = newTargets.get(i);
					String newTargetName = newRT.getTargetName();
					newTargetNames.add(newTargetName);
					if (! targets.containsKey(newTargetName)) {
						Log.log(this, "new target " + newTargetName, 1, 80);
						// add new entry to hash table.
						targets.put(newTargetName, newRT);
						// check if status is suspended before scheduling target
						ReplTargets rt = (ReplTargets)theDb.replTargets.get(newTargetName);
						if (rt == null) {
							rt = new ReplTargets(newTargetName);
							theDb.replTargets.add(rt, false);
						}
						// Bit 0x20 is the suspend flag. A newly discovered target is only
						// scheduled when that bit is clear. A target suspended before a restart
						// therefore stays suspended, and it is still added to the map.
						if ( (rt.getStatus() & 0x20) == 0) {
							resumeTarget(newTargetName);
						}
					} else {
						// existing entry
						oldRT = targets.get(newTargetName);
						// check if URL is different
						if (! oldRT.getTargetURL().equals(newRT.getTargetURL())) {
							Log.log(this, "new URL for target " + newTargetName + ", old URL = "
								+ oldRT.getTargetURL() + ", new URL = "
								+ newRT.getTargetURL(), 1, 80 );

							// The new entry replaces the old one before resumeTarget(). That call
							// looks the target up by name and broadcasts the new URL. A suspended
							// target stays suspended and takes the new URL when it is resumed.
							targets.remove(newTargetName);
							targets.put(newTargetName, newRT);
							if ((getStatus(newTargetName) & 0x20) == 0)
								resumeTarget(newTargetName);
						}
						// do nothing
					}
				}
				// Remove targets that are no longer in the list from the hash table.
				// compare map to array
				Set <String> oldTargets = new HashSet<String>(targets.keySet());

				// Do the set theory
				oldTargets.removeAll( newTargetNames );

				// Targets no longer in the entity XML are stopped, dropped from the map, and have
				// their database row deleted.
				if (oldTargets.size() > 0) {
					Iterator iter = oldTargets.iterator();
					while (iter.hasNext()) {
						String oldTargetName = (String)iter.next();
						Log.log(this, "removing target " + oldTargetName, 1, 80);
						// stop and unschedule the ReplTarget entry
						stopTarget(oldTargetName);
						// remove the target from the table
						targets.remove(oldTargetName);
						// Remove entry from ReplTargets table.
						ReplTargets rt = new ReplTargets(oldTargetName);
						// The row is deleted after stopTarget() has written the suspended status
						// and notified the cluster.
						theDb.replTargets.delete(rt);
					}
				}
			}
		} catch (Exception e) {
			Log.log(this, "Unable to read list of targets.\n" + e.toString(), 8, 80);
			return;
		} finally {
			if (theDb != null)
				theDb.close();
		}
	}
	
	/**
	 * Sets the scanning (operation) interval for all targets.
	 * This scanning will trigger replication if a trigger has occured on the appliance.
	 * @param operationInterval
	 */
	public void setOperationScanInterval(int operationInterval) {
		// The interval is stored on ReplTarget for all targets, and each target is then
		// rescheduled so that the change takes effect.
		ReplTarget.setOperationScanInterval(operationInterval);
		// reschedule all jobs
		Iterator iter = targets.values().iterator();
		while (iter.hasNext()) {
			ReplTarget rt = (ReplTarget)iter.next();
			rt.rescheduleTarget();
		}
	}

	/**
	 * Sets the error scanning interval for all targets.
	 * @param errorInterval
	 */
	public void setErrorScanInterval(int errorInterval) {
		ReplTarget.setErrorScanInterval(errorInterval);
		// reschedule all jobs
		Iterator iter = targets.values().iterator();
		while (iter.hasNext()) {
			ReplTarget rt = (ReplTarget)iter.next();
			rt.rescheduleTarget();
		}
	}
	
	/**
	 * Sets the targets scan interval to new value.
	 * @param interval  the scan interval in seconds.
	 */
	public void setTargetScanInterval(int interval) {
		// The new interval applies from the restart, which fires at once.
		scanIntv = interval;
		// restart ReplMonitorJob with new interval
		start();
		
	}
	
	/**
	 * Get the targets scan interval in seconds.
	 */
	public int getTargetScanInterval() {
		return scanIntv;
	}
	
	private ArrayList<ReplTarget> getTargets(Document doc) {
		ArrayList <ReplTarget> ret = new ArrayList<ReplTarget> ();
		Element rootElement = doc.getDocumentElement();
		// Each element named by targetAttr yields one target. Its URL comes from the sibling
		// element named by targetURLAttr.
		NodeList nodes = rootElement.getElementsByTagName(targetAttr);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node argNode = nodes.item(i);
			String name = getElementText(argNode);
			argNode = getSibling(argNode, targetURLAttr);
			String urlStr = (argNode == null ? null : getElementText(argNode));
			// Targets whose URL element is missing or empty are skipped.
			if (urlStr != null && ! urlStr.equals("")) {
				ret.add(new ReplTarget(name, urlStr));
			}
		}
		return ret;
	}
	
	protected String getElementText(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only the first Text child is returned, so text split across several nodes is cut
			// short. null is returned when there is no text child.
			if (n instanceof Text) {  // If it is a Text node, abort the search and return.
				return n.getNodeValue();
			}
		} // end of for ()
		return null;
	}

	protected Node getSibling(Node node, String sibling) {
		Node parent = node.getParentNode();
		// The search starts at the parent's first child. The first element with the given name is
		// returned, which may be the node itself.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				if (n.getNodeName().equals(sibling))
					return n;
			}
		} // end of for ()
		return null;
	}

	public synchronized void scanTargets() {
		try {
			// Runs the monitor job once right away, outside its repeating schedule.
			scheduler.triggerJob(JOB_MTR, "Replication");
		} catch (Exception e) {
			Log.log(this, "Unable to scan Tergets: " + e.toString(), 4, 80);
		}
	}
	
	/**
	 * Get a list of names of the targets.
	 * 
	 * @return a list of the target names.
	 */
	public Iterator getReplicationTargets() {
		Set <String> targetNames = new HashSet<String>(targets.keySet());
		return targetNames.iterator();
	}
	
	
	/**
	 * Scans a particular target and run it.
	 */
	public void scanQueue(String target) {
		ReplTarget rt = getTarget(target);
		if (rt != null) {
			rt.scanNow();
		}
	}

	/**
	 * Scans a particular target and run it.
	 */
	protected void executeTarget(String target) {
		ReplTarget rt = getTarget(target);
		if (rt != null) {
			rt.execute();
		}
	}

	/**
	 * Returns the number of successfully updated replication requests existing for this target.
	 * @param target the target's name
	 * @return the number of successfully updated replication requests or 0 if the target is unknown.
	 * 
	 */
	public int getNbCompletedRequests(String target) {
		ConfigDB theDb = new ConfigDB();
		// Each query reads the database row through a new ConfigDB, not the in-memory target map.
		ReplTargets rt = (ReplTargets)theDb.replTargets.get(target);
		int ret = 0;
		if (rt != null) {
			ret = rt.getUpdates();
		}
		return ret;
	}
	
	/**
	 * Returns the number of successfully updated replication requests since last error for this target.
	 * @param target the target's name
	 * @return the number of successfully updated replication requests since the last error, or 0 if the
	 * 			 target is unknown.
	 */
	public int getNbLastCompletedRequests(String target) {
		ConfigDB theDb = new ConfigDB();
		ReplTargets rt = (ReplTargets)theDb.replTargets.get(target);
		int ret = 0;
		if (rt != null) {
			ret = rt.getUpdatesSinceErr();
		}
		return ret;
	}
	
	/**
	 * Get the last error that occurred on this target.
	 * @param target the target's name
	 * @return a ReplError object containing info on the last occurred error.
	 */
	public ReplError getLastError(String target) {
		ConfigDB theDb = new ConfigDB();
		ReplTargets rt = (ReplTargets)theDb.replTargets.get(target);
		ReplError re = null;
		// A ReplError is built only when an error time is recorded, and otherwise null is
		// returned.
		if (rt != null && rt.getErrorTime() != null) {
			re = new ReplError(rt.getErrorHttp(), rt.getErrorReas(), rt.getErrorMsg(), rt.getErrorDet(),
					rt.getErrorTime(), rt.getErrorDMS());
		}
		return re;
	}

	/**
	 * Return the present status of a replication target.
	 * @param target the target name.
	 * @return a constant indicating the status of the target, or 0 if the target is unknown.
	 */
	public int getStatus(String target) {
		ConfigDB theDb = new ConfigDB();
		ReplTargets rt = (ReplTargets) theDb.replTargets.get(target);
		int status = 0;
		if (rt != null) {
			status = rt.getStatus();
		}
		return status;
	}

	/**
	 * Return the present activity of a replication target.
	 * @param target the target name.
	 * @return a constant indicating the activity of the target, or 3 if the target is unknown.
	 * 
	 */
	public int getActivity(String target) {
		ConfigDB theDb = new ConfigDB();
		ReplTargets rt = (ReplTargets) theDb.replTargets.get(target);
		// 3 is the activity reported for an unknown target.
		int activity = 3;
		if (rt != null) {
			activity = rt.getActivity();
		}
		return activity;
	}

	/**
	 * Return the time the last full Replication was completed on this target.
	 * @param target the target name.
	 * @return A Date indicating the time of the latest successful replication.
	 * 
	 */
	public Date getLastReplication(String target) {
		ConfigDB theDb = new ConfigDB();
		ReplTargets rt = (ReplTargets) theDb.replTargets.get(target);
		Date ret = null;
		if (rt != null) {
			ret = rt.getLastReplication();
		}
		return ret;
	}
	
	/**
	 * Return the DMS Server to which the last replication was done.
	 * @param target the target name.
	 * @return a String with server URL. Null if undetermined.
	 */
	public String getLastServer(String target) {
		ConfigDB theDb = new ConfigDB();
		ReplTargets rt = (ReplTargets) theDb.replTargets.get(target);
		String ret = null;
		if (rt != null) {
			ret = rt.getLastDMS();
		}
		return ret;
	}
	
	/**
	 * Not implemented for now.
	 */
	public int getMinorStatus(String target) {
		return 0;
	}
	
	/**
	 * Stops replication to one particular target.
	 */
	public void stopTarget(String target) {
		// Write Target status in database to SUSPENDED
		ConfigDB theDb = new ConfigDB();
		ReplTargets rt = (ReplTargets)theDb.replTargets.get(target);
		if (rt != null) {
			rt.setStatus(32);
			theDb.replTargets.update(rt);
		}
		// notify cluster
		Notification notif = new Notification(target, 32, null);
		notifier.notifyAll(getId(), notif);
	}

	/**
	 * Starts replication to one particular target.
	 */
	public void resumeTarget(String target) {
		// Write Target status to INITIALIZED
		ConfigDB theDb = new ConfigDB();
		ReplTargets rts = (ReplTargets)theDb.replTargets.get(target);
		if (rts != null) {
			int status = rts.getStatus();
			// Clearing only the suspend bit keeps any other status bits. For example, 0x22 becomes
			// 0x02, while 0x20 becomes 0 and is then set to 2 (INITIALIZED) on the next line.
			status = status & ~0x20; // remove suspend bit.
			if (status == 0) {status = 2;}
			rts.setStatus(status);
			theDb.replTargets.update(rts);
		}
		// notify cluster
		ReplTarget rt = getTarget(target);
		// Status 2 carries the current URL so that receivers update the target before scheduling
		// it.
		Notification notif = new Notification(target, 2, rt.getTargetURL());
		notifier.notifyAll(getId(), notif);
	}
	
	/**
	 * Resyncs a target.
	 * 
	 */
	public void resyncTarget(String target) {
		// Get the ReplTarget instance
		ReplTarget rt = getTarget(target);
		rt.resyncTarget();
	}
	
	/**
	 * This method replicates content to a specific target.
	 * While waiting for replication to finish on the specified target, this methods checks the status of the
	 * 	 target every second. The sequence number of the target must be > to the one observed when replication
	 * 	 was first initiated. If the target did not enter an error or suspended state during the wait
	 * 	 and the sequence has incremented, replicate returns true.
	 * @param targetURL the URL of the target to be replicated to.
	 * @return true if the operation was successfully completed or the target is unknown. false if not.
	 */
	public synchronized boolean replicateTargetWait(String targetURL) {
		ReplTarget rt = null;
		// Search through list of targets to find this one.
		Iterator targetsIter = targets.values().iterator();
		while (targetsIter.hasNext()) {
			ReplTarget rtnext = (ReplTarget)targetsIter.next();
			// This is a linear search, and the first target with an equal URL wins.
			if (rtnext.getTargetURL().equals(targetURL)) {
				rt = rtnext;
				break;
			}
		}
		// A URL that matches no known target counts as success, as the javadoc states.
		if (rt == null) {
			return true;
		}
		boolean success = true;
		// A sequence of -1 skips the replication and returns true.
		int seq = rt.getReplSequence(false);
		int newSeq = 0;
		int status = 0;
		if (seq != -1) {
			// Trigger replication on this thread
			rt.scanNow();
			// Wait for notification or for wait timeout of 1 second
			do {
				// notifyAll may have killed our wait, let's go on
				try {
					// Wakes at least once a second to poll, even if notifyAll() never comes.
					wait(1000);
				}catch (InterruptedException e) { Thread.currentThread().interrupt(); success = false; }
				newSeq = rt.getReplSequence(true);
				// check status
				status = rt.getStatus();
				if ((status & 16) != 0
					|| (status & 4) != 0
					|| (status & 8) != 0
					|| (status & 0x20) != 0) {
					success = false;
				}
			} while (success && (newSeq != -1) && (newSeq <= seq));
		}
		return success;
	}
	
	
	/**
	 * Unknown names throw IllegalArgumentException rather than returning null.
	 */
	private ReplTarget getTarget(String target) {
		ReplTarget rt = targets.get(target);
		if (rt == null) {
			throw new IllegalArgumentException("Unknown target " + target);
		}
		return rt;
	}
	
	
	
	/*
	 * Notifiable Methods
	 */

	/* (non-Javadoc)
	 * @see net.syralia.dp.api.Extension#getId()
	 */
	public String getId() {
		// The class name serves as the id under which cluster notifications are sent and received.
		return this.getClass().getName();
	}

	/* (non-Javadoc)
	 * @see net.syralia.util.db.Notifiable#notify(java.io.Serializable)
	 */
	public void notify(Serializable argument) {
		Notification n = (Notification)argument;
		ReplTarget rt = targets.get(n.targetName);
		if (rt == null) {
			Log.log(this, "Unable to find Notification target: " + n.targetName, 4, 16);
			return;
		}
		// These status values mirror the ones sent by resumeTarget (2) and stopTarget (32). Any
		// other value is only logged.
		switch(n.status) {
		case 2:
			// The URL is set before scheduling so that the first scan uses the new address.
			rt.setTargetURL(n.url);
			rt.scheduleTarget(); // will implicitly kick off the scanning
			break;			
		case 32:
			rt.unScheduleTarget();
			break;
		default:
			Log.log(this, "Unable to process Notification: status = " + n.status, 4, 16);
			break;
		}
	}

}
