/*
 * Renames the bound camera by sending a name-setting CGI request whose path and parameter depend
 * on the camera type. The request runs on a background thread, which then reports the resulting
 * name, or null, to a listener.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlinkbase.parameterized.CameraType;

import java.util.List;

public class RenameController extends BaseController {

    private RenameController() {

    }

    private static RenameController mInstance;

    /**
     * Lazy singleton; mDevice must already be bound before setRename is called.
     */
    public static RenameController getInstance() {

        if (mInstance == null) {
            mInstance = new RenameController();
        }

        return mInstance;
    }

    public interface OnRenameListener {
        public void onRename(String newname);
    }

    public void setRename(String newname, OnRenameListener onRenameListener) {

        // The default path uses the name parameter. ALPHA and the third camera type checked use
        // their own CGI paths and also pass ConfigReboot=no. The name is concatenated into the
        // query as given.
        String commandStr = "/config/camera_info.cgi?name=" + newname ;
        if (mDevice.get_camera_type() == CameraType.ALPHA) {
        	commandStr = "/system.cgi?CameraName=" + newname + "&ConfigReboot=no";
        } else if (mDevice.get_camera_type() == CameraType.DCS940L) {
        	commandStr = "/SetName.cgi?Name=" + newname + "&ConfigReboot=no";
        }
        performRenameActionInternal(commandStr, onRenameListener, newname);
    }

    /**
     * 在新线程中执行改名命令并回调结果
     */
    private void performRenameActionInternal(final String commandStr,
            final OnRenameListener onRenameListener, final String newname_tmp) {
        new Thread() {

            @Override
            public void run() {
                // For DCS940L, the requested name is reported without reading the response. For
                // other types, the first response line is parsed. An empty response or any
                // exception reports null.
                try {
                    List<String> retList = performAction(commandStr);
                    if (mDevice.get_camera_type() == CameraType.DCS940L) {
                    	onRenameListener.onRename(newname_tmp);
                    } else if (retList != null && retList.size() > 0) {
                        String ret = parseRename(retList.get(0));
                        onRenameListener.onRename(ret);
                    } else {
                        onRenameListener.onRename(parseRename(null));
                    }
                } catch (Exception e) {
                    onRenameListener.onRename(parseRename(null));
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the text after the first "=". For example, "name=Garage" gives "Garage" and "a=b=c"
     * gives "b=c". Null, blank text, or text without "=" gives null.
     */
    private String parseRename(String result) {
        if (result != null && !result.trim().equals("") && result.contains("=")) {
            result = result.substring(result.indexOf("=") + 1);
            return result;
        }
        return null;
    }
}
