package net.syralia.dbrepl;

import java.util.Iterator;

/**
 * The replication monitor as the monitor API (ReplMonitorHandler) reaches it through
 * ServerInfo.getExtension("ReplMonitor").
 */
public interface IReplMonitor {

	/** The names of the replication targets. */
	public Iterator getReplicationTargets();

	/**
	 * The status is a set of bits: 0x20 marks a stopped target, and 4, 8 and 16 mark kinds of
	 * error.
	 */
	public int getStatus(String target);

	public int getMinorStatus(String target);

	public int getNbCompletedRequests(String target);

	/**
	 * This counts the last batch only; getNbCompletedRequests keeps the running total.
	 */
	public int getNbLastCompletedRequests(String target);

	public ReplError getLastError(String target);

	/** @throws IllegalArgumentException for an unknown target. */
	public void resyncTarget(String target);

	/** @throws IllegalArgumentException for an unknown target. */
	public void scanQueue(String target);

	public void scanTargets();
}
