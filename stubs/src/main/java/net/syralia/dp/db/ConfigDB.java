/*
 * Stand-in for the platform's ConfigDB: JDBC to the server's database, whose URL, user and
 * password are the properties server.db.url, server.db.user and server.db.password. The schemas
 * found on the class path as db/schema.sql (the platform's and the plug-in's) are applied the
 * first time a database is opened in this process. Not the platform's code.
 */
package net.syralia.dp.db;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.h2.tools.RunScript;

import net.syralia.util.PropertiesManager;

public class ConfigDB {
	/** The ReplTargets table, shared by every ConfigDB. */
	public static final ReplTargetsTable replTargets = new ReplTargetsTable();
	private static final Set<String> schemaApplied = new HashSet<String>();

	private Connection connection = null;
	private int maxRows = 0;

	/** The open connection, opened again when it was closed. */
	public Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			PropertiesManager pm = PropertiesManager.getInstance();
			String url = pm.getProperty("server.db.url");
			connection = DriverManager.getConnection(url, pm.getProperty("server.db.user"),
					pm.getProperty("server.db.password"));
			applySchemas(connection, url);
		}
		return connection;
	}

	private static synchronized void applySchemas(Connection c, String url) throws SQLException {
		if (!schemaApplied.add(url))
			return;
		try {
			Enumeration<URL> scripts = ConfigDB.class.getClassLoader().getResources("db/schema.sql");
			while (scripts.hasMoreElements()) {
				try (Reader in = new InputStreamReader(scripts.nextElement().openStream(),
						StandardCharsets.UTF_8)) {
					RunScript.execute(c, in);
				}
			}
		} catch (IOException | SQLException e) {
			schemaApplied.remove(url);
			throw new SQLException("Unable to apply the schemas: " + e, e);
		}
	}

	/** Applies to the statements executed from now on; 0 for no limit. */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		Statement st = getConnection().createStatement();
		st.setMaxRows(maxRows);
		return st.executeQuery(sql);
	}

	public int executeUpdate(String sql) throws SQLException {
		try (Statement st = getConnection().createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	/** The values are bound to the statement's parameters in order. */
	public int executeUpdate(String sql, Object[] values) throws SQLException {
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}

	/** Calls the procedure; each argument is a SQL literal already. */
	public void callProcedure(String name, String[] args) throws SQLException {
		try (Statement st = getConnection().createStatement()) {
			st.execute("CALL " + name + "(" + String.join(", ", args) + ")");
		}
	}

	public void startTransaction() throws SQLException {
		getConnection().setAutoCommit(false);
	}

	public void commitTransaction() throws SQLException {
		getConnection().commit();
		getConnection().setAutoCommit(true);
	}

	public void rollbackTransaction() throws SQLException {
		getConnection().rollback();
		getConnection().setAutoCommit(true);
	}

	public void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			// Nothing is left to release.
		}
		connection = null;
	}

	/** The rows of the ReplTargets table, keyed by name. */
	public static class ReplTargetsTable {
		private static final String COLUMNS = "status, activity, updates, updatesSinceErr, "
				+ "lastReplication, lastDMS, errorMsg, errorDet, errorReas, errorHttp, errorTime, errorDMS";

		/** The row of that name, or null. */
		public ReplTargets get(String name) {
			ConfigDB db = new ConfigDB();
			try (PreparedStatement ps = db.getConnection().prepareStatement(
					"SELECT " + COLUMNS + " FROM ReplTargets WHERE name = ?")) {
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					return null;
				ReplTargets rt = new ReplTargets(name);
				rt.setStatus(rs.getInt(1));
				rt.setActivity(rs.getInt(2));
				rt.setUpdates(rs.getInt(3));
				rt.setUpdatesSinceErr(rs.getInt(4));
				rt.setLastReplication(rs.getTimestamp(5));
				rt.setLastDMS(rs.getString(6));
				rt.setErrorMsg(rs.getString(7));
				rt.setErrorDet(rs.getString(8));
				rt.setErrorReas(rs.getString(9));
				rt.setErrorHttp(rs.getInt(10));
				rt.setErrorTime(rs.getTimestamp(11));
				rt.setErrorDMS(rs.getString(12));
				return rt;
			} catch (SQLException e) {
				throw new IllegalStateException("Unable to read ReplTargets: " + e, e);
			} finally {
				db.close();
			}
		}

		/** Inserts the row; the flag, false from the plug-in, is not read. */
		public void add(ReplTargets rt, boolean unused) {
			write("INSERT INTO ReplTargets (" + COLUMNS
					+ ", name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", rt);
		}

		public void update(ReplTargets rt) {
			write("UPDATE ReplTargets SET " + COLUMNS.replace(",", " = ?,") + " = ? WHERE name = ?", rt);
		}

		public void delete(ReplTargets rt) {
			execute("DELETE FROM ReplTargets WHERE name = ?", new Object[] { rt.getName() });
		}

		private void write(String sql, ReplTargets rt) {
			execute(sql, new Object[] { rt.getStatus(), rt.getActivity(), rt.getUpdates(),
					rt.getUpdatesSinceErr(), timestamp(rt.getLastReplication()), rt.getLastDMS(),
					rt.getErrorMsg(), rt.getErrorDet(), rt.getErrorReas(), rt.getErrorHttp(),
					timestamp(rt.getErrorTime()), rt.getErrorDMS(), rt.getName() });
		}

		private void execute(String sql, Object[] values) {
			ConfigDB db = new ConfigDB();
			try {
				db.executeUpdate(sql, values);
			} catch (SQLException e) {
				throw new IllegalStateException("Unable to write ReplTargets: " + e, e);
			} finally {
				db.close();
			}
		}

		private static Timestamp timestamp(Date date) {
			return date == null ? null : new Timestamp(date.getTime());
		}
	}
}
