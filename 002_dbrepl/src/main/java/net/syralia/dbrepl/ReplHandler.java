/*
 * Applies a batch of replication requests, received as an XML document of req elements, to the
 * local configuration database and answers with an empty OK document. execute reads the last
 * applied sequence number from LastSeq once, then walks the req elements in order. It skips any
 * request whose seq is not above that number unless its opcode resets the sequence, and dispatches
 * the rest by opcode to the insert, update, delete, schema or clear methods. Most of those methods
 * build one SQL statement and hand it to updateDb, which runs it together with the LastSeq update
 * in one transaction on a fresh ConfigDB. A missing or malformed element, an unknown opcode or an
 * SQL failure throws BadParameterException and stops the batch, leaving earlier requests
 * committed.
 */
package net.syralia.dbrepl;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.syralia.appproto.BadParameterException;
import net.syralia.appproto.Handler;
import net.syralia.appproto.ParameterSource;
import net.syralia.appproto.Result;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomEntityDB;
import net.syralia.util.PropertiesManager;
import net.syralia.util.XMLUtil;
import net.syralia.util.db.DB;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

import org.apache.xalan.xpath.xml.FormatterToXML;
import org.apache.xalan.xpath.xml.TreeWalker;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ReplHandler.java
 */
public class ReplHandler implements Handler {

	private static final String REPL_DEBUG = "server.dbrep.debug" ;
	/**
	 * Read once when the class loads: only the value "true", in any case, turns on the extra
	 * logging, and a missing property leaves it off.
	 */
	private static final boolean debug = "true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty(REPL_DEBUG)) ;

	/**
	 * Tables in which insertCore accepts a failed insert of the row whose name key is "unknown"
	 * and still advances LastSeq.
	 */
	private static final String[] INIT_TABLES = {
		"Application",
		"DeviceArchitecture",
		"DeviceType"
	} ;

