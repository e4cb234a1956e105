/*
 * Stand-in for the platform's ClusterNotifier, as a cluster of one node: a notification reaches
 * the components of this process whose id it names. Not the platform's code.
 */
package net.syralia.dp.db;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.syralia.util.db.Notifiable;
import net.syralia.util.db.Notifier;
import net.syralia.util.log.Log;

public class ClusterNotifier implements Notifier {
	private static final ClusterNotifier instance = new ClusterNotifier();
	private final List<Notifiable> registered = new CopyOnWriteArrayList<Notifiable>();

	public static Notifier getInstance() {
		return instance;
	}

	public void register(Notifiable notifiable) {
		registered.add(notifiable);
	}

	/** What a receiver throws is logged, not passed back to the sender. */
	public void notifyAll(String id, Serializable argument) {
		for (Notifiable n : registered) {
			if (n.getId().equals(id)) {
				try {
					n.notify(argument);
				} catch (RuntimeException e) {
					Log.log(this, "Notification to " + id + " failed: " + e, 4, 16);
				}
			}
		}
	}
}
