/*
 * Talks to the camera's SD card and music endpoints over HTTP through one shared controller:
 * status, file and music listing, deletion, formatting, recording settings and music playback,
 * plus building download and playback URLs. Each asynchronous method starts a worker thread and
 * sends a request built from a fixed path and an optional query map. It stores the parsed result
 * or an error message in the inherited response object and passes that object to the callback when
 * one is given; all methods share that single response object. Record settings come from
 * performHttpActionForMap or, as a fallback, from the XML reply through loadRecordSettings.
 */
package app.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.net.Callback;
import app.net.HttpConnector;
import app.net.Response;

public class SDCardController extends CameraHttpBase {
	/**
	 * Singleton
	 */
	private static SDCardController instance;
	
	/**
	 * Relative CGI paths on the camera; query strings are added through appendQuery, except
	 * formatPath, which already carries its own.
	 */
	private String statusPath	= "/config/sdcard.cgi";
	private String formatPath	= "/config/sdcard_format.cgi?format=go";
	private String listPath		= "/config/sdcard_list.cgi";
	private String downloadPath	= "/config/sdcard_download.cgi";
	private String deletePath	= "/config/sdcard_delete.cgi";
	private String uploadPath	= "/music/sdcard_upload.cgi";
	private String musicListPath= "/music/sdcard_music_list.cgi";
	private String musicPlayPath= "/music/sdcard_play.cgi";
	
	class TrustAllSocketFactory extends SSLSocketFactory{

		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustAllSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {

			return sslContext.getSocketFactory().createSocket(socket,
					host, port, autoClose);

		}

		@Override
		public Socket createSocket() throws IOException {

			return sslContext.getSocketFactory().createSocket();
			}

	}
	
	private SDCardController() {
		logTag = "SDCardController";
	}
	
