/*
 * Stand-in for the platform's Notifiable: a component that receives cluster notifications. Not
 * the platform's code.
 */
package net.syralia.util.db;

import java.io.Serializable;

public interface Notifiable {

	String getId();

	void notify(Serializable argument);
}
