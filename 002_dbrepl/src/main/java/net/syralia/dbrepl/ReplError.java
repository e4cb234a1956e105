/*
 * Holds the details of one failed replication attempt: the HTTP status code, a reason, a message,
 * details, the time and the server. The values are set once in the constructor and only read
 * afterwards through getters.
 */
package net.syralia.dbrepl;

import java.util.Date;

/**
 * An error met while replicating to a target.
 */
public class ReplError {
	private int httpCode;
	private String reason;
	private String message;
	private String details;
	private Date time;
	private String server;

	public ReplError(int httpCode, String reason, String message, String details, Date time,
			String server) {
		this.httpCode = httpCode;
		this.reason = reason;
		this.message = message;
		this.details = details;
		this.time = time;
		this.server = server;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getReason() {
		return reason;
	}

	public String getMessage() {
		return message;
	}

	public String getDetails() {
		return details;
	}

	public Date getTime() {
		return time;
	}

	/** The server that met the error. */
	public String getServer() {
		return server;
	}
}
