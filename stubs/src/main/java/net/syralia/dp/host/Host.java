/*
 * Host example, a stand-in for the platform that loads the plug-in: run with a server properties
 * file, it loads the file, starts the default Quartz scheduler, starts the plug-in (its Startup
 * and its JMX bean Plugin) and serves the API endpoint at
 * https://localhost:PORT/sda/servlet/ApiHandler, PORT being the property server.port. TLS uses
 * the keystore that the javax.net.ssl.* properties name.
 */
package net.syralia.dp.host;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import net.syralia.appproto.RemoteApplicationProtocol;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

import org.quartz.impl.StdSchedulerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Host {
	private static final String API_PATH = "/sda/servlet/ApiHandler";
	private static final String STARTUP = "net.syralia.dbrepl.main.Startup";
	private static final String PLUGIN = "net.syralia.dbrepl.main.Plugin";
	private static final String PLUGIN_JMX_NAME = "net.syralia.dbrepl:type=Plugin";

	public static void main(String[] args) throws Exception {
		PropertiesManager pm = PropertiesManager.getInstance();
		pm.loadProperties(args[0]);
		// No traffic leaves the machine.
		System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		StdSchedulerFactory.getDefaultScheduler().start();
		try {
			Class<?> startup = Class.forName(STARTUP);
			startup.getMethod("start").invoke(startup.getConstructor().newInstance());
			Class.forName(PLUGIN).getConstructor(String.class).newInstance(PLUGIN_JMX_NAME);
		} catch (InvocationTargetException e) {
			Log.log(null, "Unable to start the plug-in: " + e.getCause(), 8, 0);
			System.exit(1);
		}
		int port = pm.getNumericProperty("server.port", 9443);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext(API_PATH, RemoteApplicationProtocol.getInstance());
		server.start();
		Log.log(null, "Serving https://localhost:" + port + API_PATH, 2, 0);
	}
}
