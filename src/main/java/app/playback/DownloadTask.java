/*
 * Downloads one URL to a local file on an AsyncTask worker thread and reports the outcome to a
 * DownloadListener. doInBackground first deletes any file already at the destination, unless
 * keepExisting is set. It then opens the URL through HttpConnector, using the user name "admin"
 * and the password from settings. On status 200 it streams the body into a sibling ".dlink" file
 * via writeStreamToFile and renames that file to the destination; if the connector gives no stream
 * it retries with Apache DefaultHttpClient, and other statuses go to onError. writeStreamToFile
 * publishes cumulative byte counts as progress, and onPostExecute calls onFinish unless cancel()
 * was called.
 */
package app.playback;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import app.net.HttpConnector;
import app.net.ServerConfig;
import app.log.AppLog;

public class DownloadTask extends AsyncTask<String, Integer, Void> {

	private String TAG = "DownloadTask";
	
    /**
     * Must be set before execute. The error paths in doInBackground call it directly, and onError
     * then runs on the worker thread, while onFinish runs on the UI thread.
     */
    DownloadListener listener;

	app.device.CameraInfo settings;

    String url;

    String destPath;

    /**
     * Only cancel() sets this flag. It suppresses onFinish and the onError from writeStreamToFile
     * but does not stop the transfer, because the copy loop checks AsyncTask's own isCancelled()
     * instead.
     */
    boolean cancelled;

    /**
     * Sent as the second value of every progress update; nothing in this class changes it from 0.
     */
    long totalBytes = 0;
    
	/**
	 * While false, doInBackground deletes any file already at destPath before downloading.
	 */
	boolean keepExisting = false;

	/**
	 * 60 000 ms, passed to the HttpConnector config; the HttpClient fallback uses 15 000 ms
	 * instead.
	 */
	int timeout = 60 * 1000;
	
