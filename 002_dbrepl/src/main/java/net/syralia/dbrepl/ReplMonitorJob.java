/*
 * Quartz job that runs ReplMonitor.execute on the shared instance each time it fires; as a
 * StatefulJob, Quartz does not run it concurrently, and any exception is only logged.
 */
package net.syralia.dbrepl;

import net.syralia.util.log.Log;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Quartz job that runs the replication monitor engine.
 */
public class ReplMonitorJob implements Job, StatefulJob
{
	public ReplMonitorJob() {}

	public void execute(JobExecutionContext context)
	throws JobExecutionException
	{
		try {
			ReplMonitor rm = ReplMonitor.getInstance();
			rm.execute();
		} catch (Exception e) {
			Log.log(this, "Error in ReplMonitorJob: " + e.toString(), 4, 80);
		}
	}

}
