package loader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Start-up task of the launch screen: it sets up the app's working directories (cacheDir holds
 * downloaded news and the like) before the device configuration is loaded.
 */
public class AppConfig extends AsyncTask<Void, Void, Boolean> {
    public static String cacheDir = "";
    private final Context context;

    public AppConfig(Context context) {
        this.context = context.getApplicationContext();
        cacheDir = new File(this.context.getFilesDir(), "cache").getPath();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File dir = new File(cacheDir);
        return dir.isDirectory() || dir.mkdirs();
    }
}
