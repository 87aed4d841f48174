/*
 * Drives a lullaby speaker on the device through CGI requests issued via the inherited
 * performAction helpers, each request on its own new thread. A single shared instance comes from
 * getInstance. Results arrive later as Messages posted to the Handler given to setHandler, tagged
 * with the LULLABY_* what codes and carrying parsed data as obj. The music-list, speaker-info and
 * play-status fetches parse text lines from the reply, the volume setter reports only success or
 * failure, and play and stop only log the reply.
 */
package com.drarano.mydlinkbase.controller;

import android.os.Handler;
import android.text.TextUtils;

import com.drarano.mydlinkbase.util.Loger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LullabyController extends BaseController {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static LullabyController mInstance = null;

	public static final String VOLUME_ENABLE_STR = "enable";
	public static final String VOLUME_VALUE_STR = "volume";

	public static final int LULLABY_GET_MUSIC_LIST = 100;
	public static final int LULLABY_GET_SPEAKER_INFO = 101;
	public static final int LULLABY_SET_SPEAKER_VOLUME_OK = 102;
	public static final int LULLABY_SET_SPEAKER_VOLUME_FAILED = 103;
	public static final int LULLABY_GET_PLAY_STATUS = 104;

	/**
	 * Target for every result message; setHandler has to be called before any fetch or volume
	 * call, since the worker threads post to it directly.
	 */
	private Handler handler = null;

	private LullabyController() {
	}

	public static LullabyController getInstance() {
		if (mInstance == null) {
			mInstance = new LullabyController();
		}
		return mInstance;
	}

	/**
	 * get music list from device
	 */
	public void getMusicListFromCamera() {
		// Runs the request off the calling thread, so the result only arrives later through the
		// Handler, on whatever thread that Handler is bound to.
		new Thread() {
			@Override
			public void run() {

				String commandStr = "/music/sys_music_list.cgi";

				try {
					List<String> retList = performAction(commandStr);
					if (retList != null && retList.size() > 0) {
						Loger.d("----------getMusicListFromCamera retList = "
								+ retList.toString());

						// The second reply line is the one parsed as the music list; the parsed
						// list, or null when it can't be parsed, is sent as the message obj.
						List<String> resultList = parseMusicList(retList.get(1));
						
						handler.sendMessage(handler.obtainMessage(
								LULLABY_GET_MUSIC_LIST, resultList));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Takes the segment after the first '=' (up to any second '=') and splits it on ':', so
	 * "list=a.mp3:b.mp3" gives ["a.mp3", "b.mp3"]. Returns null for empty input or when nothing
	 * follows '=', so receivers of LULLABY_GET_MUSIC_LIST must handle a null obj.
	 */
	private List<String> parseMusicList(String items) {
		List<String> itemList = null;
		
		if (!TextUtils.isEmpty(items)) {
			String[] itemsArr = items.split("=");
			if (itemsArr.length >= 2) {
				String onlyItems = itemsArr[1];
				itemList = new ArrayList<String>();
				String[] onlyItemsArr = onlyItems.split(":");
				for (int i = 0; i < onlyItemsArr.length; i++) {
					itemList.add(onlyItemsArr[i]);
				}
			}
		}
		return itemList;
	}

	/**
	 * get lullaby speaker status from camera
	 */
	public void getSpeakerInfoFromCamera() {
		new Thread() {
			@Override
			public void run() {

				String commandStr = "/config/speaker.cgi";
				try {
					List<String> retList = performAction(commandStr);
					if (retList != null && retList.size() > 0) {
						Loger.d("----------getSpeakerInfoFromCamera retList = "
								+ retList.toString());
						Map<String, String> data = parseSpeakerInfo(retList);
						handler.sendMessage(handler.obtainMessage(
								LULLABY_GET_SPEAKER_INFO, data));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Keeps only lines containing "enable" or "volume" and maps the text before '=' to the text
	 * after it, so "volume=60" becomes volume -> 60. Both branches store a line the same way, and
	 * all other lines are ignored.
	 */
	private Map<String, String> parseSpeakerInfo(List<String> list) {
		Map<String, String> data = new HashMap<String, String>();
		for (String item : list) {
			if (item.contains(VOLUME_ENABLE_STR)) {
				String[] splitItem = item.split("=");
				data.put(splitItem[0], splitItem[1]);
			} else if (item.contains(VOLUME_VALUE_STR)) {
				String[] splitItem = item.split("=");
				data.put(splitItem[0], splitItem[1]);
			}
		}
		return data;
	}

	/**
	 * set volume value to camera
	 * 
	 * @param value
	 */
	public void setSpeakerVolumeValue(final int value) {
		new Thread() {
			@Override
			public void run() {
				// Clamps the requested level into 0..100 before building the query, so 150 is sent
				// as 100 and -5 as 0; the query also always sets enable=yes.
				int tempValue = value;
				if (tempValue < 0) {
					tempValue = 0;
				}
				if (tempValue > 100) {
					tempValue = 100;
				}
				String commandStr = "/config/speaker.cgi?enable=yes&volume="
						+ tempValue;
				try {
					List<String> retList = performAction(commandStr);
					if (retList != null && retList.size() > 0) {
						Loger.d("----------setSpeakerVolumeValue retlist = "
								+ retList.toString());
						handler.sendMessage(handler
								.obtainMessage(LULLABY_SET_SPEAKER_VOLUME_OK));
					} else {
						handler.sendMessage(handler
								.obtainMessage(LULLABY_SET_SPEAKER_VOLUME_FAILED));
					}
				} catch (Exception e) {
					handler.sendMessage(handler
							.obtainMessage(LULLABY_SET_SPEAKER_VOLUME_FAILED));
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * get lullaby play status
	 */
	public void getLullabyPlayStatusFromCamera() {
		new Thread() {
			@Override
			public void run() {

				String commandStr = "/config/notify_stream.cgi";
				List<String> retList = null;
				try {
					// Uses the 112-byte read variant; an IOException is only logged, which leaves
					// retList null so that no message is sent.
					retList = performActionRead112Byte(commandStr);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (retList != null && retList.size() > 0) {
					Loger.d("----------getLullabyPlayStatusFromCamera retList = "
							+ retList.toString());
					// Every line containing "playing_music" with exactly one '=' posts its value
					// as a separate LULLABY_GET_PLAY_STATUS message, so the receiver may get more
					// than one.
					for (String item : retList) {
						if (item.contains("playing_music")) {
							String[] strings = item.split("=");
							if (strings != null && strings.length == 2) {
								handler.sendMessage(handler.obtainMessage(
										LULLABY_GET_PLAY_STATUS, strings[1]));
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * play music with params
	 * 
	 * @param params
	 */
	public void playMusicByParams(final Map<String, Object> params) {
		new Thread() {
			@Override
			public void run() {
				String commandStr = "/music/sys_music_play.cgi";
				// Appends the params map as a query string; see makeURL.
				commandStr = makeURL(commandStr, params);
				Loger.d("----------commandStr only params = " + commandStr);
				try {
					List<String> retList = performAction(commandStr);
					// The reply is only logged; no Handler message is posted for play or stop.
					Loger.d("----------playMusicByParams retList = "
							+ retList.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * stop music
	 */
	public void stopMusic() {
		new Thread() {
			@Override
			public void run() {

				String commandStr = "/music/music_stop.cgi";

				try {
					List<String> retList = performAction(commandStr);
					Loger.d("----------stopMusic retList = "
							+ retList.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/********************** tools start ****************************/
	private String makeURL(String p_url, Map<String, Object> params) {
		// A null map returns the path unchanged. Otherwise each entry is appended as "&name=value"
		// via String.valueOf, in the map's key order, and "?&" is collapsed to "?". For example,
		// "/a.cgi" with {id=3} becomes "/a.cgi?&id=3" and then "/a.cgi?id=3". A path that already
		// has '?' gets its parameters after '&', and an empty map leaves a trailing '?'.
		if (params != null) {
			StringBuilder url = new StringBuilder(p_url);

			if (url.indexOf("?") < 0)
				url.append('?');

			for (String name : params.keySet()) {
				url.append('&');
				url.append(name);
				url.append('=');
				url.append(String.valueOf(params.get(name)));
			}
			p_url = url.toString().replace("?&", "?");// drop the "&" right
			// after "?"
		}
		return p_url;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/********************** tools end ****************************/

}