	/**
	 * Handler interface
	 */
	public String getName() {
		return("dbrepl") ;
	}
	/**
	 * Handler interface
	 */
	public String getAppName() {
		return("_dbrepl") ;
	}
	/**
	 * Handler interface
	 */
	public Result execute(ParameterSource ps)
		throws BadParameterException {

		// Request elements are found at any depth below the root and are applied in document
		// order; a document with none is rejected before the database is touched.
		Document doc = ps.getDocument() ;

		Element rootElement = doc.getDocumentElement() ;
		NodeList reqL = rootElement.getElementsByTagName("req") ;
		if (reqL == null || reqL.getLength() == 0) {
			throw new BadParameterException("Missing req element(s) in remote db request") ;
		}
		int nreq = reqL.getLength() ;

		if (debug) {
			Log.log(this, "Received remote message with " + nreq + " requests",
					1, 528) ;
		}
		// The last applied sequence comes from the first LastSeq row, or stays 0 if the table is
		// empty. It is read once and not advanced as requests in this batch are applied, so the
		// skip test compares every request with this starting value.
		int lastSeq = 0 ;
		ConfigDB theDb = null ;
		try {
			theDb = new ConfigDB() ;
			String seqGet = "SELECT seq FROM LastSeq" ;
			ResultSet rs = theDb.executeQuery(seqGet) ;
			if (rs.next()) {
				lastSeq = rs.getInt(1) ;
			}
		}
		catch (SQLException e) {
			if (debug) {
				Log.log(this, "Unable to acces LastSeq: " + e.toString(),
					8, 528) ;
			}
			// Without the stored sequence, requests can't be filtered, so the whole batch is
			// refused.
			throw new BadParameterException(e.toString()) ;
		}
		finally {
			// theDb stays null if the ConfigDB constructor throws, hence the check before closing.
			if (theDb != null)
				theDb.close() ;
		}

		for (int i=0;i<nreq;i++) {
			Element reqE = (Element)reqL.item(i) ;
			// Both values are required integers. A missing or non-numeric one throws and ends the
			// batch, while requests already applied stay committed together with their LastSeq
			// value.
			int opcode = getElement(reqE, "opcode") ;
			int seq = getElement(reqE, "seq") ;

			// The whole document is logged once, on the first request, rather than once per
			// request.
			if (debug && i == 0) {
				Log.log(this, "Replication req: " + xmlToString(doc),
					1, 528) ;
			}

			// Opcode 12 resets the sequence and is never skipped
			if (opcode != 12 &&
				seq <= lastSeq) {
				// Example: with LastSeq at 5, requests with seq 4 and 5 are skipped and seq 6 is
				// applied, so a resent batch is applied only from the first request not yet
				// recorded.
				if (debug) {
					Log.log(this, "Skipping request with seq = " + seq,
						1, 528) ;
				}
				continue ;
			}
			try {
				// Opcodes 1 to 3 insert, delete and update rows keyed by an id column, and 4 to 6
				// do the same keyed by a numeric prim_key_ column. Opcode 7 defines custom
				// attributes, 8 to 10 insert, delete and update rows with typed parameter-bound
				// values and a named key column, 11 empties a table and 12 resets the stored
				// sequence to 0.
				switch (opcode) {
				case 1: {
					insertValues(reqE, false) ;
					break ;
				}
				case 2: {
					deleteValues(reqE, false) ;
					break ;
				}
				case 3: {
					updateValues(reqE, false) ;
					break ;
				}
				case 4: {
					insertValues(reqE, true) ;
					break ;
				}
				case 5: {
					deleteValues(reqE, true) ;
					break ;
				}
				case 6: {
					updateValues(reqE, true) ;
					break ;
				}
				case 7: {
					insertSchema(reqE) ;
					break ;
				}
				case 8: {
					insertCore(reqE) ;
					break ;
				}
				case 9: {
					deleteCore(reqE) ;
					break ;
				}
				case 10: {
					updateCore(reqE) ;
					break ;
				}
				case 11: {
					clearTable(reqE) ;
					break ;
				}
				case 12: {
					// The local copy is reset as well, so later requests in the same batch with a
					// seq above 0 are applied instead of being compared with the old value.
					lastSeq = 0 ;
					updateLastSeq(lastSeq) ;
					break ;
				}
				default: {
					// BadParameterException is not caught by the SQLException handler below, so it
					// leaves execute directly and the remaining requests are not processed.
					throw new BadParameterException("Unrecognized opcode value " + opcode + " in remote db request") ;
				}
				}
			}
			catch (SQLException e) {
				if (debug) {
					Log.log(this, "DB replication error: " + e.toString(),
						8, 528) ;
				}
				// SQL failures reach the caller as BadParameterException, the only checked
				// exception execute declares.
				throw new BadParameterException(e.toString()) ;
			}
		}

		// Reached only when every request was applied or skipped; the reply carries no per-request
		// detail, just an empty OK root element.
		DocumentImpl retDoc = new DocumentImpl() ;
		Element root = retDoc.createElement("OK") ;
		retDoc.appendChild(root) ;

		Result res = new ResultImpl(retDoc) ;

		return res ;
	}
	
	/**
	 * Opcode 7: gathers the entity and ism names, the texts of the singleAttrs and indexes
	 * children, and one string array per group element found anywhere under the request, then
	 * passes them to CustomEntityDB.defineCustomAttributes. Absent singleAttrs, indexes or group
	 * elements give empty arrays rather than nulls.
	 */
	private void insertSchema(Element rootElement) throws SQLException,
														  BadParameterException {
		String entity = getChildValue(rootElement, "entity") ;
		String ism = getChildValue(rootElement, "ism") ;
		String[] singleAttr = getElements(getChildNode(rootElement, "singleAttrs")) ;
		String[] indexes = getElements(getChildNode(rootElement, "indexes")) ;
		NodeList cL = rootElement.getElementsByTagName("group") ;
		int ng = cL.getLength() ;
		String[][] multiAttr = new String[ng][] ;
		for (int i=0;i<ng;i++) {
			multiAttr[i] = getElements(cL.item(i)) ;
		}
		// The check runs after the arrays are built but before any database call.
		if (entity == null || ism == null) {
			throw new BadParameterException("Missing elements entity and/or ism") ;
		}
		
		CustomEntityDB cdb = new CustomEntityDB() ;
		cdb.defineCustomAttributes(entity, ism, singleAttr, multiAttr, indexes,
								   null, null, true) ;
		// LastSeq is updated afterwards on its own connection and outside any transaction, so it
		// is written only if the definition call returned normally.
		ConfigDB theDb = new ConfigDB() ;
		// A non-integer seq throws SQLException here, which execute turns into
		// BadParameterException.
		String seq = seqValue(rootElement) ;
		String sql = "UPDATE LastSeq SET seq = " + seq ;
		try {
			theDb.executeUpdate(sql) ;
		}
		finally {
			theDb.close() ;
		}
	}

