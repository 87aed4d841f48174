/*
 * Downloads a JSON news announcement on an AsyncTask background thread, stores it as a file under
 * the app cache directory, and passes the localized result to an AnnouncementListener. The
 * constructor builds the URL from the file name. doInBackground calls downloadFile, which copies
 * the response to disk on a separate worker thread and polls the shared finished flag. On success
 * it hands the cached file to parseNewsFile, which reports through onAnnouncement or onComplete.
 * Every callback runs off the UI thread, and setCallback must be called before the task executes.
 */
package com.drarano.mydlink.lite20;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import com.drarano.mydlink.common.DeviceUtils;

import config.LiteConfig;
import loader.AppConfig;

import app.net.HttpConnector;
import app.net.JsonUtil;
import app.net.ServerConfig;

public class NewsDownloadTask extends AsyncTask<String, Void, Void>
{
	/**
	 * Holds one announcement. The three timestamp fields keep the raw seconds strings from the
	 * JSON, while timeRange and releaseTime hold the display text after placeholder substitution,
	 * or an empty string.
	 */
	public class NewsItem
	{
		public String timeRange;
		public String releaseTime;
		public String releaseTimestamp;
		public String startTimestamp;
		public String endTimestamp;
		public String language;
		public String title;
		public String body;
		public NewsItem(String releaseTimestamp,String startTimestamp,String endTimestamp, String language, String title, String body ,String timeRange,String releaseTime) {
			this.releaseTimestamp = releaseTimestamp;
			this.startTimestamp = startTimestamp;
			this.endTimestamp = endTimestamp;
			this.language = language;
			this.title = title;
			this.body = body;
			this.timeRange = timeRange;
			this.releaseTime = releaseTime;
		}
	}
	private final String cacheDir = AppConfig.cacheDir;
	private String url = "";
	private AnnouncementListener callback;
	/**
	 * Written by the download worker thread and read by the polling loop in downloadFile; true
	 * only after the whole body has been copied and the streams closed.
	 */
	private boolean finished = false;
	private String fileName;

	public NewsDownloadTask(String fileName) {
		this.fileName = fileName;
		// The same fileName is both the last URL segment and the name of the cached copy under
		// cacheDir. The extra config's "news_server" names another news server.
		Object server = LiteConfig.getExtra("news_server");
		// Object plus String concatenates through toString, so any configured value works as a
		// prefix; it must end with its own separator, because the file name is appended directly.
		url = (server != null ? server : "https://" + "news-cdn.example/") + fileName;
	}

