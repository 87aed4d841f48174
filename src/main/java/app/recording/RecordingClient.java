/*
 * Runs local recording queries over HTTP as one shared client that keeps a per-mydlinkNo login
 * cookie. Each command gets an index and is stored as a map in a static pending list, so the
 * worker threads can find it again. If a cookie is needed but missing, or a reply says
 * unauthorized, the client posts the login form under the same index, saves the returned cookie
 * and then resends the stored command. Each request runs on its own thread, and its result goes
 * through a Handler to the caller's listener, after which the pending entry is removed.
 */
package app.recording;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.net.HttpConnector;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecordingClient extends HttpConnector {
	private static RecordingClient instance;
	public static String keyLoginName = "login_n";
	public static String keyPassword = "login_pass";
	public static String keyNo = "no";
	public static String keyTimeFrom = "time-from";
	public static String keyTimeTo = "time-to";
	public static String keyResult = "result";
	public static String keyErrorCode = "error_code";
	public static String keyData = "data";
	
	public static String valueSuccess = "success"; 
	public static String valueFail = "fail"; 
	
	//for cookies
	protected static HashMap cookies;
	/**
	 * Each entry holds the keys index, mydlinkno, command, data, listener, addcookie and type, and
	 * stays here until delKeepCommand removes it once a result is ready.
	 */
	private static List pendingRequests;
	/**
	 * A Handler built without a Looper argument binds to the Looper of the constructing thread, so
	 * the first getInstance call must run on a thread that has one, usually the main thread;
	 * listeners are called there.
	 */
	private ResponseHandler handler = new ResponseHandler();
    
    /**
     * Request states: normal is sent at once, login pending waits for a cookie, and sent marks a
     * command already resent after a login, which blocks a second login for the same request.
     */
    private int typeNormal =1;
    private int typeLoginPending = 2;
    private int typeSent = 3;
    
	/**
	 * Selects which stored cookie, under the key "Cookie" plus this number, goes with the next
	 * command.
	 */
	private int mydlinkNo = 0;
	private String cookieName = "Cookie";
	/**
	 * Pre-incremented in sendCommand, so the first request gets index 1; the index also becomes
	 * the Message what value.
	 */
	private int requestIndex = 0;

	private RecordingClient() {
		// The timeout is given in milliseconds, so this is 30 seconds.
		this.setTimeout(30 * 1000);
		logTag = "LocalRecording";
	}

	// logs in again for a pending request, unless it was already resent after a login
	private boolean relogin(int index, ResponseListener listener) {
		HashMap request = findRequest(index);
		// A request already resent after a login gets no further login, so a second unauthorized
		// reply is reported as a failure instead of looping.
		if (request != null && Integer.valueOf(request.get("type").toString()).intValue() != typeSent) {
			request.put("type", typeLoginPending);
			// The login reuses this request's index, so its thread can save the cookie for the
			// right mydlinkNo and then call resendAfterLogin.
			sendPostRequest(index, "/localrecording/form_login", getLoginParams(), listener, null);
			return true;
		}
		return false;
	}

	// sends a request that waited for a login again, with the new cookie
	private boolean resendAfterLogin(int index) {
		HashMap request = findRequest(index);
		if (request != null) {
			int type = Integer.valueOf(request.get("type").toString());
			if (type != typeSent && type == typeLoginPending) {
				int no = Integer.valueOf(request.get("mydlinkno").toString());
				String cookie = (String) cookies.get(cookieName + no);
				boolean addCookie = Integer.valueOf(request.get("addcookie").toString()).intValue() == 1;
				HashMap headers = new HashMap();
				headers.put("Authorization", "Basic " + getAuth());
				if (addCookie) {
					// Returning false here makes the login thread report its own result, carrying
					// the cookie, instead of the command's.
					if (cookie == null || cookie.length() == 0) {
						return false;
					}
					headers.put(cookieName, "uid=" + cookie);
				}
				// Marked as sent before dispatch, so an unauthorized reply to the resend makes
				// relogin return false.
				request.put("type", typeSent);
				String command = request.get("command").toString();
				Object data = request.get("data");
				ResponseListener listener = (ResponseListener) request.get("listener");
				// String data is a full query URL and is sent as GET; any other data is answered
				// by posting the login parameters, not the stored map.
				if (String.class.isInstance(data)) {
					String url = data.toString();
					sendBytesRequest(index, command, url, listener, headers);
					return true;
				}
				HashMap params = getLoginParams();
				sendPostRequest(index, command, params, listener, headers);
				return true;
			}
		}
		return false;
	}

	// queues the request; logs in first when a cookie is needed but none is stored
	private int sendCommand(int no, String command, Object data, ResponseListener listener, boolean addCookie) {
		requestIndex++;
		boolean isUrl = String.class.isInstance(data);
		HashMap request = new HashMap();
		request.put("index", requestIndex);
		request.put("mydlinkno", no);
		request.put("command", command);
		request.put("data", data);
		request.put("listener", listener);
		if (addCookie) {
			request.put("addcookie", 1);
		} else {
			request.put("addcookie", 0);
		}
		String cookie = (String) cookies.get(cookieName + no);
		HashMap headers = new HashMap();
		headers.put("Authorization", "Basic " + getAuth());
		if (addCookie) {
			// With no cookie, the command is only stored as login pending; it is sent later by
			// resendAfterLogin once the login reply has given a cookie.
			if (cookie == null || cookie.length() <= 0) {
				request.put("type", typeLoginPending);
				keepCommand(request);
				HashMap params = getLoginParams();
				sendPostRequest(requestIndex, "/localrecording/form_login", params, listener, null);
				return requestIndex;
			}
			headers.put(cookieName, "uid=" + cookie);
		}
		request.put("type", typeNormal);
		// Stored before the thread starts, so the thread's findRequest and delKeepCommand calls
		// can see the entry.
		keepCommand(request);
		if (isUrl) {
			String url = data.toString();
			sendBytesRequest(requestIndex, command, url, listener, headers);
		} else {
			// Data that is neither a String nor a HashMap throws ClassCastException here, on the
			// caller's thread.
			HashMap params = (HashMap) data;
			sendPostRequest(requestIndex, command, params, listener, headers);
		}
		return requestIndex;
	}

	/**
	 * Matches anywhere in the body, ignoring case.
	 */
	private boolean isUnauthorized(String response) {
		return response.toLowerCase().indexOf("unauthorized") >= 0;
	}

	/**
	 * The M3U playlist header line marks a playlist body.
	 */
	private boolean isPlaylist(String response) {
		return response.indexOf("#EXTM3U") >= 0;
	}

	/**
	 * Only a String result equal to "fail" in any case counts as failure; a missing or non-string
	 * result counts as success, so a reply with only a data key succeeds.
	 */
	private boolean isSuccess(HashMap response) {
		if (response == null) {
			return false;
		}
		Class<String> stringClass = String.class;
		Object result = response.get(keyResult);
		return !stringClass.isInstance(result) || !result.toString().toLowerCase().equals(valueFail);
	}

	/**
	 * Recursively turns JSONArray into ArrayList and JSONObject into HashMap, and passes String,
	 * Integer, Long and Boolean through; other values such as doubles or JSON null become null,
	 * and a JSONException makes the whole value null.
	 */
	private Object convertJSONtoObject(Object json) {
		try {
			boolean isArray = JSONArray.class.isInstance(json);
			int i = 0;
			if (isArray) {
				JSONArray array = (JSONArray) json;
				if (array != null) {
					ArrayList list = new ArrayList();
					int length = array.length();
					for (; i < length; i++) {
						list.add(convertJSONtoObject(array.get(i)));
					}
					return list;
				}
			} else if (JSONObject.class.isInstance(json)) {
				JSONObject object = (JSONObject) json;
				if (object != null) {
					HashMap map = new HashMap();
					// An empty JSONObject has null names, which gives an empty map.
					JSONArray names = object.names();
					if (names != null) {
						int length = names.length();
						for (; i < length; i++) {
							Class<String> stringClass = String.class;
							Object name = names.get(i);
							if (stringClass.isInstance(name)) {
								Object value = convertJSONtoObject(object.get(name.toString()));
								map.put(name.toString(), value);
							}
						}
					}
					return map;
				}
			} else {
				if (String.class.isInstance(json)) {
					return json.toString();
				}
				if (Integer.class.isInstance(json)) {
					return Integer.valueOf(json.toString());
				}
				if (Long.class.isInstance(json)) {
					return (Long) json;
				}
				if (Boolean.class.isInstance(json)) {
					return Boolean.valueOf(json.toString());
				}
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			logError("convertJSONtoObject", e);
			return null;
		}
	}

	// removes the pending request and returns its command
	private String delKeepCommand(int index) {
		// Returns an empty string when no entry has this index, for example after it was already
		// removed.
		String command = "";
		try {
			HashMap request = findRequest(index);
			if (request != null) {
				command = request.get("command").toString();
				pendingRequests.remove(request);
				return command;
			}
			return "";
		} catch (Exception e) {
			logError("delKeepCommand", e);
			return command;
		}
	}

	private String getAuth() {
		try {
			// HTTP Basic credentials are the Base64 of "user:password" in UTF-8; NO_WRAP keeps
			// line breaks out of the header value.
			return Base64.encodeToString((getUsername() + ":" + getPassword()).getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			logError("getAuth", e);
			return "";
		}
	}
	
	/**
	 * The first call also creates the shared pending list and cookie map; later calls return the
	 * same instance.
	 */
	public static RecordingClient getInstance() {
		if (instance == null) {
			instance = new RecordingClient();
			pendingRequests = new ArrayList();
			cookies = new HashMap();
		}
		return instance;
	}

	/**
	 * Linear search by stored index; returns null if the list is empty or holds no match.
	 */
	private HashMap findRequest(int index) {
		List list = pendingRequests;
		if (list != null && list.size() > 0) {
			int size = pendingRequests.size();
			for (int i = 0; i < size; i++) {
				HashMap request = (HashMap) pendingRequests.get(i);
				if (Integer.valueOf(request.get("index").toString()).intValue() == index) {
					return request;
				}
			}
		}
		return null;
	}

	// takes the part after ";" without line breaks
	private String extractCookie(String response) {
		// The response must contain exactly one ';': "ok;abc\r\n" gives "abc", while "a;b;c" or
		// "ok;" (split drops the trailing empty part) give "".
		String[] parts = response.split(";");
		if (parts.length == 2) {
			return parts[1].replaceAll("(\r\n|\n\r|\r|\n)", "");
		}
		return "";
	}

	private HashMap getLoginParams() {
		HashMap params = new HashMap();
		String userName = getUsername();
		String password = getPassword();
		params.put(keyLoginName, userName);
		params.put(keyPassword, password);
		return params;
	}

	private void keepCommand(HashMap request) {
		// A second entry with an index already present is not added.
		if (findRequest(Integer.valueOf(request.get("index").toString())) == null) {
			if (pendingRequests == null) {
				pendingRequests = new ArrayList();
			}
			pendingRequests.add(request);
		}
	}

	private String saveCookie(int index, String response) {
		String cookie = extractCookie(response);
		if (cookie.length() > 0) {
			// The entry must still be pending; if it is gone this throws NullPointerException,
			// which the worker's catch turns into a failed result.
			int no = Integer.valueOf(findRequest(index).get("mydlinkno").toString());
			cookies.put(cookieName + no, cookie);
		}
		return cookie;
	}

	private HashMap parseJSONMap(String response) {
		Class<HashMap> mapClass = HashMap.class;
		Object parsed = parserJSON(response);
		if (mapClass.isInstance(parsed)) {
			return (HashMap) parsed;
		}
		return null;
	}

	/**
	 * Only a top-level JSON object is converted; an array, a scalar or an empty response gives
	 * null, and the caller then falls back to text checks.
	 */
	private Object parserJSON(String response) {
		if (response != null && response.length() != 0) {
			try {
				Class<JSONObject> objectClass = JSONObject.class;
				Object value = new JSONTokener(response).nextValue();
				if (objectClass.isInstance(value)) {
					return convertJSONtoObject(value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				logError("parserJSON", e);
			}
		}
		return null;
	}

	private void sendBytesRequest(final int index, final String command, final String url, final ResponseListener listener, final HashMap headers) {
		new Thread() {
			@Override
			public void run() {
				RecordingResult result;
				try {
					byte[] bytes = (byte[]) RecordingClient.this.performRequest(url, null, headers, HttpConnector.getMethod);
					String response;
					if (bytes != null) {
						response = new String(bytes);
					} else {
						response = "";
					}
					// Order of checks: a JSON object decides by its result key, an unauthorized
					// body tries a login, a playlist body succeeds with its text, and other bodies
					// fail with the raw text under the data key.
					HashMap map = RecordingClient.this.parseJSONMap(response);
					boolean success;
					if (map != null) {
						success = RecordingClient.this.isSuccess(map);
					} else if (!RecordingClient.this.isUnauthorized(response)) {
						if (!RecordingClient.this.isPlaylist(response)) {
							if (command == "/localrecording/preimage") {
								// Empty bytes or bytes that cannot be decoded as a bitmap give a
								// failed result with an empty data map.
								if (bytes.length > 0) {
									Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
									if (bitmap != null) {
										map = new HashMap();
										map.put(RecordingClient.keyData, bitmap);
										success = true;
									} else {
										map = null;
										success = false;
									}
								} else {
									map = null;
									success = false;
								}
							} else {
								map = new HashMap();
								map.put(RecordingClient.keyData, response);
								success = false;
							}
						} else {
							map = new HashMap();
							map.put(RecordingClient.keyData, response);
							success = true;
						}
					} else {
						// When a login was started, this thread ends without reporting; the login
						// and resend threads report for this index.
						if (RecordingClient.this.relogin(index, listener)) {
							return;
						}
						map = new HashMap();
						map.put(RecordingClient.keyData, response);
						success = false;
					}
					// The entry is removed before reporting, so later lookups for this index find
					// nothing.
					String keptCommand = RecordingClient.this.delKeepCommand(index);
					result = new RecordingResult(success, index, keptCommand, map);
				} catch (Exception e) {
					String keptCommand = RecordingClient.this.delKeepCommand(index);
					result = new RecordingResult(false, index, keptCommand, null);
					RecordingClient.this.logError(keptCommand, e);
				}
				ResponseMessage message = new ResponseMessage();
				message.result = result;
				message.listener = listener;
				// The index becomes the message's what value; the listener then runs on the
				// Handler's thread.
				RecordingClient.this.handler.obtainMessage(index, message).sendToTarget();
			}
		}.start();
	}

	private void sendPostRequest(final int index, final String url, final HashMap params, final ResponseListener listener, final HashMap headers) {
		new Thread() {
			@Override
			public void run() {
				RecordingResult result;
				try {
					// POST replies are expected as a String, unlike the byte array from GET.
					String response = (String) RecordingClient.this.performRequest(url, params, headers, HttpConnector.postMethod);
					boolean success;
					HashMap map;
					if (url == "/localrecording/form_login") {
						String cookie = RecordingClient.this.saveCookie(index, response);
						// extractCookie returns "" rather than null, so an empty cookie is the
						// only failure case here.
						if (cookie != null && cookie.length() > 0) {
							success = true;
						} else {
							success = false;
						}
						if (!success) {
							map = new HashMap();
							map.put(RecordingClient.keyResult, RecordingClient.valueFail);
							// A failed login reports result "fail" with this error code.
							map.put(RecordingClient.keyErrorCode, "211");
						} else {
							// A successful resend hands reporting to the resent command's thread;
							// otherwise the login result with the cookie under data is reported.
							if (RecordingClient.this.resendAfterLogin(index)) {
								return;
							}
							map = new HashMap();
							map.put(RecordingClient.keyResult, RecordingClient.valueSuccess);
							map.put(RecordingClient.keyData, cookie);
						}
					} else {
						map = RecordingClient.this.parseJSONMap(response);
						if (map != null) {
							success = RecordingClient.this.isSuccess(map);
						} else {
							if (RecordingClient.this.isUnauthorized(response)) {
								// Unauthorized JSON-less replies try one login; if relogin
								// declines, the raw body is reported as a failure.
								if (RecordingClient.this.relogin(index, listener)) {
									return;
								}
								map = new HashMap();
								map.put(RecordingClient.keyData, response);
							} else {
								map = new HashMap();
								map.put(RecordingClient.keyData, response);
							}
							success = false;
						}
					}
					String keptCommand = RecordingClient.this.delKeepCommand(index);
					result = new RecordingResult(success, index, keptCommand, map);
				} catch (Exception e) {
					String keptCommand = RecordingClient.this.delKeepCommand(index);
					result = new RecordingResult(false, index, keptCommand, null);
					RecordingClient.this.logError(keptCommand, e);
				}
				ResponseMessage message = new ResponseMessage();
				message.result = result;
				message.listener = listener;
				RecordingClient.this.handler.obtainMessage(index, message).sendToTarget();
			}
		}.start();
	}

	/**
	 * Builds a GET URL from the no, time-from and time-to values, each of which must be present;
	 * for example no 1, from 100, to 200 gives
	 * "/localrecording/queryevent?no=1&time-from=100&time-to=200", sent with the cookie for the
	 * current mydlinkNo.
	 */
	public int queryEvent(HashMap params, ResponseListener listener) {
		Object no = params.get(keyNo);
		String query = keyNo + "=" + no.toString();
		Object timeFrom = params.get(keyTimeFrom);
		String query1 = (query.length() > 0 ? query + "&" : query) + keyTimeFrom + "=" + timeFrom.toString();
		Object timeTo = params.get(keyTimeTo);
		String query2 = (query1.length() > 0 ? query1 + "&" : query1) + keyTimeTo + "=" + timeTo.toString();
		String url = query2.length() > 0 ? "/localrecording/queryevent?" + query2 : "/localrecording/queryevent";
		return sendCommand(mydlinkNo, "/localrecording/queryevent", url, listener, true);
	}

	/**
	 * Same URL building as queryEvent, for the time range path, also sent with the cookie.
	 */
	public int queryTimeRange(HashMap params, ResponseListener listener) {
		Object no = params.get(keyNo);
		String query = keyNo + "=" + no.toString();
		Object timeFrom = params.get(keyTimeFrom);
		String query1 = (query.length() > 0 ? query + "&" : query) + keyTimeFrom + "=" + timeFrom.toString();
		Object timeTo = params.get(keyTimeTo);
		String query2 = (query1.length() > 0 ? query1 + "&" : query1) + keyTimeTo + "=" + timeTo.toString();
		String url = query2.length() > 0 ? "/localrecording/querytimerange?" + query2 : "/localrecording/querytimerange";
		return sendCommand(mydlinkNo, "/localrecording/querytimerange", url, listener, true);
	}

	public void setMydlinkNo(int mydlinkNo) {
		this.mydlinkNo = mydlinkNo;
	}
	
	/**
	 * Messages without a ResponseMessage, or with a null listener, are passed on without a
	 * callback.
	 */
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			Object obj = message.obj;
			if (obj instanceof ResponseMessage) {
				ResponseMessage responseMessage = (ResponseMessage) obj;
				ResponseListener listener = responseMessage.listener;
				if (listener != null) {
					listener.onResponse(responseMessage.result);
				}
			}
			super.handleMessage(message);
		} 
	}

	public interface ResponseListener {
		void onResponse(RecordingResult result);
	}

	private static class ResponseMessage {
		public RecordingResult result;
		public ResponseListener listener;
	}
	
}
