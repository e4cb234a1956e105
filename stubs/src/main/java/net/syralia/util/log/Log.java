/*
 * Stand-in for the platform's log: one line on standard output per message. Not the platform's
 * code.
 */
package net.syralia.util.log;

public class Log {

	public static void log(Object source, String msg, int level, int keywords) {
		String name = (source == null ? "" : source.getClass().getSimpleName() + ": ");
		System.out.println("[" + level + "] " + name + msg);
	}

	public static void log(Object source, String msg) {
		log(source, msg, 2, 0);
	}
}
