/*
 * Declares the JMX view of Plugin. It has get and set pairs for the target, queue and error scan
 * intervals and for the request batch size, a publisher flag with only a getter, and the
 * initializeAttributes and print operations.
 */
package net.syralia.dbrepl.main;

/**
 * The JMX management interface of Plugin.
 */
public interface PluginMBean {

  public void initializeAttributes();

  public void setTargetScanInterval(int targetScanInterval);

  public int getTargetScanInterval();

  public void setQScanInterval(int qScanInterval);

  public int getQScanInterval();

  public void setErrorScanInterval(int errorScanInterval);

  public int getErrorScanInterval();

  public boolean isPublisher();

  public void setRequestQSize(int requestQSize);

  public int getRequestQSize();

  public void print(String method);
}