	/**
	 * Opcodes 1 and 4: every child of the values element becomes a column, in document order, with
	 * its text as the value. Example with multi false, table T, id 7 and children a=1 and b=x:
	 * INSERT INTO elemQuote(T)(elemQuote(id), elemQuote(a), elemQuote(b)) VALUES (quotes(7),
	 * quotes(1), quotes(x)).
	 */
	private void insertValues(Element rootElement, boolean multi)
		throws SQLException, BadParameterException {
		String table = getChildValue(rootElement, "table") ;
		if (table == null) {
			throw new BadParameterException("Missing table element") ;
		}
		String id = getChildValue(rootElement, "id") ;
		if (id == null) {
			throw new BadParameterException("Missing id element") ;
		}
		String prim_key = null ;
		// With multi, the prim_key_ text is also required and becomes the leading, unquoted
		// numeric value.
		if (multi) {
			prim_key = getChildValue(rootElement, "prim_key_") ;
			if (prim_key == null) {
				throw new BadParameterException("Missing prim_key_ element") ;
			}
		}
		Node valuesN = getChildNode(rootElement, "values") ;
	
		NodeList attrsL = valuesN.getChildNodes() ;

		int n = attrsL.getLength() ;
		String[] attrs = new String[n] ;
		String[] values = new String[n] ;

		// attrs and values are index-aligned, so the column list and the value list built below
		// line up.
		for (int i=0;i<n;i++) {
			Node attrN = attrsL.item(i) ;
			attrs[i] = attrN.getNodeName() ;
			values[i] = XMLUtil.getElementText(attrN) ;
		}
		String sql = null ;
		if (multi) {
			sql = "INSERT INTO " + DB.elemQuote(table) + "(prim_key_, " + DB.elemQuote("id") ;
		}
		else {
			sql = "INSERT INTO " + DB.elemQuote(table) + "(" + DB.elemQuote("id") ;
		}
		for (int i=0;i<n;i++) {
			sql += ", " + DB.elemQuote(attrs[i]) ;
		}
		if (multi) {
			// numericKey reduces the key to a plain long, so " 42 " is written as 42.
			sql += ") VALUES (" + numericKey(prim_key) + ", " + DB.quotes(id) ;
		}
		else {
			sql += ") VALUES (" + DB.quotes(id) ;
		}

		for (int i=0;i<n;i++) {
			sql += ", " + DB.quotes(values[i]) ;
		}
		sql += ")" ;

		// The insert and the LastSeq update commit together or not at all.
		updateDb(rootElement, sql) ;
	}

	/**
	 * Opcodes 2 and 5: with multi, the row is matched only by the numeric prim_key_ and no id is
	 * read; otherwise it is matched only by the id column. Example: multi true with prim_key_ 42
	 * gives DELETE FROM elemQuote(T) WHERE prim_key_ = 42.
	 */
	private void deleteValues(Element rootElement, boolean multi)
		throws SQLException, BadParameterException {
		String table = getChildValue(rootElement, "table") ;
		if (table == null) {
			throw new BadParameterException("Missing table element") ;
		}
		String id = null ;
		String prim_key = null ;
		if (multi) {
			prim_key = getChildValue(rootElement, "prim_key_") ;
			if (prim_key == null) {
				throw new BadParameterException("Missing prim_key_ element") ;
			}
		}
		else {
			id = getChildValue(rootElement, "id") ;
			if (id == null) {
				throw new BadParameterException("Missing id element") ;
			}
		}

		String sql = "DELETE FROM " + DB.elemQuote(table) + " WHERE " ;
		if (multi) {
			sql += "prim_key_ = " + numericKey(prim_key) ;
		}
		else {
			sql += DB.elemQuote("id") + " = " + DB.quotes(id) ;
		}

		updateDb(rootElement, sql) ;
	}
	