    /**
     * The URL and destination are fixed here; the parameters passed to execute are never read.
     */
    public DownloadTask(app.device.CameraInfo settings, String url, String dstPath) {
        super();
        
        this.settings = settings;
        this.url = url;
        this.destPath = dstPath;
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground returns, even when an error was already
        // reported, so onFinish can follow onError. It is skipped when cancel() was called or no
        // listener is set, and AsyncTask does not call it at all after cancel(boolean).
        if (null != listener && !cancelled) {
        	AppLog.trace(
					TAG,
					"onPostExecute", 
					"Trace:  listener.onFinish");
        	listener.onFinish();
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

	@Override
	protected Void doInBackground(String... params) {
		//remove existing file
		try {
			// A failed delete is only printed, so the download still goes ahead.
			if (!keepExisting) {
				File file = new File(destPath);
				if (file.exists()) {
					AppLog.trace(
							TAG,
							"doInBackground", 
							"Trace: Destination file exist");
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Pauses 100 ms before connecting; an interrupt is printed and otherwise ignored.
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpConnector connector = new HttpConnector();
		ServerConfig config = new ServerConfig();
		config.username = "admin";
		config.password = settings.getPassword();
		config.timeoutMillis=timeout;
		
		connector.setConfig(config);

		try {
			InputStream in = connector.openStream(url);
			// A stream with 200 is saved, and 307 is reported as is. A null stream falls back to
			// downloadWithHttpClient. With a stream, 401 and any other positive code are passed on
			// unchanged, so 404 gives onError(404), and a code of 0 or less gives onError(-1).
			if (in != null && connector.getResponseCode() == 200) {

				// Writing to destPath plus ".dlink" and renaming only after a complete copy keeps
				// a partial or cancelled download from ever sitting at destPath.
				File eventFile = new File(destPath + ".dlink");
				File parentFile = eventFile.getParentFile();
				if (!parentFile.exists()) {
					if (parentFile.mkdirs()) {
						if (!eventFile.exists()) {
							parentFile.createNewFile();
						}
					}
				} else {
					if (!eventFile.exists()) {
						eventFile.createNewFile();
					}
				}
				if (writeStreamToFile(in, eventFile)) {
					// Rename it back to the destination file
					eventFile.renameTo(new File(destPath));
				} else {
					// writeStreamToFile has already reported onError(-1) here, unless cancel() was
					// called.
					if (eventFile.exists()) {
						eventFile.delete();
					}
				}
			} else if (in != null && connector.getResponseCode() == 307) {
				listener.onError(307);

			} else if(in == null)
				downloadWithHttpClient();
			else if(connector.getResponseCode() == 401)
				listener.onError(401);
			else if(connector.getResponseCode() > 0)
				listener.onError(connector.getResponseCode());
			else
				listener.onError(-1);

		} catch (Exception e) {
			// Any exception, including one thrown out of downloadWithHttpClient, ends here as
			// onError(-1).
			e.printStackTrace();
			listener.onError(-1);
		}
		return null;
	}
	
	/**
	 * Fallback used when HttpConnector returns no stream. It sends a GET through DefaultHttpClient
	 * with "admin" credentials scoped to any host and port and 15 s connection and socket
	 * timeouts, then saves the body through the same ".dlink"-then-rename steps.
	 */
	void downloadWithHttpClient() throws IOException {
		InputStream in = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient
				.getCredentialsProvider()
				.setCredentials(
						new AuthScope(AuthScope.ANY_HOST,
								AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(
								"admin", settings.getPassword()));
		// Set the connection and read timeouts
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		// Execute and get response
		HttpGet httpGet = new HttpGet(url);
		// I/O failures here and below propagate to doInBackground, which reports onError(-1).
		HttpResponse response = httpClient.execute(httpGet);
		// Get the response and convert it to the stream
		HttpEntity resEntity = response.getEntity();
		in = resEntity.getContent();
		File eventFile = new File(destPath+ ".dlink");
		File parentFile = eventFile.getParentFile();
		if (!parentFile.exists()) {
			if (parentFile.mkdirs()) {
				if (!eventFile.exists()) {
					parentFile.createNewFile();
				}
			}
		} else {
			if (!eventFile.exists()) {
				eventFile.createNewFile();
			}
		}
		if (writeStreamToFile(in, eventFile)) {

			// Rename it back to the destination file
			eventFile.renameTo(new File(destPath));
		} else {
			if (eventFile.exists()) {
				eventFile.delete();
			}
			listener.onError(-1);
		}
	}

	/**
	 * Copies the stream into outFile in 1024-byte reads and returns true only when the end of the
	 * stream was reached without AsyncTask cancellation. Both streams are closed before it
	 * returns, so callers must not read the input again. With a null stream or file it returns
	 * false and reports nothing.
	 */
	protected boolean writeStreamToFile(InputStream url, File outFile)
	{
		FileOutputStream outStream = null;
		boolean doneStatus = false;
		if (url != null && outFile != null) {
			try {
				
				final int BUFFER_SIZE = 1024;
				byte[] buffer = new byte[BUFFER_SIZE];
				int currentFileSize = 0;
				int bytesRead = 0;
				outStream = new FileOutputStream(outFile);
				// Progress is cumulative: reads of 1024, 1024 and 452 bytes publish 1024, 2048 and
				// 2500. The count is an int, so it can only hold sizes up to Integer.MAX_VALUE
				// bytes.
				while (-1 != (bytesRead = url.read(buffer))) {
					// Check if we cancelled.
					if (this.isCancelled()) {
						break;
					}
					outStream.write(buffer, 0, bytesRead);
					currentFileSize += bytesRead;
					// Send progress update.
					this.publishProgress(currentFileSize, (int) totalBytes);
				}
				outStream.flush();

				// This is false when the loop was left by cancellation; an exception skips this
				// line and also leaves it false.
				doneStatus = !isCancelled();

			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error(
						TAG,
						"writeStream2File", 
						e.getMessage());
			} finally {
				try {
					if (url != null)
						url.close();
					if (outStream != null)
						outStream.close();
					// A failed or cancelled copy reports onError(-1) here, on the worker thread,
					// unless cancel() was called or no listener is set.
					if ( doneStatus == false && null != listener && !cancelled) {
						listener.onError(-1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return doneStatus;
	}
	
    /**
     * An overload separate from AsyncTask.cancel(boolean): it only sets the flag and neither
     * interrupts the task nor ends the copy loop.
     */
    public void cancel() {
        cancelled = true;
    }

}