	private void parseNewsFile(File newsFile) {
		String buffer = "";
		String json = "";

		try {
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new FileReader(newsFile));
			// readLine strips line breaks, so the JSON is rebuilt as one line; this only matters
			// for line breaks inside string values.
			while ((buffer = reader.readLine()) != null) {
				stringBuilder.append(buffer);
			}
			json = stringBuilder.toString();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An unreadable file leaves json empty, and the method returns without calling either
		// callback.
		if (!json.isEmpty() && !json.equals("")) {
			try {
				Object jObject = JsonUtil.parse(json);

				if (jObject != null) {
					HashMap jObject2 = null;
					jObject2 = (HashMap)jObject;
					// String.valueOf turns a missing key into the text "null", which
					// Long.parseLong below rejects, so the catch ends parsing without any
					// callback.
					String releaseTimestamp = String.valueOf(jObject2.get("release_timestamp"));
					String startTimestamp = String.valueOf(jObject2.get("start_timestamp"));
					String endTimestamp = String.valueOf(jObject2.get("end_timestamp"));
					String locale = DeviceUtils.getLocaleTag();
					HashMap lang = ((HashMap) jObject2.get("lang"));
					// Language blocks are tried in this order: exact locale tag, upper-cased tag,
					// "en", then "default"; if all are missing, the get on jObjectNext throws and
					// is caught below.
					HashMap jObjectNext = ((HashMap) lang.get(locale));
					if( jObjectNext == null ){
						jObjectNext = ((HashMap) lang.get(locale.toUpperCase()));
					}
					if( jObjectNext == null ){
						jObjectNext = ((HashMap) lang.get("en"));
					}
					if( jObjectNext == null ){
						jObjectNext = ((HashMap) lang.get("default"));
					}

					String title = String.valueOf(jObjectNext.get("msg_title"));
					String body = String.valueOf(jObjectNext.get("msg_body"));
					String timeRange = String.valueOf(jObjectNext.get("time_range"));
					String releaseTime = String.valueOf(jObjectNext.get("releasetime"));
					// A missing msg_body arrives as "null" after String.valueOf, so both that text
					// and an empty body count as no announcement.
					if( body.equalsIgnoreCase("null") || body.equals("") ){
						callback.onComplete();
						return;
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					// The JSON timestamps are seconds, and Date takes milliseconds, so a value of
					// 60 becomes new Date(60000); the result is formatted in the device's default
					// time zone.
					long value = Long.parseLong(releaseTimestamp);
					String releaseTimeString = dateFormat.format(new Date(value * 1000));
					long valueS = Long.parseLong(startTimestamp);
					String startTimeString = dateFormat.format(new Date(valueS * 1000));
					long valueE = Long.parseLong(endTimestamp);
					String endTimeString = dateFormat.format(new Date(valueE * 1000));

					// time_range is a template: both placeholder words must appear for the dates
					// to be substituted, otherwise the range is dropped to an empty string rather
					// than shown half filled.
					if( timeRange.contains("start_timestamp") && timeRange.contains("end_timestamp") ){
						timeRange = timeRange.replace("start_timestamp", startTimeString);
						timeRange = timeRange.replace("end_timestamp", endTimeString);
					}else{
						timeRange = "";
					}
					if( releaseTime.contains("release_timestamp") ){
						releaseTime = releaseTime.replace("release_timestamp", releaseTimeString);
					}else{
						releaseTime = "";
					}

					callback.onAnnouncement(
						new NewsItem(releaseTimestamp,startTimestamp,endTimestamp,locale,title, body ,timeRange,releaseTime)
					);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The sUrl arguments are not read; the request always goes to the url built in the
	 * constructor.
	 */
	protected Void downloadFile(String... sUrl) {

		if (fileName != null && fileName.length() > 0) {
			try {

				final HttpConnector httpConnector = new HttpConnector();
				ServerConfig server = new ServerConfig();
				server.username = "admin";
				server.password = "";


				httpConnector.setTimeout(5000);
				httpConnector.setServer(server);

				final HttpURLConnection connection = httpConnector.openRequest(url, null, null, HttpConnector.getMethod);

				connection.connect();

				// Calling getResponseCode sends the request, and the code is not checked; with
				// HttpURLConnection an error status makes getInputStream throw, which reaches the
				// outer catch and onComplete.
				connection.getResponseCode();
				final File file = new File(cacheDir, fileName);

				final InputStream input = connection.getInputStream();
				final FileOutputStream output = new FileOutputStream(file);


				// The copy runs on its own thread so the loop below can give up after a bounded
				// wait.
				Thread task = new Thread(new Runnable() {
					public void run() {
						finished = false;
						try {
							byte data[] = new byte[1024];
							int count = 0;
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
							}
							if (output != null)
								output.close();
							if (input != null) {
								input.close();
							}
							if (connection != null)
								connection.disconnect();

							finished = true;
						} catch (Exception e) {
							// a failed download leaves finished unset; the streams are closed below
						}
						finally {
							try {
								if (output != null)
									output.close();
								if (input != null) {
									input.close();

								}
								if (connection != null)
									connection.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				task.start();

				boolean f;

				// wait up to 300 rounds for the download thread
				int i = 0;
				while(true){
					f = finished;
					// i grows by 100 for each 10 ms sleep, so the limit of 30000 is reached after
					// 300 sleeps, roughly three seconds, and since i is always a multiple of 100
					// the log line is written on every round.
					if (f || i >= 30*1000) {
						break;
					}

					Thread.sleep(10);
					if(!finished){
						i = i + 100;
						if(i % 100 == 0){
							Log.i("tag","wait NewsFileTask");
						}
					}
				}

				if( f ){
					if (file.exists()) {
						parseNewsFile(file);
					}
				}else{
					// After a timeout the streams are closed to stop the worker; onComplete is
					// called only if closing itself throws.
					try {
						output.close();
						if (input != null) {
							input.close();
						}
						connection.disconnect();
					} catch (Exception e1) {
						callback.onComplete();
						e1.printStackTrace();
					}
				}

			} catch (Exception e) {
				callback.onComplete();
				e.printStackTrace();
			}
		} else {
			callback.onComplete();
		}

		return null;
	}

	public void setCallback(AnnouncementListener callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... strings) {
		return downloadFile(strings);
	}
}