	/**
	 * Opcodes 3 and 6: builds one SET assignment per child of values and matches the row as
	 * deleteValues does. Example with children a=1 and b=x and multi false: UPDATE elemQuote(T)
	 * SET elemQuote(a) = quotes(1), elemQuote(b) = quotes(x) WHERE elemQuote(id) = quotes(id).
	 */
	private void updateValues(Element rootElement, boolean multi)
		throws SQLException, BadParameterException {
		String table = getChildValue(rootElement, "table") ;
		if (table == null) {
			throw new BadParameterException("Missing table element") ;
		}

		String id = null ;
		String prim_key = null ;
		if (multi) {
			prim_key = getChildValue(rootElement, "prim_key_") ;
			if (prim_key == null) {
				throw new BadParameterException("Missing prim_key_ element") ;
			}
		}
		else {
			id = getChildValue(rootElement, "id") ;
			if (id == null) {
				throw new BadParameterException("Missing id element") ;
			}
		}
		Node valuesN = getChildNode(rootElement, "values") ;
	
		NodeList attrsL = valuesN.getChildNodes() ;

		int n = attrsL.getLength() ;
		String[] attrs = new String[n] ;
		String[] values = new String[n] ;

		for (int i=0;i<n;i++) {
			Node attrN = attrsL.item(i) ;
			attrs[i] = attrN.getNodeName() ;
			values[i] = XMLUtil.getElementText(attrN) ;
		}
		String sql = "UPDATE " + DB.elemQuote(table) + " SET " ;
		for (int i=0;i<n;i++) {
			// The separator goes before every assignment except the first, so no trailing comma is
			// left.
			if (i > 0) {
				sql += ", " ;
			}
			sql += DB.elemQuote(attrs[i]) + " = " + DB.quotes(values[i]) ;
		}
		sql += " WHERE " ;
		if (multi) {
			sql += "prim_key_= " + numericKey(prim_key) ;
		}
		else {
			sql += DB.elemQuote("id") + " = " + DB.quotes(id) ;
		}

		updateDb(rootElement, sql) ;
	}

	/**
	 * Opcode 8: unlike insertValues, the key column is named by the id element's name attribute,
	 * and each child of values has a type attribute. Values are converted by getObjects and bound
	 * as statement parameters, while only the key is written in through DB.quotes.
	 */
	private void insertCore(Element rootElement) throws SQLException,
														BadParameterException {
		String table = getChildValue(rootElement, "table") ;
		if (table == null) {
			throw new BadParameterException("Missing table element") ;
		}
		
		Element idE = (Element)getChildNode(rootElement, "id") ;
		String id = XMLUtil.getElementText(idE) ;
		if (id == null) {
			throw new BadParameterException("Missing id element") ;
		}
		
		String idName = idE.getAttribute("name") ;
		if (idName == null) {
			throw new BadParameterException("Missing name attribute in id element") ;
		}
		
		Node valuesN = getChildNode(rootElement, "values") ;
		
		NodeList attrsL = valuesN.getChildNodes() ;
		
		int n = attrsL.getLength() ;
		String[] attrs = new String[n] ;
		String[] attrTypes = new String[n] ;
		String[] values = new String[n] ;
		
		for (int i=0;i<n;i++) {
			Node attrN = attrsL.item(i) ;
			attrs[i] = attrN.getNodeName() ;
			// Each child of values is cast to Element so its type attribute can be read.
			attrTypes[i] = ((Element)attrN).getAttribute("type") ;
			values[i] = XMLUtil.getElementText(attrN) ;
		}
		// Conversion happens before any SQL is built, so an unsupported type or bad value throws
		// BadParameterException with nothing written.
		Object[] objs = getObjects(attrTypes, values) ;
		String sql = "INSERT INTO " + DB.elemQuote(table) + "(" + DB.elemQuote(idName) ;
		
		for (int i=0;i<n;i++) {
			sql += ", " + DB.elemQuote(attrs[i]) ;
		}
		sql += ") VALUES (" + DB.quotes(id) ;
		// One placeholder per value keeps the parameter count equal to objs.length.
		for (int i=0;i<n;i++) {
			sql += ", ? " ;
		}
		sql += ")" ;

		try {
			updateDb(rootElement, sql, objs) ;
		}
		catch (SQLException e) {
			// A failed insert of the key name = unknown, in any case, into one of INIT_TABLES is
			// treated as applied. updateDb has already rolled back its own LastSeq update, so
			// LastSeq is set here separately and the request is not applied again. Any other
			// failure is rethrown.
			if (idName.equalsIgnoreCase("name") &&
				id.equalsIgnoreCase("unknown")) {
				for (int i=0;i<INIT_TABLES.length;i++) {
					if (table.equalsIgnoreCase(INIT_TABLES[i])) {
						/*
						 * It's OK if we insert an unknown for
						 * initialization stuff.
						 */
						ConfigDB theDb = new ConfigDB() ;
						String seq = seqValue(rootElement) ;
						String sqlSeq = "UPDATE LastSeq SET seq = " + seq ;
						try {
							theDb.executeUpdate(sqlSeq) ;
						}
						finally {
							theDb.close() ;
						}
						return ;
					}
				}
			}
			throw e ;
		}
	}

