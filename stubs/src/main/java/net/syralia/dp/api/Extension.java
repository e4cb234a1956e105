/*
 * Stand-in for the platform's Extension: a component that a plug-in registers with ServerInfo.
 * Not the platform's code.
 */
package net.syralia.dp.api;

public interface Extension {

	String getId();
}
