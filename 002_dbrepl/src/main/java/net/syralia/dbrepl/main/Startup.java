/*
 * Starts database replication in one of two roles, chosen by the server.dbrep.publisher property.
 * A publisher registers a monitor handler with the remote application protocol, then exposes the
 * ReplMonitor singleton as a ServerInfo extension and starts it. Any other server only registers a
 * replication handler with the protocol.
 */
package net.syralia.dbrepl.main;

import net.syralia.appproto.RemoteApplicationProtocol;
import net.syralia.dbrepl.ReplHandler;
import net.syralia.dbrepl.ReplMonitor;
import net.syralia.dbrepl.ReplMonitorHandler;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

public class Startup {
  private static final String REPL_PUBLISHER = "server.dbrep.publisher";

  /**
   * Creates a new instance of Startup
   */
  public Startup() {
  }

  public void start() {
    Log.log(this, "Starting database replicator.", 1, 80);

    // isPublisher throws if the property is undefined, so start fails before it registers
    // anything.
    if(isPublisher()) {
      // This server is part of Data Management Service.
      ReplMonitorHandler rmh = new ReplMonitorHandler();
      RemoteApplicationProtocol rap = RemoteApplicationProtocol.getInstance();
      rap.register(rmh);
      Log.log(this, "Registered DMS replication monitor handler.", 
              1, 80);

      ReplMonitor rm = ReplMonitor.getInstance();
      ServerInfo si = ServerInfo.getInstance();

      si.registerExtension("ReplMonitor", rm);
      rm.start();
    } else {
      // This is a DAS server where data is being replicated.
      ReplHandler rh = new ReplHandler();
      RemoteApplicationProtocol rap = RemoteApplicationProtocol.getInstance();
      rap.register(rh);
      Log.log(this, "Registered DAS replication handler.", 
              1, 80);
    }
  }

  public void shutdown() {
  }

  public static boolean isPublisher() {
    String pValue = PropertiesManager.getInstance().getProperty(REPL_PUBLISHER);
    if(pValue == null) {
      throw new IllegalArgumentException("The property " + REPL_PUBLISHER + 
                                         " is not defined");
    }

    // The comparison ignores case, so "TRUE" gives true, while any other defined value, such as
    // "yes" or "1", gives false.
    return "true".equalsIgnoreCase(pValue);
  }
}
