/*
 * Reads and writes the camera's recording configuration over HTTP through one shared controller.
 * loadRecordInfo and setRecordInfo each run on a new worker thread, open a stream to the recorder
 * CGI and parse the XML reply into a RecordConfig with a SAX handler. setRecordInfo falls back to
 * a plain-text check when the reply does not parse. Callbacks run on the worker thread and receive
 * null on failure.
 */
package app.camera;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class RecordingController extends CameraHttpBase {
	/**
	 * Singleton
	 */
	private static RecordingController instance;
	
	public interface RecordInfoCallback {
		void onResult(RecordConfig recordConfig);
	}
	
	/**
	 * Returns the singleton instance
	 */
	public static RecordingController getInstance() {
		if(instance == null) {
			instance = new RecordingController();
		}
	
		return instance;
	}
	
	private RecordingController() {
		logTag = "RecordingController";
	}
	
	/**
	 * Read input stream
	 * 
	 * @param is
	 * @return
	 */
	private String readStream(InputStream is) {
		// Lines are joined with no separator, so a two-line reply "st" and "ok" becomes "stok";
		// null is returned on any read error.
		String ret			= null;
		StringBuffer buf	= new StringBuffer();
		BufferedInputStream bis	= null;


		try {
			bis	= new BufferedInputStream(is);
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(bis));

			String line;

			while ((line = bufferReader.readLine()) != null) {
				buf.append(line);
			}

			ret	= buf.toString();
		} catch(Exception e) {
			logError("Error reading InputStream", e);
			ret	= null;
		} finally {
			// Closing the buffered wrapper also closes the stream that was passed in.
			if(bis != null) {
				try {
					bis.close();
				} catch(IOException e) {
					logError("Error closing InputStream", e);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Gets SD-card' record information
	 * 
	 * @param callback
	 */
	public void loadRecordInfo(final RecordInfoCallback callback) {

		Thread worker	= new Thread() {
			public void run() {

				try {
					String url	= buildUrl("/cgi/admin/recorder.cgi");
					
					InputStream is = openStream(url);
					
					RecordConfig recordConfig	= parseRecordInfo(is);
					
					callback.onResult(recordConfig);
				} catch(Exception e) {
					e.printStackTrace();
					callback.onResult(null);
					logError("getSDcardRecordInfo", e);
				}
			}
		};

		worker.start();
	}

	/**
	 * Parses SD record information
	 * 
	 * @param is
	 * @return
	 */
	public RecordConfig parseRecordInfo(InputStream is) {
		RecordConfig ret	= null;
		
		// Returns null for a null stream or for any configuration or parse failure, so callers
		// treat null as failure.
		if(is == null) {
			return ret;
		}
		
		try {
			SAXParserFactory factory=SAXParserFactory.newInstance();
			// External entity loading is turned off where the parser supports it; if setFeature
			// throws, parsing continues with the factory defaults.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch(Exception e) {
				// The parser may not support these features
			}
			SAXParser parser=factory.newSAXParser();
			RecordConfigParser handler	= new RecordConfigParser();
			
			parser.parse(is, handler);
			
			ret	= handler.getConfig();
		} catch(Exception e) {
			logError("parseSDRecord", e);
		}
		
		return ret;
	}
	
	/**
	 * Sets the SD record information
	 * 
	 * @param params
	 * @param callback
	 */
	public void setRecordInfo(final String params, final RecordInfoCallback callback) {

		
		Thread worker	= new Thread() {
			public void run() {

				// params is appended as given, so it must already be an encoded query string such
				// as key=value&key2=value2.
				String path	= "/cgi/admin/recorder.cgi?" + params;
				
				try {
					String url	= buildUrl(path);
					
					InputStream is = openStream(url);
					
					RecordConfig recordConfig	= parseRecordInfo(is);
					
					// When the reply does not parse, the same URL is requested a second time and
					// read as text. Any reply containing "ok" counts as success and is reported as
					// an empty RecordConfig.
					if(recordConfig == null) {
						is	= openStream(url);
						
						// readStream returns null on a read error, which makes contains throw; the
						// catch then passes null to the callback.
						String response	= readStream(is);
						
						if(response.contains("ok")) {
							recordConfig	= new RecordConfig();
						}
					}
					
					callback.onResult(recordConfig);
				} catch(Exception e) {
					e.printStackTrace();
					callback.onResult(null);
					logError("setSDcardRecordInfo", e);
				}
			}
		};
		
		worker.start();
	}
}
