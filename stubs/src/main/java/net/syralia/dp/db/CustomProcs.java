/*
 * Stand-in for the platform's custom procedures. Not the platform's code.
 */
package net.syralia.dp.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.syralia.util.PropertiesManager;
import net.syralia.util.db.DB;

public class CustomProcs {
	private static final String RESYNC_SQL = "server.dbrep.resync.sql";

	/** A site's extra SQL to run before a resync: the property server.dbrep.resync.sql, or null. */
	public String getResyncProc(ConfigDB db) {
		return PropertiesManager.getInstance().getProperty(RESYNC_SQL);
	}

	/** The procedure that fills ResyncQueue for one target, created by db/schema.sql. */
	public static String getResyncProcName() {
		return "ResyncTarget";
	}

	/**
	 * The body of the ResyncTarget procedure: for each table whose attributes CustomAttr marks
	 * replicated (repType bit 1), queues a clear (opcode 11) and then an insert (opcode 1) of
	 * the id and those attributes for each row.
	 */
	public static void resync(Connection conn, String target) throws SQLException {
		Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
		try (Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT entity, name FROM CustomAttr "
					+ "WHERE BITAND(repType, 1) <> 0 ORDER BY entity, name");
			while (rs.next())
				tables.computeIfAbsent(rs.getString(1), k -> new ArrayList<String>()).add(rs.getString(2));
		}
		try (PreparedStatement queue = conn.prepareStatement(
				"INSERT INTO ResyncQueue (opcode, payload, target) VALUES (?, ?, ?)");
				Statement st = conn.createStatement()) {
			queue.setString(3, target);
			for (Map.Entry<String, List<String>> table : tables.entrySet()) {
				String name = "<table>" + escape(table.getKey()) + "</table>";
				queue.setInt(1, 11);
				queue.setString(2, name);
				queue.executeUpdate();
				ResultSet rs = st.executeQuery("SELECT * FROM " + DB.elemQuote(table.getKey()));
				queue.setInt(1, 1);
				while (rs.next()) {
					String payload = name + "<id>" + escape(rs.getString("id")) + "</id><values>";
					for (String attr : table.getValue())
						payload += "<" + attr + ">" + escape(rs.getString(attr)) + "</" + attr + ">";
					queue.setString(2, payload + "</values>");
					queue.executeUpdate();
				}
			}
		}
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