	/**
	 * Create an https client
	 * @return
	 */
	private DefaultHttpClient createHttpsClient() {
		DefaultHttpClient ret	= null;
		
		try {
			KeyStore dummyKeystore  = KeyStore.getInstance(KeyStore.getDefaultType());
	    	dummyKeystore.load(null, null);
	    	
	    	
			SSLSocketFactory sslFactory = new TrustAllSocketFactory(dummyKeystore);

			sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			
			HttpParams params 			= new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry schemeRegistry 			= new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), getRetryCount()));
			schemeRegistry.register(new Scheme("https", sslFactory, getReadTimeout()));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
			
			ret	= new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			e.printStackTrace();
			
			// Any failure in the setup above falls back to a default client, so this method never
			// returns null.
			ret		= new DefaultHttpClient();
		}

		// Timeouts, stale checking and credentials apply to both the configured client and the
		// fallback one; NetConfig.timeout is used for both connect and read.
		HttpConnectionParams.setConnectionTimeout(ret.getParams(), NetConfig.timeout);
		HttpConnectionParams.setSoTimeout(ret.getParams(), NetConfig.timeout);
		HttpConnectionParams.setStaleCheckingEnabled(ret.getParams(), true);
		
		// Credentials are attached for any host and realm, and only when a non-empty username is
		// set.
		if (hasCredentials()) {
			ret.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(getUsername(),
							getPassword()));
		}
		
		return ret;
	}
	
	/**
	 * Returns the singleton instance
	 */
	public static SDCardController getInstance() {
		if(instance == null) {
			instance 				= new SDCardController();
		}
	
		return instance;
	}

	
	/**
	 * Gets SD card's record info by parsing the XML returned for the given action
	 * 
	 * @return
	 */
	private HashMap loadRecordSettings(String action) {
		// Opens action as a stream and walks the XML with a pull parser. It collects the text of
		// recycle and keepSpace elements wherever they occur, and of enable only when enable is
		// the first child of record. A record whose first child enable holds 1, followed by
		// recycle holding 0, gives {enable=1, recycle=0}. On any error the entries gathered so far
		// are returned and the message goes into response.message.
		HashMap ret				= new HashMap();
		
		try {
			
			
			InputStream is 				= openStream(action);
			BufferedReader reader 		= new BufferedReader(new InputStreamReader(is));
			XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
			
			XmlPullParser parser;
			parser 						= factory.newPullParser();
			parser.setInput(reader);
			int eventType 				= parser.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				String name				= parser.getName();
				
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT :
						// A fresh map at document start means the result only holds values from
						// this document.
						ret = new HashMap();
						break;
						
					case XmlPullParser.START_TAG :
						if(name.equals("record")){
							// After nextTag, name refers to the first child of record, so the
							// check below sees that child instead; a first child named recycle or
							// keepSpace is still captured.
							parser.nextTag();
							name	= parser.getName();
							
							if("enable".equals(name)) {
								String value = parser.nextText();
								
								ret.put(name, value);
							}
						}
						
						if(name.equals("recycle") || name.equals("keepSpace")) {
							String value = parser.nextText();
							
							ret.put(name, value);
						}
						
						break;
				}

				eventType				= parser.next();
			}
		} catch(Exception e) {
			response.message				= getErrorMessage(e);
			e.printStackTrace();
			logError("getSDcardRecordInfoEx", e);
		}
		
		return ret;
	}
	
	private boolean hasCredentials() {
		String username = getUsername();
		
		// A null or empty username means requests go out without credentials.
		return (username != null && username.length() != 0);
	}
	
	private DefaultHttpClient createHttpClient() {

		HttpParams params 							= new BasicHttpParams();

		SchemeRegistry schemeRegistry 				= new SchemeRegistry();

		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), getRetryCount()));

		ClientConnectionManager ccm 				= new ThreadSafeClientConnManager(params, schemeRegistry);

		DefaultHttpClient ret						= new DefaultHttpClient(ccm,params);

		HttpConnectionParams.setConnectionTimeout(ret.getParams(), NetConfig.timeout);
		HttpConnectionParams.setSoTimeout(ret.getParams(), NetConfig.timeout);
		HttpConnectionParams.setStaleCheckingEnabled(ret.getParams(), true);

		if (hasCredentials()) {
			ret.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(getUsername(),
							getPassword()));
		}

		return ret;
	}
	
	/**
	 * Any URL beginning with "https" gets the client from createHttpsClient; everything else,
	 * including plain http, gets createHttpClient.
	 */
	protected DefaultHttpClient createClientForUrl(String sUrl) {
		
		if(sUrl.startsWith("https")) {
			return createHttpsClient();
		}
		
		return createHttpClient();
	}
	
	/**
	 * Gets the download url of a video file
	 * 
	 * @param startDate folder of the file
	 * @param endDate file name
	 * @return
	 */

	public String getVideoDownloadUrl(String startDate, String endDate) {
		// startDate becomes the folder with a leading slash and endDate the file name, so folder
		// "clips" and file "a.avi" give type=video, path=/clips and file=a.avi on the download
		// path.
		Map query	= new HashMap();
		
		query.put("type", "video");
		query.put("path", "/" + startDate);
		query.put("file", endDate);
		
		String path = appendQuery(downloadPath, query);
		String ret	= buildAuthenticatedUrl(path);
		
		return ret;
	}
	
	/**
	 * Builds the same query as getVideoDownloadUrl and differs only in passing the path to
	 * buildHttpUrl instead of buildAuthenticatedUrl.
	 */
	public String getVideoPlaybackUrl(String startDate, String endDate) {
		Map query	= new HashMap();
		
		query.put("type", "video");
		query.put("path", "/" + startDate);
		query.put("file", endDate);
		
		String path = appendQuery(downloadPath, query);
		String ret	= buildHttpUrl(path);
		
		return ret;
	}
	
	/**
	 * Gets SD-card content list
	 * 
	 * @param params
	 * @param callback
	 */
	public void getSDCardList(final Map params, final Callback callback) {
		
		Thread worker	= new Thread() {
		
			public void run() {
				// On failure, payload is not cleared, so it may still hold an earlier result while
				// message carries the error; the callback is called either way.
				try {
					String path	= appendQuery(listPath, params);
					
					List<String> ret	= performHttpActionForList(path);
					
					Map map	= parseParams(ret);
					
					response.payload = map;
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					
					e.printStackTrace();
					logError("getSDCardList", e);
				}
				
				// The callback is optional; with null the request still runs and only the shared
				// response is updated.
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Gets SD-card music list
	 * 
	 * @param params
	 * @param callback
	 */
	public void loadMusicList(final Map params, final Callback callback) {
		
		Thread worker	= new Thread() {
		
			public void run() {
				try {
					// Same flow as getSDCardList, with params forming the query for the music list
					// path.
					String path	= appendQuery(musicListPath, params);
					
					List<String> ret	= performHttpActionForList(path);
					
					Map map	= parseParams(ret);
					
					response.payload 		= map;
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					
					e.printStackTrace();
					logError("setSDCardMusicList", e);
				}
				
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Gets SD-card status
	 * 
	 * @param callback
	 */
	public void getSDCardStatus(final Callback callback) {
		
		
		Thread worker	= new Thread() {
		
			public void run() {
				try {
					// No query is added; the status reply is parsed into the payload map.
					String path			= statusPath;
					
					List<String> ret	= performHttpActionForList(path);
					
					Map map	= parseParams(ret);
					
					response.payload = map;
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					
					e.printStackTrace();
					logError("getSDCardStatus", e);
				}
				
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Gets record settings
	 * 
	 */
	public void getRecordSettings(final Callback callback) {
		
		Thread worker	= new Thread() {
		
			private HashMap data;
			
			public void run() {
				try {
					// A map with exactly one entry is treated like no data and triggers the XML
					// fallback; a map of any other size is used as returned.
					data = performHttpActionForMap("/cgi/admin/recorder.cgi");
					
					if(data == null || data.size() == 1) {
						data	= loadRecordSettings("/cgi/admin/recorder.cgi");
					}

					// sequence is set to okStatus even when the fallback found nothing, so an
					// empty payload can still arrive with an OK status.
					response.sequence			= Response.okStatus;
					response.payload			= data;
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					e.printStackTrace();
					
					logError("getSDFullAction", e);
				}
				
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
	
	
	/**
	 * Plays sd-card music
	 * 
	 * @param params
	 * @param callback
	 */
	public void playSdcardMusic(final Map params, final Callback callback) {
		
		Thread worker	= new Thread() {
		
			public void run() {
				try {
					// Same flow as getSDCardList, with params forming the query for the music play
					// path.
					String path	= appendQuery(musicPlayPath, params);
					
					List<String> ret	= performHttpActionForList(path);
					
					Map map	= parseParams(ret);
					
					response.payload = map;
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					
					e.printStackTrace();
					logError("sdcardMusicPlay", e);
				}
				
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Formats SD card
	 * 
	 * @param callback
	 */
	public void formatSDCard(final Callback callback) {
		
		Thread worker	= new Thread() {
			private int statusCode;

			public void run() {
				try {
					
					// A null result from performRequest triggers a direct GET with a client from
					// createClientForUrl, and the HTTP status code goes into both sequence and
					// payload, so a 200 reply stores 200 in both. Otherwise payload copies the
					// current response.sequence.
					Object ret	= performRequest(formatPath, null, null, HttpConnector.getMethod);
					
					if(ret == null) {
						String fullUrl          = buildUrl(formatPath);
						DefaultHttpClient httpclient    = createClientForUrl(fullUrl);  
						HttpGet http_get                = new HttpGet(fullUrl);
		                
						HttpResponse resp               = httpclient.execute(http_get);
						statusCode						= resp.getStatusLine().getStatusCode();
						
						response.sequence					= statusCode;
						
						response.payload 					= statusCode;
					} else {
						response.payload 	= response.sequence;
					}
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					// Any exception reports 404 as the payload, whatever the actual cause.
					response.payload		= 404;
					
					e.printStackTrace();
					logError("setSDFormat", e);
				}
				
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
	
	
	/**
	 * @param value
	 * @param callback
	 */
	public void setRecordRecycle(final String value, final Callback callback) {
		
		Thread worker	= new Thread() {
			private Map data;

			public void run() {
				// value is appended without encoding, so it must be a plain token for the recycle
				// parameter.
				String path	= "/cgi/admin/recorder.cgi?recycle=" + value;

				try {
					//Record settings//
					data	= loadRecordSettings(path);
					
					response.sequence		= Response.okStatus;
					response.payload 		= data;
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					
					e.printStackTrace();
					logError("setSDFullAction", e);
				}
				
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
	
	/**
	 * Delete files from sdcard
	 * 
	 * @param params
	 * @param callback
	 */
	public void deleteFiles(final Map params, final Callback callback) {
		
		Thread worker	= new Thread() {
		
			public void run() {
				try {
					// params becomes the query naming what to delete; the parsed reply is returned
					// as payload without being checked for success.
					String path	= appendQuery(deletePath, params);
					
					List<String> ret	= performHttpActionForList(path);
					
					Map map	= parseParams(ret);
					
					response.payload = map;
				} catch(Exception e) {
					response.message		= getErrorMessage(e);
					
					e.printStackTrace();
					logError("deleteFilesFromSDPlaybackList", e);
				}
				
				if(callback != null) {
					callback.onResult(response);
				}
			}
		};
		
		worker.start();
	}
}
