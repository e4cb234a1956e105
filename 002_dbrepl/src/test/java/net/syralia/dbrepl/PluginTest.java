/*
 * Registers a Plugin bean on the platform MBean server and drives it over JMX. The test reads
 * three attributes and sets four tunables. It then checks that the values are written to the
 * server.dbrep properties, that the monitor trigger is rescheduled, that the queue is sent in
 * batches of the new size, and that print reports the new interval. The finally block sets the
 * batch size back to 100 and unschedules trMonitor again, since later tests in this JVM expect the
 * state Servers sets up.
 */
package net.syralia.dbrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.syralia.dbrepl.main.Plugin;
import net.syralia.util.PropertiesManager;

import org.junit.jupiter.api.Test;
import org.quartz.SimpleTrigger;

/** Job 12: the Plugin bean, from a JMX client. */
class PluginTest {

	@Test
	void theBeanShowsAndTunesTheRunningValues() throws Exception {
		Servers.Host a = Servers.targetA();
		// The constructor's registration is what makes the bean visible to jmx below; the instance
		// itself is not kept.
		new Plugin("net.syralia.dbrepl:type=Plugin");
		MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
		ObjectName bean = new ObjectName("net.syralia.dbrepl:type=Plugin");
		assertEquals(ReplMonitor.getInstance().getTargetScanInterval(), jmx.getAttribute(bean, "TargetScanInterval"));
		// The queue interval set by Servers.publisher, which keeps the targets' own triggers idle
		// during the tests.
		assertEquals(86400, jmx.getAttribute(bean, "QScanInterval"));
		assertEquals(true, jmx.getAttribute(bean, "Publisher"));
		try {
			jmx.setAttribute(bean, new Attribute("TargetScanInterval", 120));
			jmx.setAttribute(bean, new Attribute("QScanInterval", 5));
			jmx.setAttribute(bean, new Attribute("ErrorScanInterval", 7));
			jmx.setAttribute(bean, new Attribute("RequestQSize", 2));
			PropertiesManager pm = PropertiesManager.getInstance();
			assertEquals("120 5 7 2", pm.getProperty("server.dbrep.targets") + " " + pm.getProperty("server.dbrep.queue")
				+ " " + pm.getProperty("server.dbrep.errqueue") + " " + pm.getProperty("server.dbrep.nbreqs"));
			SimpleTrigger monitor = (SimpleTrigger) Servers.scheduler().getTrigger("trMonitor", "Replication");
			// The interval is set in seconds and becomes the trigger's repeat interval in
			// milliseconds: 120 gives 120000.
			assertEquals(120000, monitor.getRepeatInterval());

			// With RequestQSize 2, three queued rows go out as one message of 2 and one of 1,
			// never 3. The mark limits the search to lines printed after this point.
			int mark = a.mark();
			for (String id : new String[] { "p1", "p2", "p3" })
				Servers.queue("A", 1, Servers.row(id, "batched"));
			Servers.run("A");
			a.await("Received remote message with 2 requests", mark);
			a.await("Received remote message with 1 requests", mark);
			assertEquals(-1, a.output(mark).indexOf("with 3 requests"));

			// The operation is looked up by its signature, a single String argument.
			String out = Servers.output(() -> jmx.invoke(bean, "print", new Object[] { "qscan" },
				new String[] { String.class.getName() }));
			assertTrue(out.contains("***** Q scan interval 5"), out);
		} finally {
			ReplTarget.setRequestQSize(100);
			Servers.scheduler().unscheduleJob("trMonitor", "Replication");
		}
	}
}