	/**
	 * Opcode 10: each value child yields a column = ? assignment bound from getObjects in the same
	 * order, and the row is matched by the named key column. Example with children a and b: UPDATE
	 * elemQuote(T) SET elemQuote(a)= ?, elemQuote(b)= ? WHERE elemQuote(idName) = quotes(id).
	 */
	private void updateCore(Element rootElement) throws SQLException,
														BadParameterException {
		String table = getChildValue(rootElement, "table") ;
		if (table == null) {
			throw new BadParameterException("Missing table element") ;
		}

		Element idE = (Element)getChildNode(rootElement, "id") ;
		String id = XMLUtil.getElementText(idE) ;
		if (id == null) {
			throw new BadParameterException("Missing id element") ;
		}

		String idName = idE.getAttribute("name") ;
		if (idName == null) {
			throw new BadParameterException("Missing name attribute in id element") ;
		}

		Node valuesN = getChildNode(rootElement, "values") ;
	
		NodeList attrsL = valuesN.getChildNodes() ;

		int n = attrsL.getLength() ;
		String[] attrs = new String[n] ;
		String[] attrTypes = new String[n] ;
		String[] values = new String[n] ;

		for (int i=0;i<n;i++) {
			Node attrN = attrsL.item(i) ;
			attrs[i] = attrN.getNodeName() ;
			attrTypes[i] = ((Element)attrN).getAttribute("type") ;
			values[i] = XMLUtil.getElementText(attrN) ;
		}
		Object[] objs = getObjects(attrTypes, values) ;

		String sql = "UPDATE " + DB.elemQuote(table) + " SET " ;
		for (int i=0;i<n;i++) {
			if (i > 0) {
				sql += ", " ;
			}
			sql += DB.elemQuote(attrs[i]) + "= ?" ;
		}
		sql += " WHERE " + DB.elemQuote(idName) + " = " + DB.quotes(id) ;
		
		updateDb(rootElement, sql, objs) ;
	}
	
	/**
	 * Opcode 9: deletes the rows whose named key column equals the id text; no values element is
	 * read.
	 */
	private void deleteCore(Element rootElement) throws SQLException,
														BadParameterException {
		String table = getChildValue(rootElement, "table") ;
		if (table == null) {
			throw new BadParameterException("Missing table element") ;
		}

		Element idE = (Element)getChildNode(rootElement, "id") ;
		String id = XMLUtil.getElementText(idE) ;
		if (id == null) {
			throw new BadParameterException("Missing id element") ;
		}

		String idName = idE.getAttribute("name") ;
		if (idName == null) {
			throw new BadParameterException("Missing name attribute in id element") ;
		}

		String sql = "DELETE FROM " + DB.elemQuote(table) + " WHERE " +
			DB.elemQuote(idName) + " = " + DB.quotes(id) ;

		updateDb(rootElement, sql) ;
	}

	/**
	 * Opcode 11: deletes every row of the table, with no WHERE clause, in the same transaction as
	 * the LastSeq update.
	 */
	private void clearTable(Element rootElement) throws SQLException,
													   BadParameterException {
		String table = getChildValue(rootElement, "table") ;
		if (table == null) {
			throw new BadParameterException("Missing table element") ;
		}

		String sql = "DELETE FROM " + DB.elemQuote(table) ;

		updateDb(rootElement, sql) ;
	}
	
