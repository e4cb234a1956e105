package net.syralia.dbrepl;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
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

public class ReplMonitor
  implements IReplMonitor, Extension, Notifiable
{
  // Seconds between exeuction of Scan Targets (in Monitor).
  private static final String TARGET_SCAN_INTV = "server.dbrep.targets";
  private static final String TARGET_SCAN_INTV_DEF = "600"; // Default.
  private static final int TARGET_COMPL_INTV = 1;
  private static final String DEVICE_TYPE = "unknown";
  private static final String APPL_NAME = "Replication Monitor";

//*****************************************************************************
//* Data Members
//*****************************************************************************

  // Map containing all targets. 
  private HashMap targets = null;
  // Replication ISM.
  private String replIsm = null;
  // Replication Entitiy.
  private String replEntity = null;
  // Name of Target attribute.
  private String targetAttr = null;
  // Name of TargetURL attribute.
  private String targetURLAttr = null;
  // Singleton instance.
  private static ReplMonitor instance = null;
  // Quartz scheduler
	private Scheduler scheduler = null;
  // Component Notifier.
  private Notifier notifier = null;

	// Job Name
	private static final String JOB_MTR = "Monitor";
	// Trigger Name
	private static final String TRIGGER_MTR = "trMonitor";
  
	// Thread name
	private final static String THREAD_NAME = "dbRepl_";
	// Number of seconds between execution of Monitor.
	private int scanIntv = Integer.parseInt(System.getProperty(TARGET_SCAN_INTV,TARGET_SCAN_INTV_DEF));
  
  
//*****************************************************************************
//* Constructor
//*****************************************************************************
    
  private ReplMonitor()
  {

	  try {
			// If the scheduler cannot be obtained, construction fails with a RuntimeException, so
			// getInstance() throws and no instance is stored.
			scheduler = new StdSchedulerFactory().getScheduler();
		} catch (Exception ex) {
			String lv_msg =  "Unable to create ReplMonitor: "+ex.toString(); 
			Log.log(this, lv_msg,  4, 80);
			throw new RuntimeException(lv_msg);
		}
	
    // Create the Target map.
    targets = new HashMap();

    // Get the Component notifier.
    notifier = ClusterNotifier.getInstance();
    // Register with it.
    notifier.register(this);
  }

//*****************************************************************************
//* Extension API
//*****************************************************************************
  
	/**
	 * Get the singleton instance of the ReplMonitor.
	 */
	public static ReplMonitor getInstance() 
  {
    // The instance is created on first use. Its constructor registers with the cluster notifier,
    // so only the first call registers.
    if (instance == null)
      instance = new ReplMonitor();

    return instance;
	}

  /**
   * Start the Monitor.
   */
	public void start()
  {
    try
    {
	    //**************************
	    //* Create the job mtr.
	    //**************************
	
	    // Remove the previous trigger (if it exists).
	    scheduler.unscheduleJob(TRIGGER_MTR, "Replication");
	    
			// Create a job.
	    JobDetail job = new JobDetail(JOB_MTR,"Replication",ReplMonitorJob.class);
	    // And finally schedule the job.
	    SimpleTrigger trigger = new SimpleTrigger(TRIGGER_MTR,"Replication", JOB_MTR,"Replication",new Date(), null, SimpleTrigger.REPEAT_INDEFINITELY, scanIntv*1000);
	    
	    scheduler.scheduleJob( job, trigger);
	    Log.log(this, "ReplicationMonitorJob scheduled. Interval = "+scanIntv+" seconds.", 2, 80);

    }
    catch (Exception ex)
    {
      // A scheduling failure is only logged, so the monitor may stay unscheduled without the
      // caller knowing.
      Log.log(this, "Unable to start ReplMonitorJob: "+ex.toString(),  4, 80);
    }
  } 
  
  
  
  /**
   * Execute the Monitor.
   */
  protected void execute()
  {
    // Database queries. 
    String query_repl_ism = 
      "SELECT ism, entity, name FROM CustomAttr "+
      "WHERE repType = 2 AND type !='_CORE'";
    String query_repl_url = 
      "SELECT ism, entity, name FROM CustomAttr "+
      "WHERE repType = 4 AND type !='_CORE'";
    
    ConfigDB db = null;
    CustomEntityDB ddb = null;
    
    try
    { 
      //*******************************************************************
      //* Get the replication ISM and TargetURL attribute (once).
      //******************************************************************* 
      db = new ConfigDB();
      ddb = new CustomEntityDB();
      // Get a connection to the database.
      db.getConnection();
      
      // If we dont have the ISM and the Target yet.
      if (replIsm == null)
      {
        // The ISM, entity and attribute names are looked up only while replIsm is still null. Once
        // it is set, later runs go straight to the target comparison. Only the first row of each
        // query is used.
        ResultSet rs = db.executeQuery(query_repl_ism);
        // If we received a replication ism.
        if (rs.next())
        {
          // Get the ism and the name of the target attribute.
          replIsm = rs.getString(1).trim();
          replEntity = rs.getString(2).trim();
          targetAttr = rs.getString(3).trim();
          
          // Now lets get the target URL attribute.
          rs = db.executeQuery(query_repl_url);
          // If we received a URL to the target.
          if (rs.next())
          {
            // Get the ism, entity and the name of the target attribute.
            String ism = rs.getString(1).trim();
            String entity = rs.getString(2).trim();
            targetURLAttr = rs.getString(3).trim();
            
            // Just to make sure, compare if  both have the same ism.
            if (!ism.equals(replIsm) || !entity.equals(replEntity))
            {
              // The Target and TargetURL attributes must belong to the same ISM and entity. If
              // they do not, this run stops before any target is added or removed, and the next
              // run looks them up again.
              Log.log(this, "Ill configured Replication Targets.\n"+
                " target ism = "+replIsm+", entity = "+replEntity+
                "\n URL ism = "+ism+", entity = "+entity,
                8, 80);
              replIsm = null;
              return;
            }
          }
          // No TargetURL attribute configured.
          else
          {
            Log.log(this, "Missing TargetURL attribute.",  8, 80);
            replIsm = null;
            return;
          }
        }
        // No replication configured.
        else
        {
          // With nothing configured, replIsm stays null, so the next run queries again and the
          // target scan below is skipped.
          Log.log(this, "No Database Replication Configured.",  1, 80);
        }
      }
      db.close(); 
      //*****************************************************
      //* Begin to examine the existing targets.
      //*****************************************************
      if (replIsm != null)
      {
        // Get all replication targets for this entity.
        ArrayList newTargets = getTargets(ddb.getEntityXML(replEntity,replIsm));
        // Create a set to hold the names of the targets coming in.
        HashSet currentKeys = new HashSet();
        
        for (int i = 0; i < newTargets.size(); i++)
        {
          // Get an entry
          ReplTarget myTargetE = (ReplTarget) newTargets.get(i);
          // Add the target name to the current set.
          String myTargetName = myTargetE.getTargetName();
          // Every name seen in this scan is collected here. Any stored name missing from this set
          // is treated as removed below. A target skipped by getTarets for an empty URL is
          // therefore also treated as removed.
          currentKeys.add(myTargetName);
          
          //***************************************************************************
          //* Now we check if this target is new or if its URL has changed.
          //*****************************************************************************
          // If it's not in the stored targets, the target is new.
          if (!targets.containsKey(myTargetName))
          {
            Log.log(this, "new target "+myTargetName, 1, 80);
            // Add it to the storage.
            targets.put(myTargetName,myTargetE);
            //**************************************************
            //* Create targetInfo if first time.
            //**************************************************
            ReplTargets targetInfo = (ReplTargets) db.replTargets.get(myTargetName);
            // First Time.
            if (targetInfo == null)
            {
              // The record is inserted only when none exists for this name, so existing counters
              // and status are kept.
              targetInfo = new ReplTargets(myTargetName);
              // Insert a record.
              db.replTargets.add(targetInfo,false);
            }
            //**************************************************
            //* Schedule if not paused.
            //**************************************************
            if ((targetInfo.getStatus() & 0x20) == 0)
              resumeTarget(myTargetName);
          }
          // If its already known, it is maybe a new URL.
          else
          {
            ReplTarget myTarget = (ReplTarget) targets.get(myTargetName);
            if (!myTarget.getTargetURL().equals(myTargetE.getTargetURL()))
            {
              Log.log(this, "new URL for target "+myTargetName+
                ", old URL = "+myTarget.getTargetURL()+
                ", new URL = "+myTargetE.getTargetURL(),
                1, 80);
              targets.remove(myTargetName);
              // The map is updated before resumeTarget so that getTarget reads the new URL. That
              // URL travels in the notification and is applied to the target when it is
              // rescheduled.
              targets.put(myTargetName,myTargetE);
              // Restart the target now with the new url, unless it is paused: then it takes the
              // new url when it is resumed.
              if ((getStatus(myTargetName) & 0x20) == 0)
                resumeTarget(myTargetName);
            }
          }
        }
        
        //***************************************************************************
        //* Now check if the target was removed, by comparing the current keys with
        //* the keys in the map.
        //*****************************************************************************
        // Generate a set, that has all the targets that we have.
        Set auxSet = new HashSet(targets.keySet());
        // We will figure out, what targets we had if we remove the current targets from them.
        // They will be the ones removed.
        auxSet.removeAll(currentKeys);
        // The size of the resultset will tell us if we have removed any targets.
        if (auxSet.size() > 0)
        { 
          // The loop works on the copy auxSet rather than on the map's key set, so removing
          // entries from targets inside the loop does not disturb the iteration.
          Iterator keyIt = auxSet.iterator();
          while (keyIt.hasNext())
          {
            String myTargetName = (String) keyIt.next();
            Log.log(this, "removing target "+myTargetName, 1, 80);
            
            // Stop the target, while it is still stored.
            stopTarget(myTargetName);
            // Remove it from storage.
            targets.remove(myTargetName);
            // Remove the record.
            ReplTargets targetInfo = new ReplTargets(myTargetName);
            // The record is deleted using a ReplTargets that holds only the name.
            db.replTargets.delete(targetInfo);
          }
        }
      }
    }
    
    // Just in case something goes wrong.
    catch (Exception ex)
    {
      Log.log(this, "Unable to read list of targets.\n"+ex.toString(), 8, 80);
      return;
    }
    // Close the connection, whichever way the run ended.
    finally
    {
      if (db != null)
        db.close();
    }
  }
 
//*****************************************************************************
//* Extended API to configure run interval 
//*****************************************************************************
  
  /**
   * Set the number of seconds between the Replication checkings.
   */
  public void setOperationScanInterval(int interval)
  {
    // Set the new interval.
    ReplTarget.setOperationScanInterval(interval);
    // Now go through all targets and rescehdule them.
    Iterator it = targets.values().iterator();
    while (it.hasNext())
    {
      ReplTarget myTarget = (ReplTarget)it.next();
      // The interval is held as static state in ReplTarget. Each known target must be rescheduled
      // for the new value to take effect.
      myTarget.rescheduleTarget();
    }
  }
  
  /**
   * Set the number of seconds between retries (when an error occurs).
   */
  public void setErrorScanInterval(int interval)
  {
    // Set the new interval.
    ReplTarget.setErrorScanInterval(interval);
    // Now go through all targets and rescehdule them.
    Iterator it = targets.values().iterator();
    while (it.hasNext())
    {
      ReplTarget myTarget = (ReplTarget)it.next();
      myTarget.rescheduleTarget();
    }
  }
  
  /**
   * Set the number of seconds between the Target checkings.
   */
  public void setTargetScanInterval(int scanIntv)
  {
    // Calling start() again reschedules the monitor job with the new interval, counted in seconds.
    this.scanIntv = scanIntv;
		start();
  }
  
  /**
   * Get the number of seconds between the Target checkings.
   */
  public int getTargetScanInterval()
  {
    return this.scanIntv;
  }
  //*****************************************************************************
  //* Helper Methods
  //*****************************************************************************
	
  /**
   * Get a list of targets from an entity.
   */
  private ArrayList getTargets(Document doc_entity)
  {
    // Generate the return Array.
    ArrayList targets = new ArrayList();
    
    // Gell all the attributes of type entity.
    Element entity = doc_entity.getDocumentElement();
    NodeList elements = entity.getElementsByTagName(targetAttr);
    
    // Go throug all targets.
    for (int i = 0; i < elements.getLength(); i++)
    {
      // Get the target Name.
      Node ent = elements.item(i);
      // A Target element with no text child gives a null name.
      String targetName = getElementText(ent);
      
      // Retrieve the TargetURL element (which is a sibling of Target).
      Node targetUrlEnt = getSibling(ent,targetURLAttr);
      String targetUrl = (targetUrlEnt == null ? null : getElementText(targetUrlEnt));
      
      // Add the Entry to the list, if URL is not empty.
      if (targetUrl != null && !targetUrl.equals(""))
        targets.add(new ReplTarget(targetName,targetUrl));
    }
    
    // Return the Array.        
    return targets;
  }
  
  /**
   * Helperr method.
   * Retrieve the text value from an element from under an attribute.
   * @return The vale of the attribute.
   */
  protected String getElementText(Node ent)
  {
    // Loop through the children and take the first text node.
    for (Node node = ent.getFirstChild(); node != null;
      node = node.getNextSibling())
    {
      // Get its value.
      String value = null;
      
      // If its an Text Element, grab it.
      if (node instanceof Text)
      {
        Text text = (Text) node;
        value = text.getNodeValue();
        
        // ... and finally return the value.
        return value;
      }
    }
    return null;
  }
    
  /**
   * Helper method.
   * Retreve a sibling from an Attribute.
   * @return the sibling Element with the given name, or null.
   */
  protected Node getSibling(Node ent,String sibling)
  {
    // Get sibling with same name.
    for (Node node = ent.getParentNode().getFirstChild(); node != null;
      node = node.getNextSibling())
    {
      // If its an Element Element, grab it. 
      if (node instanceof Element)
      {
        Element e = (Element) node;
        
        // Its the right element.
        if (e.getNodeName().equals(sibling))
          //... so return it.
          return e;
      }
    }
    return null;
  }
 
//*************************************************************************
//* Public Interface methods.
//*************************************************************************

  /**
   * Make the monitor scan the list of targets.
	 */	    
  public synchronized void scanTargets() 
	{
		// Trigger the monitor immediately
		try {
			// This runs the stored "Monitor" job at once, outside its regular schedule. The job
			// must already have been stored by start().
			scheduler.triggerJob(JOB_MTR,"Replication");
		} catch (Exception ex) {
			Log.log(this, "Unable to scan Tergets: "+ex.toString(),  4, 80);
		}
  }
   
  /**
   * Get the list of replication targets.
   * @return An Iterator of string. For each String a Target Name.
   */
	public Iterator getReplicationTargets()
  {
    // Generate an independent copy of the key set and return its iterator.
    Set<String> keys = new HashSet<String>(targets.keySet());
    // The caller iterates over a copy, so later changes to the target map do not show up in it.
    return keys.iterator();
  }
  
  /**
   * Scan the queue of a target now.
   */
	public void scanQueue(String targetName)
  {
    // Get the target.
    ReplTarget target = getTarget(targetName);
    if (target != null)
      target.scanNow();
  }
  
  protected void executeTarget(String targetName)
  {
    // Get the target.
    ReplTarget target = getTarget(targetName);
    if (target != null)
      target.execute();
  }
  
  /**
   * Retrieve all completed requests.
   */
	public int getNbCompletedRequests(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    int updates = 0;
    // A target with no stored record reports 0.
    if (targetInfo != null)
      updates = targetInfo.getUpdates();
    
    return updates;
  }
  
  /**
   * Retrieve the number of completed requests since the last error ocurred.
   * @return the number of completed requests.
   */
	public int getNbLastCompletedRequests(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    int updates = 0;
    if (targetInfo != null)
      updates = targetInfo.getUpdatesSinceErr();

    return updates;
  }
   
  /**
   * Get the last error that occured.
   */
	public ReplError getLastError(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);

    ReplError error = null;
    // An error is reported only when an error time has been recorded.
    if (targetInfo != null && targetInfo.getErrorTime() != null)
    {
      error = new ReplError(
        targetInfo.getErrorHttp(),
        targetInfo.getErrorReas(),
        targetInfo.getErrorMsg(),
        targetInfo.getErrorDet(),
        targetInfo.getErrorTime(),
        targetInfo.getErrorDMS());
    }
    
    return error;
  }

  /**
   * Get the status of the target.
   * @return ReplTarget status
   */
	public int getStatus(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    int status = 0;
    if (targetInfo != null)
      status = targetInfo.getStatus();
    
    return status;
  }
  
    /**
   * Get the activity of the target.
   * @return ReplTarget activity
   */
	public int getActivity(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    // Activity defaults to 3 when there is no stored record, while the other getters default to 0
    // or null.
    int activity = 3;
    if (targetInfo != null)
      activity = targetInfo.getActivity();
    
    return activity;
  }
  
  /**
   * Get the time of the last successful completed replication.
   */
	public Date getLastReplication(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    Date lastrepl = null;
    if (targetInfo != null)
      lastrepl = targetInfo.getLastReplication();
    
    return lastrepl;
  }
  
  /**
   * Return the server that last completed a transaction on the target.
   */
	public String getLastServer(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    String lastServer = null;
    if (targetInfo != null)
      lastServer = targetInfo.getLastDMS();
    
    return lastServer;
  }
  
  /**
   * Get the minor status of the target.
   * @return always 0.
   */
  public int getMinorStatus(String targetName)
  {
    return 0;
  }
  
  /**
   * Explicitely stop a target.
   */
  public void stopTarget(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    if (targetInfo != null)
    {
      // This writes 32 (0x20, the paused bit) over the whole status, so any other bits are
      // dropped. resumeTarget then turns it back into 2.
      targetInfo.setStatus(32);
      db.replTargets.update(targetInfo);
    }
    // notify() handles status 32 by unscheduling the target. The notification is sent even when no
    // database record exists.
    Notification notify = new Notification(targetName,32,null);
    // Notify Target.
    notifier.notifyAll(getId(),notify);
  }
  
  /**
   * Explicitely re-start a target.
   */
  public void resumeTarget(String targetName)
  {
    ConfigDB db = new ConfigDB();
    ReplTargets targetInfo = (ReplTargets) db.replTargets.get(targetName);
    
    if (targetInfo != null)
    {
      // Just clear the paused bit.
      int status = targetInfo.getStatus() & ~0x20;
      // If nothing is left, set status 2.
      if (status == 0)
        status = 2;
      
      targetInfo.setStatus(status);
      // Update the targetInfo.
      db.replTargets.update(targetInfo);
    }
    // Notify Target if exists.
    ReplTarget target = getTarget(targetName);
    
    // The notification goes to every registered component, including this one. notify() handles
    // status 2 by setting the URL and calling scheduleTarget(). getTarget throws for a name that
    // is not in the map, so the target must already be stored before this call.
    Notification notify = new Notification(targetName,2,target.getTargetURL());
  // Notify Target.
  notifier.notifyAll(getId(),notify);
}

  
  /**
   * Schedule a resynch of all data.
   */
  public void resyncTarget(String targetName)
  {
    getTarget(targetName).resyncTarget();
  }
  
  /**
   * Request that the replication engine replicate a target, then
   * to wait for completion.
   * This method returns false if the target reached status 4, 8, 16 or 32
   * while waiting, or the wait was interrupted, true otherwise.
   */
  public synchronized boolean replicateTargetWait(String targetJNDI)
  {

    ReplTarget target = null;
    // Identify the target controlling this jndi.
    Iterator myIt = targets.values().iterator();
    while (myIt.hasNext())
    {
      ReplTarget t = (ReplTarget) myIt.next();
      // The argument is matched against the target URLs, and the first match wins.
      if (t.getTargetURL().equals(targetJNDI))
      {
        target = t;
        break;
      }
    }
    
    // Target is not replicated anymore.
    if (target == null)
      return true;
    
    boolean waiting = true;
    // Get the current sequence (we must be greater than this).
    int replSequence = target.getReplSequence(false); 
    // replSequence is the baseline. Replication counts as complete once the sequence moves past
    // this value.
    int i = 0;
    
    // Unless we are ill configured, we will wait.
    if (replSequence != -1)
    {
      // Trigger the target.
      target.scanNow();
      
      do
      {
        // Wait some msec.
        try
        {
          // Wait for notification.
          wait(1000);
        }
        catch (InterruptedException ex)
        {
          // The caller cancels the wait.
          Thread.currentThread().interrupt();
          waiting = false;
        }
        
        // Get our new sequence
        i = target.getReplSequence(true); // constant updates
        // And our status.
        int targetStatus = target.getStatus();
        // If the target reached one of these states, stop waiting.
        if ((targetStatus & 16) != 0 ||
            (targetStatus & 4) != 0 ||
            (targetStatus & 8) != 0 ||
            (targetStatus & 0x20) != 0)
          waiting=false;
      }
      // loop while new sequence is lower that current (and sequence is different of -1)
      while (waiting && (i != -1) && i <= replSequence);
      
    }
    return waiting;
  }
  
  private ReplTarget getTarget(String targetName)
  {
    ReplTarget target = (ReplTarget) targets.get(targetName);
    if (target == null)
      throw new IllegalArgumentException("Unknown target "+targetName);
    return target;
  }

  // Implement Notifiable 
  /**
   * Get the ID of this Component.
   */
  public String getId()
  {
    return "net.syralia.dbrepl.ReplMonitor";
  }

  /**
   * Handle Component notification.
   */
  public void notify(Serializable payload)
  {
    // The payload must be a Notification, as sent by stopTarget or resumeTarget.
    Notification notify = (Notification) payload;
    
    // Get the target, null if unknown.
    ReplTarget target = (ReplTarget) targets.get(notify.targetName);
    if (target == null)
    {
      Log.log(this, "Unable to find Notification target: "+notify.targetName, 4, 16);
    }
    else  
    {
      switch (notify.status)
      {
        // Reschedule the taget.
      case 2:
        // Set the URL.
        target.setTargetURL(notify.url);
        // The URL comes from the notification, so every node receiving it schedules against the
        // same URL.
        target.scheduleTarget();
        break;
        // Pause target.
      case 32:
        target.unScheduleTarget();
        break;
      default:
        Log.log(this, "Unable to process Notification: status = "+notify.status, 4, 16);
      }
    }
  }
}
