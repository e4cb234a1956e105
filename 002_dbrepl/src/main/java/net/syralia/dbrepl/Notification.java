package net.syralia.dbrepl;

import java.io.Serializable;

/**
 * A change of a target's state, sent to the ReplMonitor of each server of the cluster.
 */
public class Notification implements Serializable {
	/**
	 * The class is Serializable, so any field added must be serializable too.
	 */
	String targetName;
	int status;
	String url;

	public Notification(String targetName, int status, String url) {
		this.targetName = targetName;
		this.status = status;
		this.url = url;
	}
}
