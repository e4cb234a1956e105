package net.syralia.dbrepl;

import net.syralia.util.log.Log;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Quartz job that runs the replication monitor for the single target
 * named in the job data map.
 */
public class ReplTargetJob implements Job, StatefulJob {

	protected static final String TARGET = "Target";  
	
	public ReplTargetJob() {}
	
	public void execute(JobExecutionContext context)
	throws JobExecutionException
	{
		try {
			String target = context.getJobDetail().getJobDataMap().getString(TARGET);
			ReplMonitor rm = ReplMonitor.getInstance();
			rm.executeTarget(target);
		} catch (Exception e) {
			e.printStackTrace();
			Log.log(this, "Error in ReplTargetJob: " + e.toString(), 4, 80);
		}
	}
}
