/*
 * Switches the camera's white light and reads its state through /config/light_ctrl.cgi. States
 * travel as codes: 1 is on in active mode, 2 is off, and 3 is on in auto mode. setWhiteLight turns
 * a code into a query, and the reply to either request is parsed back into a code on a worker
 * thread.
 */
package app.camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteLightController extends CameraHttpBase {
	public interface WhiteLightListener {
		void onResult(int result);
	}

	private static WhiteLightController instance;

	private WhiteLightController() {
		logTag = "WhiteLightController";
	}

	public static WhiteLightController getInstance() {
		if (instance == null) {
			instance = new WhiteLightController();
		}
		return instance;
	}

	/**
	 * action=on with any mode except none or auto, including a missing mode, gives 1. action=on
	 * with mode=auto gives 3. action=off or mode=none gives 2, so "action=on" with "mode=none"
	 * also gives 2. Anything else gives -1.
	 */
	private int parseWhiteLightStatus(List<String> strings) {
		if (strings != null && strings.size() != 0) {
			Map<String, String> keyValue = new HashMap<String, String>();
			for (int i = 0; i < strings.size(); i++) {
				String strPair[] = strings.get(i).split("=");
				String valueString = "";
				if (strPair.length >= 2) {
					valueString = strPair[1];
				}
				keyValue.put(strPair[0], valueString);
			}

			if ("on".equals(keyValue.get("action"))
					&& !"none".equals(keyValue.get("mode"))
					&& !"auto".equals(keyValue.get("mode"))) {
				return 1;
			} else if ("on".equals(keyValue.get("action"))
					&& "auto".equals(keyValue.get("mode"))) {
				return 3;
			} else if ("off".equals(keyValue.get("action"))
					|| "none".equals(keyValue.get("mode"))) {
				return 2;
			} else {
				return -1;
			}
		}
		return -1;
	}

	private void performWhiteLightAction(final String url, final WhiteLightListener listener) {
		new Thread() {
			public void run() {
				try {
					List<String> strings = performHttpActionForList(url);
					if (strings != null && strings.size() > 0) {
						listener.onResult(parseWhiteLightStatus(strings));
					}
				} catch (Exception e1) {
					// A failed request is reported as -1, the same code as an unrecognised reply.
					listener.onResult(-1);
					e1.printStackTrace();
					logError("performWhiteLightActionInternal", e1);
				}
			}
		}.start();
	}

	public void setWhiteLight(int status, WhiteLightListener listener) {
		String str = null;
		switch (status) {
		case 1:
			str = "/config/light_ctrl.cgi?action=on&mode=active";
			break;
		case 2:
			str = "/config/light_ctrl.cgi?action=off&mode=none";
			break;
		case 3:
			str = "/config/light_ctrl.cgi?action=on&mode=auto";
			break;
		}
		performWhiteLightAction(str, listener);
	}

	public void getWhiteLight(WhiteLightListener listener) {
		performWhiteLightAction("/config/light_ctrl.cgi", listener);
	}
}
