/*
 * Stand-in for the platform's Notifier: hands notifications to the registered components. Not
 * the platform's code.
 */
package net.syralia.util.db;

import java.io.Serializable;

public interface Notifier {

	void register(Notifiable notifiable);

	void notifyAll(String id, Serializable argument);
}
