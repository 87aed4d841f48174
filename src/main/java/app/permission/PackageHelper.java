/*
 * Wraps the Context and its PackageManager for permission checks and package lookups. The checks
 * return PackageManager's granted or denied code. The lookups throw NameNotFoundException when the
 * named package is not installed.
 */
package app.permission;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageHelper
{
  protected final Context context;

  public PackageHelper(Context paramContext)
  {
    context = paramContext;
  }

  public int checkOwnPermission(String paramString)
  {
    // This grants when either the current IPC caller or this process holds the permission.
    return context.checkCallingOrSelfPermission(paramString);
  }

  /**
   * Argument order is permission name first, then package name, as PackageManager.checkPermission
   * expects.
   */
  public int checkPackagePermission(String paramString1, String paramString2)
  {
    return context.getPackageManager().checkPermission(paramString1, paramString2);
  }

  public ApplicationInfo getAppInfo(String paramString, int paramInt)
          throws PackageManager.NameNotFoundException
  {
    return context.getPackageManager().getApplicationInfo(paramString, paramInt);
  }

  public CharSequence getAppLabel(String paramString) throws PackageManager.NameNotFoundException {
    // Flags 0 requests the basic ApplicationInfo, which is all the label lookup needs.
    ApplicationInfo localApplicationInfo = context.getPackageManager().getApplicationInfo(paramString, 0);
    return context.getPackageManager().getApplicationLabel(localApplicationInfo);
  }

  public PackageInfo getPackageInfo2(String paramString, int paramInt)
          throws PackageManager.NameNotFoundException
  {
    return context.getPackageManager().getPackageInfo(paramString, paramInt);
  }
}