	/**
	 * Returns the text of each child node in document order, or an empty array when node is null,
	 * so optional lists need no null checks by callers.
	 */
	private String[] getElements(Node node) {

		int n = 0 ;
		NodeList nodeL = null ;
		if (node != null) {
			nodeL = node.getChildNodes() ;
			n = nodeL.getLength() ;
		}
		String[] ret = new String[n] ;
		for (int i=0;i<n;i++) {
			ret[i] = XMLUtil.getElementText(nodeL.item(i)) ;
		}
		return ret ;
	}
	/**
	 * Searches all descendants, not just direct children, and returns the first match in document
	 * order, or null when there is none. An element with the same name nested elsewhere in the
	 * request is picked if it comes first.
	 */
	private Node getChildNode(Element element, String name) {
		NodeList nodeL = element.getElementsByTagName(name) ;
		if (nodeL.getLength() == 0) {
			return null ;
		}
		else {
			return nodeL.item(0) ;
		}
	}
	/**
	 * Null means the element is absent, which callers report as a missing element.
	 */
	private String getChildValue(Element element, String name) {
		Node node = getChildNode(element, name) ;
		if (node == null)
			return null ;
		else
			return XMLUtil.getElementText(node) ;
	}
	/**
	 * Parsing to int and printing back puts only an integer into the LastSeq SQL text, so "007"
	 * becomes "7". A missing, padded or non-numeric seq throws NumberFormatException, which is
	 * rethrown as SQLException so the callers' SQL handling covers it.
	 */
	private String seqValue(Element element) throws SQLException {
		String seq = getChildValue(element, "seq") ;
		try {
			return Integer.toString(Integer.parseInt(seq)) ;
		}
		catch (NumberFormatException e) {
			throw new SQLException("Invalid seq value in remote db request") ;
		}
	}
	/**
	 * Callers check for null first. Surrounding spaces are trimmed before parsing as a long, and
	 * any other text is rejected.
	 */
	private String numericKey(String value) throws BadParameterException {
		try {
			return Long.toString(Long.parseLong(value.trim())) ;
		}
		catch (NumberFormatException e) {
			throw new BadParameterException("Invalid prim_key_ value in remote db request") ;
		}
	}
									 
	/**
	 * The seq is parsed before the transaction opens, so a bad value throws with nothing changed.
	 * The statement and the LastSeq update commit together; on SQLException the transaction is
	 * rolled back and the error rethrown, and the connection is closed in every case.
	 */
	private void updateDb(Element rootElement, String sql) throws SQLException {
		ConfigDB theDb = new ConfigDB() ;
		String seq = seqValue(rootElement) ;
		String sqlSeq = "UPDATE LastSeq SET seq = " + seq ;
		try {
			theDb.startTransaction() ;
			theDb.executeUpdate(sql) ;
			theDb.executeUpdate(sqlSeq) ;
			theDb.commitTransaction() ;
		}
		catch (SQLException e) {
			theDb.rollbackTransaction() ;
			throw e ;
		}
		finally {
			theDb.close() ;
		}
	}
	
	/**
	 * Runs without a transaction; execute uses it for opcode 12 with seq 0.
	 */
	private void updateLastSeq(int seq) throws SQLException {
		ConfigDB theDb = new ConfigDB() ;
		String sqlSeq = "UPDATE LastSeq SET seq = " + seq ;
		try {
			theDb.executeUpdate(sqlSeq) ;
		}
		finally {
			theDb.close() ;
		}
	}
	
	/**
	 * Same steps as the other updateDb, except that the statement's placeholders are bound from
	 * objs in order.
	 */
	private void updateDb(Element rootElement, String sql, Object[] objs)
		throws SQLException {
		ConfigDB theDb = new ConfigDB() ;
		String seq = seqValue(rootElement) ;
		String sqlSeq = "UPDATE LastSeq SET seq = " + seq ;
		try {
			theDb.startTransaction() ;
			theDb.executeUpdate(sql, objs) ;
			theDb.executeUpdate(sqlSeq) ;
			theDb.commitTransaction() ;
		}
		catch (SQLException e) {
			theDb.rollbackTransaction() ;
			throw e ;
		}
		finally {
			theDb.close() ;
		}
	}
	
