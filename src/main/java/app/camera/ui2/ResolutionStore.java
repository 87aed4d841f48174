/*
 * Saves one resolution per camera and per connection path in the CAMDATA preferences as the plain
 * numbers 240, 480, 720 or 1080, and converts between those numbers and Resolution values.
 */
package app.camera.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.device.Device.Resolution;
import app.device.CameraInfo;
import app.tunnel2.TunnelWorker;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ResolutionStore {
    public static int getResolution(Context context, CameraInfo cameraInfo) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CAMDATA", 0);
        String replace = cameraInfo.getMacAddress().replace(":", "");
        // The remote key is used only when the camera is not in local mode and its tunnel is not
        // local; either condition alone selects the local key. A key is the prefix plus the MAC
        // with colons removed, lowercased.
        if (!cameraInfo.isLocalMode() && cameraInfo.getTunnelConnType() != TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL) {
            // A camera with nothing saved reads 0, which intToResolution turns into P240.
            return sharedPreferences.getInt("resolutionremote" + replace.toLowerCase(), 0);
        }
        return sharedPreferences.getInt("resolutionlocal" + replace.toLowerCase(), 0);
    }

    public static void saveResolution(Context context, CameraInfo cameraInfo) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CAMDATA", 0);
        String replace = cameraInfo.getMacAddress().replace(":", "");
        int resolutionToInt = resolutionToInt(cameraInfo.getResolution());
        if (!cameraInfo.isLocalMode()) {
            if (cameraInfo.getTunnelConnType() != TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL) {
                sharedPreferences.edit().putInt("resolutionremote" + replace.toLowerCase(), resolutionToInt).commit();
                return;
            }
        }
        sharedPreferences.edit().putInt("resolutionlocal" + replace.toLowerCase(), resolutionToInt).commit();
    }

    public static int resolutionToInt(Resolution resolution) {
        // Any other Resolution, or null, maps to 0.
        return resolution == Resolution.P240 ? 240 : resolution == Resolution.P480 ? 480 : resolution == Resolution.P720 ? 720 : resolution == Resolution.P1080 ? 1080 : 0;
    }

    public static Resolution intToResolution(int i) {
        // 240, 0 and any unlisted number all fall through to P240.
        if (i != 240) {
            if (i == 480) {
                return Resolution.P480;
            }
            if (i == 720) {
                return Resolution.P720;
            }
            if (i == 1080) {
                return Resolution.P1080;
            }
        }
        return Resolution.P240;
    }

    public static boolean containsResolution(int i, ArrayList arrayList) {
        if (TextUtils.isEmpty(i + "")) {
            return false;
        }
        // Compares i with each entry's number, so 720 against [P480, P720] is true; a null list
        // gives false.
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                if (i == resolutionToInt((Resolution) it.next())) {
                    return true;
                }
            }
        }
        return false;
    }
}
