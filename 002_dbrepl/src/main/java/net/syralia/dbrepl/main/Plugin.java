/*
 * Exposes the database replicator's tuning values as a JMX management bean: the target, queue and
 * error scan intervals, the replication request queue size, and whether this server publishes.
 * Each field first takes a stored property with a default, and then the constructor overwrites it
 * with the value read from the running ReplMonitor, ReplTarget and Startup. Each setter stores the
 * new value and writes it back under the same property key. The target scan interval and request
 * queue size setters also hand the value to the live component.
 */
package net.syralia.dbrepl.main;

import net.syralia.dbrepl.ReplMonitor;
import net.syralia.dbrepl.ReplTarget;
import net.syralia.dp.apicomp.JmxPlugin;
import net.syralia.util.PropertiesManager;
import net.syralia.util.PropertyConstants;
import net.syralia.util.log.Log;

public class Plugin extends JmxPlugin implements PluginMBean, PropertyConstants  {
  private int _targetScanInterval = 
    PropertiesManager.getInstance().getNumericProperty("server.dbrep.targets", 300);

  private int _qScanInterval = 
    PropertiesManager.getInstance().getNumericProperty("server.dbrep.queue", 10);

  private int _errorScanInterval = 
    PropertiesManager.getInstance().getNumericProperty("server.dbrep.errqueue", 10 * 60);

  private boolean _isPublisher = 
    PropertiesManager.getInstance().getBooleanProperty("server.dbrep.publisher");

  private int _maxReplicationRequests =
    PropertiesManager.getInstance().getNumericProperty("server.dbrep.nbreqs", 100);

  private boolean _debugFlag = false;

  public Plugin(final String fq) {
    super(fq);

    // Runs after the field initializers, so the live values replace the property defaults. Because
    // it calls Startup.isPublisher, construction throws IllegalArgumentException when
    // server.dbrep.publisher is undefined.
    initializeAttributes();
  }

  /**
   * Loads the current values from the running replication components.
   */
  public void initializeAttributes() {
    _targetScanInterval = ReplMonitor.getInstance().getTargetScanInterval();
    _isPublisher = Startup.isPublisher();
    _qScanInterval = ReplTarget.getOperationScanInterval();
    _errorScanInterval = ReplTarget.getErrorScanInterval();
    _maxReplicationRequests = ReplTarget.getRequestQSize();
  }

  public void setTargetScanInterval(int targetScanInterval) {
    _targetScanInterval = targetScanInterval;

    // Reads the value back through the getter, so the saved property always equals the value just
    // assigned. The running monitor is updated only after the property is written.
    PropertiesManager.getInstance().setProperty("server.dbrep.targets", 
                                               Integer.toString(this.getTargetScanInterval()));

    ReplMonitor.getInstance().setTargetScanInterval(_targetScanInterval);
  }

  public int getTargetScanInterval() {
    return _targetScanInterval;
  }

  public void setQScanInterval(int qScanInterval) {
    _qScanInterval = qScanInterval;

    // Only the field and the saved property change here, and no running component is given the new
    // interval.
    PropertiesManager.getInstance().setProperty("server.dbrep.queue", 
                                               Integer.toString(this.getQScanInterval()));
  }

  public int getQScanInterval() {
    return _qScanInterval;
  }

  public void setErrorScanInterval(int errorScanInterval) {
    _errorScanInterval = errorScanInterval;

    // As with the queue interval, this changes only the field and the saved property.
    PropertiesManager.getInstance().setProperty("server.dbrep.errqueue", 
                                               Integer.toString(this.getErrorScanInterval()));
  }

  public int getErrorScanInterval() {
    return _errorScanInterval;
  }

  public boolean isPublisher() {
    return _isPublisher;
  }

  public void setRequestQSize(final int requestQSize) {
    _maxReplicationRequests = requestQSize;

    PropertiesManager.getInstance().setProperty("server.dbrep.nbreqs", 
                                               Integer.toString(this.getRequestQSize()));

    // Hands the new size to ReplTarget after the property has been saved.
    ReplTarget.setRequestQSize(_maxReplicationRequests);
  }

  public int getRequestQSize() {
    return _maxReplicationRequests;
  }

  /**
   * Logs the attribute whose keyword appears in the given text.
   */
  public void print(final String method) {
    // Matching is case-sensitive and the first keyword found wins. For example, "target error"
    // logs only the target interval, and "qscan" logs the queue interval. Text with none of the
    // keywords logs nothing, and a null argument throws NullPointerException.
    if(method.indexOf("target") != -1) {
      Log.log(this, "***** Scan interval is " + _targetScanInterval);
    } else if(method.indexOf("qscan") != -1) {
      Log.log(this, "***** Q scan interval " + _qScanInterval);
    } else if(method.indexOf("error") != -1) {
      Log.log(this, "**** Error scan interval " + _errorScanInterval);
    }
  }
}
