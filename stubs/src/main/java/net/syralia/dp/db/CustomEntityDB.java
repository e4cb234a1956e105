/*
 * Stand-in for the platform's custom entities: an entity is a table of that name, keyed by id,
 * with a column per single-valued attribute; each group of multi-valued attributes is a table
 * entity_N (N counting the groups from 1) keyed by prim_key_. CustomAttr records the attributes.
 * Not the platform's code.
 */
package net.syralia.dp.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.syralia.util.XMLUtil;
import net.syralia.util.db.DB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomEntityDB {

	/**
	 * The entity's rows: a root named as the entity, a "row" element per row and in it an
	 * element per column, named as the column.
	 */
	public Document getEntityXML(String entity, String ism)
			throws SQLException, ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(entity);
		doc.appendChild(root);
		ConfigDB db = new ConfigDB();
		try {
			ResultSet rs = db.executeQuery("SELECT * FROM " + DB.elemQuote(entity));
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Element row = doc.createElement("row");
				root.appendChild(row);
				for (int i = 1; i <= md.getColumnCount(); i++)
					XMLUtil.addElementText(doc, row, md.getColumnLabel(i), rs.getString(i));
			}
		} finally {
			db.close();
		}
		return doc;
	}

	/**
	 * Creates the entity's table and a table per group, unless they exist, and the indexes on
	 * the entity's table; records the attributes in CustomAttr, with repType 1 when they are
	 * replicated. Every attribute is a VARCHAR column; the two arguments that the plug-in leaves
	 * null are not read.
	 */
	public void defineCustomAttributes(String entity, String ism, String[] singleAttrs,
			String[][] groups, String[] indexes, Object unused1, Object unused2,
			boolean replicated) throws SQLException {
		ConfigDB db = new ConfigDB();
		try {
			define(db, ism, entity, "id VARCHAR PRIMARY KEY", singleAttrs, replicated);
			for (int g = 0; g < groups.length; g++)
				define(db, ism, entity + "_" + (g + 1), "prim_key_ BIGINT PRIMARY KEY, id VARCHAR",
						groups[g], replicated);
			for (String attr : indexes)
				db.executeUpdate("CREATE INDEX IF NOT EXISTS " + DB.elemQuote(entity + "_" + attr)
						+ " ON " + DB.elemQuote(entity) + " (" + DB.elemQuote(attr) + ")");
		} finally {
			db.close();
		}
	}

	private void define(ConfigDB db, String ism, String table, String key, String[] attrs,
			boolean replicated) throws SQLException {
		String sql = "CREATE TABLE IF NOT EXISTS " + DB.elemQuote(table) + " (" + key;
		for (int i = 0; i < attrs.length; i++)
			sql += ", " + DB.elemQuote(attrs[i]) + " VARCHAR";
		db.executeUpdate(sql + ")");
		for (int i = 0; i < attrs.length; i++)
			db.executeUpdate("MERGE INTO CustomAttr (ism, entity, name, type, repType) "
					+ "KEY (ism, entity, name) VALUES (?, ?, ?, ?, ?)", new Object[] { ism, table,
					attrs[i], "varchar", replicated ? 1 : 0 });
	}
}
