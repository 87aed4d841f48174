/*
 * Gives access to the app's "dlink" preferences and checks for or deletes their XML file on disk.
 * getInstance opens the preferences by name, while exists and delete locate the file as
 * shared_prefs/dlink.xml under the path prefsDirectory builds.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class SharedPreferencesUtil {

	public static final String FILE_EXTENSION = ".xml";

	public static final String PREFSFILENAME = "dlink";

	public static String prefsDirectory(Context ctx)
	{
		File internal = null;

		// Built from Environment.getDataDirectory(); for example a package com.example gives <data
		// dir>/data/com.example/shared_prefs.
		File dataDir = new File(Environment.getDataDirectory(),
				("data/" + ctx.getPackageName()));
		internal = new File(dataDir, "shared_prefs");
		return internal.getAbsolutePath();
	}

	public static SharedPreferences getInstance(Context context,
			int mode)
	{
		// A null context is rejected up front rather than failing inside getSharedPreferences.
		if (context == null)
			throw new IllegalArgumentException(" IllegalArgumentException  ");
		SharedPreferences sp = context.getSharedPreferences(
				PREFSFILENAME, mode);

		return sp;
	}


	public static boolean exists(Context ctx)
	{
		boolean fileExists;
		try
		{
			File preferencesFile = new File(prefsDirectory(ctx), PREFSFILENAME
					+ FILE_EXTENSION);
			fileExists = preferencesFile.exists();

		}
		catch (Exception e)
		{
			// Any error while building the path is logged and reported as the file being absent.
			fileExists = false;
			Loger.e("e = " + e.toString());
		}

		return fileExists;
	}

	public static boolean delete(Context ctx)
	{
		boolean deleted = false;
		File preferencesFile = new File(prefsDirectory(ctx), PREFSFILENAME
				+ FILE_EXTENSION);
		if (preferencesFile.exists())
		{
			SharedPreferences.Editor sE = getInstance(ctx,
					Context.MODE_PRIVATE).edit();
			if (sE != null)
			{
				// An empty edit is committed before the file is deleted; the result comes only
				// from File.delete, and it is false when the file was not found.
				sE.commit();
			}
			deleted = preferencesFile.delete();
		}
		else
			Loger.d("The prefs file '"
					+ preferencesFile.getAbsolutePath() + "' was not found");
		return deleted;
	}

}
