/*
 * Holds two process-wide integers, starting at zero, that any code can read or overwrite.
 */
package app.connection;

public abstract class GlobalState
{
  public static int primaryValue = 0;
  public static int secondaryValue = 0;

  public static void setSecondaryValue(int newValue) {
    secondaryValue = newValue;
  }

  public static void setPrimaryValue(int newValue) {
    primaryValue = newValue;
  }
}
