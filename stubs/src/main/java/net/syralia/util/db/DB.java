/*
 * Stand-in for the platform's DB helpers: SQL quoting. Not the platform's code.
 */
package net.syralia.util.db;

public class DB {

	/** A quoted SQL identifier. */
	public static String elemQuote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** A SQL string literal with its quotes doubled, or NULL for null. */
	public static String quotes(String value) {
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}
}
