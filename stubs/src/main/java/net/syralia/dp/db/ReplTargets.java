/*
 * Stand-in for the platform's ReplTargets: one row of the ReplTargets table, keyed by name. Not
 * the platform's code.
 */
package net.syralia.dp.db;

import java.util.Date;

public class ReplTargets {
	private final String name;
	private int status = 0;
	private int activity = 0;
	private int updates = 0;
	private int updatesSinceErr = 0;
	private Date lastReplication = null;
	private String lastDMS = null;
	private String errorMsg = null;
	private String errorDet = null;
	private String errorReas = null;
	private int errorHttp = 0;
	private Date errorTime = null;
	private String errorDMS = null;

	public ReplTargets(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public int getActivity() { return activity; }
	public void setActivity(int activity) { this.activity = activity; }

	public int getUpdates() { return updates; }
	public void setUpdates(int updates) { this.updates = updates; }

	public int getUpdatesSinceErr() { return updatesSinceErr; }
	public void setUpdatesSinceErr(int updatesSinceErr) { this.updatesSinceErr = updatesSinceErr; }

	public Date getLastReplication() { return lastReplication; }
	public void setLastReplication(Date lastReplication) { this.lastReplication = lastReplication; }

	public String getLastDMS() { return lastDMS; }
	public void setLastDMS(String lastDMS) { this.lastDMS = lastDMS; }

	public String getErrorMsg() { return errorMsg; }
	public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }

	public String getErrorDet() { return errorDet; }
	public void setErrorDet(String errorDet) { this.errorDet = errorDet; }

	public String getErrorReas() { return errorReas; }
	public void setErrorReas(String errorReas) { this.errorReas = errorReas; }

	public int getErrorHttp() { return errorHttp; }
	public void setErrorHttp(int errorHttp) { this.errorHttp = errorHttp; }

	public Date getErrorTime() { return errorTime; }
	public void setErrorTime(Date errorTime) { this.errorTime = errorTime; }

	public String getErrorDMS() { return errorDMS; }
	public void setErrorDMS(String errorDMS) { this.errorDMS = errorDMS; }
}
