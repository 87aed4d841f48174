/*
 * Reads and sets the camera's display mode through /config/displaymode.cgi, and reads its mount
 * type from /config/displaymode_info.cgi. View modes are exchanged as codes 1 to 6, standing for
 * 1O, 1R, 2P, 1O3R, 4R and 1P2R. setViewMode maps a code to its string and parseViewMode maps the
 * reply back, so both get and set report the mode found in the reply. Each request runs on a new
 * thread and calls the listener on that thread without a null check, so listeners must not be
 * null.
 */
package app.camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewModeController extends CameraHttpBase {
    public interface MountTypeListener {
        void onResult(int result);
    }

    public interface ViewModeListener {
        void onResult(int result);
    }

    private static ViewModeController instance;

    private ViewModeController() {
        this.logTag = "ViewModeController";
    }

    public static ViewModeController getInstance() {
        if (instance == null) {
            instance = new ViewModeController();
        }
        return instance;
    }

    /**
     * Returns 1 when the mode value contains 1P2R and 2 otherwise. It also returns 2 for a null or
     * empty response, and the caller reports 2 for a failed request. For example, "mode=1P2R"
     * gives 1 and "mode=4R" gives 2.
     */
    private int parseMountType(List<String> responseStrings) {
        int flag = 2;
        if (!(responseStrings == null || responseStrings.size() == 0)) {
            Map result = new HashMap();
            for (int i = 0; i < responseStrings.size(); i++) {
                // Each line is split on "=": the first piece is the key and the second is the
                // value. A line without "=" maps to an empty value, and a later line with the same
                // key replaces an earlier one.
                String[] strPair = ((String) responseStrings.get(i)).split("=");
                String value = "";
                if (strPair.length >= 2) {
                    value = strPair[1];
                }
                result.put(strPair[0], value);
            }
            String type = (String) result.get("mode");
            if (type.contains("1P2R")) {
                flag = 1;
            }
        }
        return flag;
    }

    /**
     * Maps the mode value back to its code, so "mode=1O3R" gives 4. An unknown value, a missing
     * mode line or an empty response gives -1.
     */
    private int parseViewMode(List<String> responseStrings) {
        int flag = -1;
        if (!(responseStrings == null || responseStrings.size() == 0)) {
            Map result = new HashMap();
            for (int i = 0; i < responseStrings.size(); i++) {
                String[] strPair = ((String) responseStrings.get(i)).split("=");
                String value = "";
                if (strPair.length >= 2) {
                    value = strPair[1];
                }
                result.put(strPair[0], value);
            }

            String per = (String) result.get("mode");
            if ("1O".equals(per)) {
                flag = 1;
            } else if ("1R".equals(per)) {
                flag = 2;
            } else if ("2P".equals(per)) {
                flag = 3;
            } else if ("1O3R".equals(per)) {
                flag = 4;
            } else if ("4R".equals(per)) {
                flag = 5;
            } else if ("1P2R".equals(per)) {
                flag = 6;
            }
        }
        return flag;
    }

    /**
     * Shared by get and set. The reply to either request is parsed as a view mode, and any
     * exception is reported as -1.
     */
    private void performViewModeAction(final String url, final ViewModeListener listener) {
        new Thread() {
            public void run() {
                try {
                    List<String> responseStrings = performHttpActionForList(url);
                    listener.onResult(parseViewMode(responseStrings));
                } catch (Exception e1) {
                    listener.onResult(-1);
                    e1.printStackTrace();
                    ViewModeController.this.logError("performViewModeActionInternal", e1);
                }
            }
        }.start();
    }

    public void getCurrentMountType(final MountTypeListener listener) {
        new Thread() {
            public void run() {
                try {
                    List<String> responseStrings = performHttpActionForList("/config/displaymode_info.cgi");
                    listener.onResult(parseMountType(responseStrings));
                } catch (Exception e) {
                    listener.onResult(2);
                    e.printStackTrace();
                    ViewModeController.this.logError("getCurrentMountType", e);
                }
            }
        }.start();
    }

    public void getViewMode(ViewModeListener listener) {
        performViewModeAction("/config/displaymode.cgi", listener);
    }

    /**
     * The code chosen here must match the one parseViewMode returns for the same string. For
     * example, 5 sends mode=4R, and a reply of mode=4R gives back 5.
     */
    public void setViewMode(int mode, ViewModeListener listener) {
        String url = null;
        switch (mode) {
            case 1:
                url = "/config/displaymode.cgi" + "?mode=" + "1O";
                break;
            case 2:
                url = "/config/displaymode.cgi" + "?mode=" + "1R";
                break;
            case 3:
                url = "/config/displaymode.cgi" + "?mode=" + "2P";
                break;
            case 4:
                url = "/config/displaymode.cgi" + "?mode=" + "1O3R";
                break;
            case 5:
                url = "/config/displaymode.cgi" + "?mode=" + "4R";
                break;
            case 6:
                url = "/config/displaymode.cgi" + "?mode=" + "1P2R";
                break;
            default:
                url = null;
                break;
        }
        performViewModeAction(url, listener);
    }
}
