/*
 * Queries and changes a camera's SD card over HTTP GET requests to its CGI paths: card status and
 * usage, the recorder's recycle settings, formatting, paged recording listings, download URLs and
 * file deletion. Each method that takes a listener starts its own thread and builds a path only
 * when both `mDevice.features` and `mDevice.jsonFeatures` report SD playback. It then sends the
 * request and answers through one of the nested listener interfaces on that worker thread, with
 * null or a fallback value on empty or failed replies. Two private helpers read XML replies with a
 * pull parser into string maps. Other requests go through the inherited `performAction` and
 * `listToMap`.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlink.util.HttpClientHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SDPlaybackController extends BaseController {

	/**
	 * Created on the first `getInstance` call and returned on every later call.
	 */
	private static SDPlaybackController mInstance = null;
	
	/**
	 * Get instance of SDPlaybackController
	 */
	public static SDPlaybackController getInstance() {
		if (mInstance == null) {
			mInstance = new SDPlaybackController();
		}
		return mInstance;
	}

	private SDPlaybackController() {

	}
	
	/**
	 * Sent as the `pagesize` query value in all three listing requests, and each of them also
	 * passes the caller's page number.
	 */
	public static final int PAGESIZE = 100;
	
	/**
	 * In every path of `getSDCardStatus`, `onSDUsed` is called before `onSDStatus`. A failure
	 * gives `onSDUsed(0)` followed by `onSDStatus(null)`.
	 */
	public interface OnSDStatusListener{
		public void onSDStatus(Map<String, String> result);
		
		public void onSDUsed(int value);
	}
	public interface OnSDFullListener{
		public void onSDFull(Map<String, String> result);
	}
	public interface OnSDFormatListener{
		public void onFormat(int result);
	}
	public interface OnSDPlaybackList{
		public void onSDPlaybackList( Map<String, String> result);
	}
	public interface OnSDDeleteListener{
		public void onDeleteFiles( Map<String, String> result);
	}

	/**
	 * Reads `sdcard.cgi` into a key/value map, derives the used percentage from it and reports
	 * both. If the feature check fails, the reply is empty or any step throws, the listener gets 0
	 * and null instead.
	 */
	public void getSDCardStatus(final OnSDStatusListener onSDStatusListener){
		new Thread(){
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/config/sdcard.cgi";
				}
				
				if (operationString == null) {
					onSDStatusListener.onSDUsed(0);
					onSDStatusListener.onSDStatus(null);
				} else {
					try {
						Map<String, String> ret = listToMap(performAction(operationString));
						if( ret!=null && ret.size()>0 ){
						// `parseSDUsed` throws when `total` or `used` is missing or not numeric,
						// and the cast throws if the map is not a `HashMap`. Either exception
						// lands in the catch below, so the listener still gets 0 and null.
						onSDStatusListener.onSDUsed(parseSDUsed((HashMap<String, String>) ret));
						onSDStatusListener.onSDStatus(ret);
					} else {
						onSDStatusListener.onSDUsed(0);
						onSDStatusListener.onSDStatus(null);
					}
					} catch (Exception e) {
						onSDStatusListener.onSDUsed(0);
						onSDStatusListener.onSDStatus(null);
						e.printStackTrace();
					}

				}
			}
		}.start();
	}
	public static final String SDSTATUS = "status";
	public static final String SDSTATUS_READY = "ready";
	public static final String SDSTATUS_FORMATTING = "formatting";
	public static final String SDSTATUS_FULL = "full";
	public static final String SDSTATUS_INVALID = "invalid";
	public static final String SDSTATUS_NEED_REINIT = "need_reinitialize";
	public static final String SDSTATUS_RECORDING = "recording";
	/**
	 * Reads the recorder settings. The result map may hold `enable`, `recycle` and `keepSpace`,
	 * and the listener gets null when the map is empty or the request fails.
	 */
	public void getSDFullAction( final OnSDFullListener onSDFullListener ){
		new Thread(){
			private Map<String, String> ret;
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/cgi/admin/recorder.cgi";
				}
				String commandStr = genCommandString(operationString);
				
				// A null command string means no request is sent, and the listener is told null
				// right away.
				if ( commandStr == null ) {
					onSDFullListener.onSDFull(null);
				} else {
					try {
						ret = performActionForSDFullAction(commandStr);
						if( ret!=null && ret.size()>0 ){
							onSDFullListener.onSDFull(ret);
						} else {
							onSDFullListener.onSDFull(null);
						}
					} catch (Exception e) {
						onSDFullListener.onSDFull(null);
						e.printStackTrace();
					}

				}
			}
		}.start();
	}

	/**
	 * Sends `command` unencoded as the `recycle` query value. The reply is parsed the same way as
	 * in `getSDFullAction`, so the listener sees the settings returned by the device.
	 */
	public void setSDFullAction( final String command, final OnSDFullListener onSDFullListener ){
		new Thread(){
			private Map<String, String> ret;
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/cgi/admin/recorder.cgi?recycle="+command;
				}
				String commandStr = genCommandString(operationString);
				
				if ( commandStr == null ) {
					onSDFullListener.onSDFull(null);
				} else {
					try {
						ret = performActionForSDFullAction(commandStr);
						if( ret!=null && ret.size()>0 ){
							onSDFullListener.onSDFull(ret);
						} else {
							onSDFullListener.onSDFull(null);
						}
					} catch (Exception e) {
						onSDFullListener.onSDFull(null);
						e.printStackTrace();
					}

				}
			}
		}.start();
	}
	
	/**
	 * Asks the device to format the card and passes the HTTP status code to the listener, whether
	 * it is 200 or not. Any exception is reported as 404. When the command string is null, no
	 * callback fires at all.
	 */
	public void setSDFormat( final OnSDFormatListener onSDFormatListener ){
		new Thread(){
			private int responseCode;
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/config/sdcard_format.cgi?format=go";
				}
				
				String commandStr = genCommandString(operationString);
				
				if ( commandStr != null ) {
					try {
						HttpResponse response = performHttpRequest(commandStr);
						responseCode = response.getStatusLine().getStatusCode();
						if( responseCode==HttpStatus.SC_OK ){
							onSDFormatListener.onFormat(responseCode);
						} else {
							onSDFormatListener.onFormat(responseCode);
						}
					} catch (Exception e) {
						onSDFormatListener.onFormat(404);
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Requests one page of the video listing at the card's root. The listener gets the parsed map,
	 * or null when it is empty or on any exception.
	 */
	public void  getSDPlaybackDateList( final int page, final OnSDPlaybackList onSDPlaybackList ){
		new Thread(){
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/config/sdcard_list.cgi?type=video&pagesize="+PAGESIZE+"&page="+page;
				}
				
				try {
					Map<String, String> ret = listToMap(performAction(operationString));
					if( ret!=null && ret.size()>0 ){
						onSDPlaybackList.onSDPlaybackList(ret);
					} else {
						onSDPlaybackList.onSDPlaybackList(null);
					}
				} catch (Exception e) {
					onSDPlaybackList.onSDPlaybackList(null);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Same listing request as `getSDPlaybackDateList`, narrowed by appending `/` and `date` as the
	 * `path` value. For example, page 2 gives `...&page=2&path=/` followed by the date.
	 */
	public void getSDPlaybackTimeList( final String date, final int page, final OnSDPlaybackList onSDPlaybackList ){
		new Thread(){
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/config/sdcard_list.cgi?type=video&pagesize="+PAGESIZE+"&page="+page+"&path=/"+date;
				}
				
				try {
					Map<String, String> ret = listToMap(performAction(operationString));
					if( ret!=null && ret.size()>0 ){
						onSDPlaybackList.onSDPlaybackList(ret);
					} else {
						onSDPlaybackList.onSDPlaybackList(null);
					}
				} catch (Exception e) {
					onSDPlaybackList.onSDPlaybackList(null);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Same request again, with `time` as the path under the root. Whatever path the caller passes
	 * decides which folder's clips come back.
	 */
	public void getSDPlaybackClipList( final String time, final int page, final OnSDPlaybackList onSDPlaybackList ){
		new Thread(){
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/config/sdcard_list.cgi?type=video&pagesize="+PAGESIZE+"&page="+page+"&path=/"+time;
				}
				
				try {
					Map<String, String> ret = listToMap(performAction(operationString));
					if( ret!=null && ret.size()>0 ){
						onSDPlaybackList.onSDPlaybackList(ret);
					} else {
						onSDPlaybackList.onSDPlaybackList(null);
					}
				} catch (Exception e) {
					onSDPlaybackList.onSDPlaybackList(null);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the caller's thread and sends no request. It only returns the full URL from
	 * `genHTTPCommandString`, with `path` and `fileName` appended unencoded.
	 */
	public String getSDPlaybackDownloadUrl(String path, final String fileName){
		String operationString = null;
		 if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
			operationString = "/config/sdcard_download.cgi?type=video&path=/"+path+"&file="+fileName;
		}
		
		return genHTTPCommandString(operationString);
	}
	
	/**
	 * Deletes the files in `nameList` under `/` plus `path`, using type `video`. The listener gets
	 * the parsed reply, which may hold a `recycle` entry, or null on an empty reply or an error.
	 */
	public void deleteFilesFromSDPlaybackList( final String path, final String nameList , final OnSDDeleteListener onSDDeleteListener ){
		new Thread(){
			private Map<String, String> ret;
			@Override
			public void run() {
				String operationString = null;
				if ( mDevice.features.sdPlayback && mDevice.jsonFeatures.sdPlayback){
					operationString = "/config/sdcard_delete.cgi";
				}
				String commandStr = genCommandString(operationString);
				
				if( commandStr != null ){
					try {
						ret = performGetHttpActionForSDDelete(commandStr, "video", "/"+path, nameList);
						
						if( ret!=null && ret.size()>0 ){
							onSDDeleteListener.onDeleteFiles(ret);
						} else {
							onSDDeleteListener.onDeleteFiles(null);
						};
					} catch (Exception e) {
						onSDDeleteListener.onDeleteFiles(null);
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Returns the used share as a whole percent. Multiplying by 100 before dividing keeps
	 * precision, and the cast truncates. For example, total 2000 and used 500 give 50000 / 2000 =
	 * 25. A total of 0 gives a float Infinity or NaN, which the cast turns into
	 * `Integer.MAX_VALUE` or 0.
	 */
	private int parseSDUsed(HashMap<String, String> ret){
		String total = ret.get("total");
		String used = ret.get("used");
		float sdTotalSize = Float.parseFloat(total);
		float sdUsedSize = Float.parseFloat(used)*100;
		
		return (int)(sdUsedSize/sdTotalSize);
	}
	/**
	 * Picks the HTTPS client when the URL starts with `https`, sets 20-second connect and read
	 * timeouts, and returns the raw response. The caller reads only its status code.
	 */
	private HttpResponse performHttpRequest(String commandStr) throws IOException, ClientProtocolException {
		DefaultHttpClient httpClient ;
		if( commandStr.startsWith("https")){
			httpClient = HttpClientHelper.getHttpsClient(mDevice);
		}else{
			httpClient = HttpClientHelper.getHttpClient(mDevice);
		}
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
	    HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
	    HttpGet method = new HttpGet(commandStr);
	    HttpResponse httpResponse = httpClient.execute(method);
	    return httpResponse;
	}
	
	/**
	 * Unlike `performActionForSDFullAction`, this sets no timeouts, and it catches its own I/O and
	 * parse errors. It can therefore return null or a partly filled map instead of throwing.
	 */
	private Map<String, String> performGetHttpActionForSDDelete(String commandStr, String type, String path, String names ) throws IOException{
		DefaultHttpClient httpClient ;
		if( commandStr.startsWith("https")){
			httpClient = HttpClientHelper.getHttpsClient(mDevice);
		}else{
			httpClient = HttpClientHelper.getHttpClient(mDevice);
		}
		 HashMap<String,String> map = null;
		// The type, path and names are joined into the query without encoding, so names containing
		// `&` or spaces change the request.
		String actionStr = commandStr+"?type="+type+"&path="+path+"&name="+names ;
		try{
			HttpGet httpGet = new HttpGet(actionStr);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader bufr = new BufferedReader(new InputStreamReader(is));
			String nodeName;
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        XmlPullParser parser = factory.newPullParser();

		        parser.setInput(bufr);
		        int eventType = parser.getEventType();
		        
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		        	nodeName = parser.getName();
		        	switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// The pull parser's first event is `START_DOCUMENT`, so the map exists
						// before any `START_TAG` tries to write to it.
						map = new HashMap<String ,String>();
						break;

					case XmlPullParser.START_TAG:
						if ("recycle".equals(nodeName)) {
							// `nextText` reads the element's text and leaves the parser on its end
							// tag, so the next call to `next` moves past the element.
							map.put("recycle", parser.nextText());
						}
						break;

					default:
						break;
					}

					eventType = parser.next();
		        }

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		
			
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return map;
	}
	
	/**
	 * Errors from the request and the stream propagate to the caller, which reports null. Only XML
	 * errors are swallowed here, in which case the map parsed so far is returned.
	 */
	private Map<String, String> performActionForSDFullAction(String commandStr) throws IOException{
		DefaultHttpClient httpClient ;
		if( commandStr.startsWith("https")){
			httpClient = HttpClientHelper.getHttpsClient(mDevice);
		}else{
			httpClient = HttpClientHelper.getHttpClient(mDevice);
		}
		
		HttpGet method = new HttpGet(commandStr);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
	    HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
	    
	    HttpResponse httpResponse = httpClient.execute(method);
	    HttpEntity httpEntity = httpResponse.getEntity();
		InputStream is = httpEntity.getContent();
		BufferedReader bufr = new BufferedReader(new InputStreamReader(is));
		HashMap<String,String> map = null;
		String nodeName;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser parser = factory.newPullParser();

	        parser.setInput(bufr);
	        int eventType = parser.getEventType();
	        while(eventType!=XmlPullParser.END_DOCUMENT){
	        	nodeName = parser.getName();
	        	switch(eventType){
	        	case XmlPullParser.START_DOCUMENT:
	        		map = new HashMap<String ,String>();
					break;
	        	case XmlPullParser.START_TAG:
					// Steps into `record` and keeps its first child only if that child is
					// `enable`. For example, `<record><enable>yes</enable>` stores enable=yes.
					if(nodeName.equals("record")){
						parser.nextTag();
						nodeName = parser.getName();
						if("enable".equals(nodeName)){
							map.put(nodeName, parser.nextText());
						}
					} 
					// `nodeName` may now be the child of `record`, so a `recycle` or `keepSpace`
					// tag is stored under its own name with its text.
					if(nodeName.equals("recycle") || nodeName.equals("keepSpace")){
						map.put(nodeName, parser.nextText());
					} 

				break;
	        }
	        eventType = parser.next();
	        }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return map;
	}
}
