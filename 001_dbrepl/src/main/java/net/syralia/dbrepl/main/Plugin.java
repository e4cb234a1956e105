/*
 * Exposes the database replication settings as a JMX bean: the target, queue and error-queue scan
 * intervals, the request queue size and the publisher flag. Fields first read the property store,
 * then the constructor replaces them with live values from the replication monitor, target and
 * startup classes. Each setter saves the new value to the property store as a decimal string, and
 * the target scan and request queue setters also pass it to the running component.
 */
package net.syralia.dbrepl.main;

import net.syralia.dbrepl.ReplMonitor;
import net.syralia.dbrepl.ReplTarget;
import net.syralia.dp.apicomp.JmxPlugin;
import net.syralia.util.PropertiesManager;
import net.syralia.util.PropertyConstants;
import net.syralia.util.log.Log;

public class Plugin extends JmxPlugin implements PluginMBean, PropertyConstants
{
	/**
	 * These property reads run before the constructor body, so initializeAttributes overwrites
	 * every one of them.
	 */
	private int _targetScanInterval = PropertiesManager.getInstance().getNumericProperty("server.dbrep.targets", 300);
	private int _qScanInterval      = PropertiesManager.getInstance().getNumericProperty("server.dbrep.queue", 10);
	private int _errorScanInterval  = PropertiesManager.getInstance().getNumericProperty("server.dbrep.errqueue", 600);
	private boolean _isPublisher    = PropertiesManager.getInstance().getBooleanProperty("server.dbrep.publisher");
	private int _maxReplicationRequests = PropertiesManager.getInstance().getNumericProperty("server.dbrep.nbreqs", 100);

    public Plugin(String name)
    {
        super(name);
        // Called after the field initializers, so the values held by the running replication
        // components win over the stored properties.
        initializeAttributes();
    }

    private boolean _debugFlag = false;

    public void initializeAttributes()
    {
    	_targetScanInterval = ReplMonitor.getInstance().getTargetScanInterval();
    	_isPublisher = Startup.isPublisher();
    	_qScanInterval = ReplTarget.getOperationScanInterval();
    	_errorScanInterval = ReplTarget.getErrorScanInterval();
    	_maxReplicationRequests = ReplTarget.getRequestQSize();
    }

	public void setTargetScanInterval(int interval)
	{
		_targetScanInterval = interval;
    	// The property is set from the field just assigned, so an interval of 120 is stored as
    	// "120".
    	PropertiesManager.getInstance().setProperty("server.dbrep.targets", Integer.toString(getTargetScanInterval()));
    	ReplMonitor.getInstance().setTargetScanInterval(interval);	
	}

	public int getTargetScanInterval()
	{
		return _targetScanInterval;
	}
	
	public void setQScanInterval(int interval)
	{
		_qScanInterval = interval;
    	PropertiesManager.getInstance().setProperty("server.dbrep.queue", Integer.toString(getQScanInterval()));
	}

	public int getQScanInterval()
	{
		return _qScanInterval;
	}

	public void setErrorScanInterval(int interval)
	{
		_errorScanInterval = interval;
    	PropertiesManager.getInstance().setProperty("server.dbrep.errqueue", Integer.toString(getErrorScanInterval()));
	}

	public int getErrorScanInterval()
	{
		return _errorScanInterval;
	}

	public boolean isPublisher()
	{
		return _isPublisher;
	}

	public void setRequestQSize(int size)
	{
		_maxReplicationRequests = size;
    	PropertiesManager.getInstance().setProperty("server.dbrep.nbreqs", Integer.toString(getRequestQSize()));
    	// Passed on so the running replication target uses the new size as well as the saved
    	// property.
    	ReplTarget.setRequestQSize(size);
	}

	public int getRequestQSize()
	{
		return _maxReplicationRequests;
	}

    public void print(String type)
    {
    	// Matches substrings and tests them in order, so "targets" logs the target interval, a
    	// type containing both "target" and "error" logs only the target interval, and any other
    	// type logs nothing; a null type throws NullPointerException.
    	if (type.indexOf("target") != -1)
    		Log.log(this, "***** Scan interval is " + _targetScanInterval);
    	else if (type.indexOf("qscan") != -1)
    		Log.log(this, "***** Q scan interval " + _qScanInterval);
    	else if (type.indexOf("error") != -1)
        	Log.log(this, "**** Error scan interval " + _errorScanInterval);
    }

}