	/**
	 * Serializes the document through a Xalan TreeWalker feeding FormatterToXML into a
	 * StringWriter. A SAXException gives an error string instead of throwing, so logging can't
	 * stop a request.
	 */
	private String xmlToString(Document doc) {
		String ret = null ;
		StringWriter stringOut = new StringWriter() ;
		FormatterToXML fl = new FormatterToXML(stringOut) ;
		TreeWalker tw = new TreeWalker(fl) ;
		try {
			tw.traverse(doc) ;
			
			ret = stringOut.toString() ;
		}
		catch (SAXException e) {
			ret = "Internal Error: " + e.toString() ;
		}
		return ret ;
	}

	/**
	 * Uses the first element with this name at any depth under the request. Unlike numericKey, the
	 * text is not trimmed, so surrounding whitespace makes it invalid.
	 */
	private int getElement(Element reqE, String name)
		throws BadParameterException {
		NodeList elemL = reqE.getElementsByTagName(name) ;
		if (elemL == null || elemL.getLength() == 0) {
			throw new BadParameterException("Missing " + name + " element in remote db request") ;
		}
		Node elemN = elemL.item(0) ;
		String elemStr = XMLUtil.getElementText(elemN) ;
		
		// A null text is reported as missing, apart from text that fails to parse.
		if (elemStr == null) {
			throw new BadParameterException("Missing " + name + " value in remote db request") ;
		}
		
		int elem = 0 ;
		
		try {
			elem = Integer.parseInt(elemStr) ;
		}
		catch (NumberFormatException e) {
			if (debug) {
				Log.log(this, "Invalid " + name + " value in remote db request",
					8, 528) ;
			}
			throw new BadParameterException("Invalid " + name + " value in remote db request") ;
		}
		
		
		return elem ;
	}
	
	/**
	 * Converts each value by its type string through independent tests. int, smallint, long, float
	 * (as Double) and datetime must match exactly, while varchar, nvarchar, varbinary and binary
	 * match as prefixes, so sized types such as varchar(32) are accepted.
	 */
	private Object[] getObjects(String[] attrTypes, String[] values) throws BadParameterException{
		Object[] ret = new Object[attrTypes.length] ;
		for (int i=0;i<attrTypes.length;i++) {
			try {
				if (attrTypes[i].equals("int")) {
					ret[i] = new Integer(Integer.parseInt(values[i])) ;
				}
				if (attrTypes[i].equals("smallint")) {
					ret[i] = new Short(Short.parseShort(values[i])) ;
				}
				if (attrTypes[i].equals("long")) {
					ret[i] = new Long(Long.parseLong(values[i])) ;
				}
				if (attrTypes[i].equals("float")) {
					ret[i] = new Double(Double.parseDouble(values[i])) ;
				}
				if (attrTypes[i].equals("datetime")) {
					// The pattern expects an abbreviated month, day and year, then
					// hour:minute:second:millisecond followed by an AM/PM marker, parsed in the
					// default locale.
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy h:m:s:Sa") ;
					ret[i] = new Timestamp(sdf.parse(values[i]).getTime()) ;
				}
				if (attrTypes[i].startsWith("varchar") ||
					attrTypes[i].startsWith("nvarchar")) {
					// A null text becomes an empty string, so a string column receives "" instead
					// of null.
					if (values[i] != null) {
						ret[i] = values[i] ;
					}
					else {
						ret[i] = "" ;
					}
				}
				if (attrTypes[i].startsWith("varbinary") ||
					attrTypes[i].startsWith("binary")) {
					// The first two characters of the text are dropped before the rest is passed
					// to ByteUtil.parseHexBytes.
					ret[i] = ByteUtil.parseHexBytes(values[i].substring(2)) ;
				}
				// A slot still null after the tests is rejected, with the type named in the
				// message.
				if (ret[i] == null) {
					throw new BadParameterException("ReplHandler.getObjects(): Unsupported type: " + attrTypes[i]) ;
				}
			}
			catch (NumberFormatException e) {
				throw new BadParameterException(e.toString() + ": value" +
												values[i]) ;
			}
			catch (ParseException e) {
				throw new BadParameterException(e.toString() + ": value" +
												values[i]) ;
			}
		}
		return ret ;
	}
}
