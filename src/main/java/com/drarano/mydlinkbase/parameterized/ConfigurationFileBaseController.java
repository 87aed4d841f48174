/*
 * Builds the directory under external storage that holds the downloaded configuration files, and
 * saves a URL's body into a named file there.
 */
package com.drarano.mydlinkbase.parameterized;

import android.content.Context;
import android.os.Environment;

import com.drarano.mydlink.util.HttpClientHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpGet;

/** Where the downloaded configuration files live, and their download. */
public class ConfigurationFileBaseController {

	protected File getFilesDirectory(Context context) {
		// The path is <external storage>/Android/data/<package name>/files/.
		return new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/files/");
	}

	protected void downloadUrlToFile(String url, String filename, Context context) {
		try {
			File file = new File(getFilesDirectory(context), filename);
			// Creates the folders first, so the file can be opened even on first use.
			file.getParentFile().mkdirs();
			InputStream is = HttpClientHelper.getStream(HttpClientHelper.getClient(url), new HttpGet(url));
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[1024];
			// Copies the body in 1 KB chunks until the stream ends.
			for (int len; (len = is.read(buffer)) != -1; ) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
		} catch (Exception e) {
			// Failures are only printed; the caller gets no sign of them.
			e.printStackTrace();
		}
	}
}
