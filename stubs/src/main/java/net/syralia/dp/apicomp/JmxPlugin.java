/*
 * Stand-in for the platform's JmxPlugin: registers the bean with the platform MBeanServer as a
 * standard MBean. Not the platform's code.
 */
package net.syralia.dp.apicomp;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

public class JmxPlugin {

	/** @param name the bean's ObjectName, such as "net.syralia.dbrepl:type=Plugin" */
	public JmxPlugin(String name) {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(name));
		} catch (JMException e) {
			throw new IllegalArgumentException("Unable to register MBean " + name + ": " + e, e);
		}
	}
}
