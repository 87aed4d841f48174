/*
 * Two synchronized logging methods whose empty bodies make every call do nothing.
 */
package app.connection;

public abstract class LogUtil
{
  public static synchronized void logError(String tag, String message, Exception exception)
  {
  }

  public static synchronized void logInfo(String tag, String message, String detail){}
}
