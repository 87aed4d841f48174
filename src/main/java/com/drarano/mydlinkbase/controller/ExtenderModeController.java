/*
 * Reads and switches the wireless mode of the active camera through /wireless.cgi, each call on
 * its own worker thread. Replies arrive as key-value maps from the inherited performAction and
 * listToMap. getExtenderMode passes the raw map through. setExtenderMode and getNewExtenderMode
 * decode it into one of the mode constants plus the network name to show, using identical rules.
 */
package com.drarano.mydlinkbase.controller;

import java.util.Map;

public class ExtenderModeController extends BaseController
{
    private static final String GET_EXTENDER_MODE_INFO = "/wireless.cgi";
    
    private static final String SET_EXTENDER_MODE_ON = "/wireless.cgi?WirelessMode=1&ConfigReboot=no";
    
    private static final String SET_EXTENDER_MODE_OFF = "/wireless.cgi?WirelessMode=0&ConfigReboot=no";
    
    /**
     * Mode codes passed to OnNewExtenderModeListener; NO_MODE stands for an empty reply or a
     * failed request.
     */
    public static final int WIRELESS_DISABLED = 1;
    
    public static final int CLIENT_MODE = 2;
    
    public static final int REPEATER_MODE = 3;
    
    public static final int NO_MODE = 4;
    
    private static ExtenderModeController mInstance;
    
    private ExtenderModeController()
    {
        
    }
    
    public static ExtenderModeController getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ExtenderModeController();
        }
        return mInstance;
    }
    
    /**
     * Receives a mode code and a name: "" for WIRELESS_DISABLED, null for NO_MODE, otherwise the
     * chosen SSID.
     */
    public interface OnNewExtenderModeListener
    {
        public void onExtenderMode(int mode, String ssid);
    }
    
    /**
     * Receives the full response map, or null when it was empty or the request threw.
     */
    public interface OnExtenderModeListener
    {
        public void onExtenderMode(Map<String, String> map);
    }
    
    /**
     * true sends WirelessMode=1 and false sends WirelessMode=0, both without a reboot. The reply
     * to the set request is decoded exactly as in getNewExtenderMode.
     */
    public void setExtenderMode(final boolean mode, final OnNewExtenderModeListener onNewExtenderModeListener)
    {
        new Thread()
        {
            private Map<String, String> ret;
            
            public void run()
            {
                String operationString = SET_EXTENDER_MODE_OFF;
                if (mode)
                {
                    operationString = SET_EXTENDER_MODE_ON;
                }
                try
                {
                    ret = listToMap(performAction(operationString));
                    if (ret != null && ret.size() > 0)
                    {
                        String apSSID;
                        // APSSID is used only when it is non-empty and APExtendName is present and
                        // not "0". For example, APSSID=Home with APExtendName=1 gives Home, while
                        // APExtendName=0 falls back to SSID. A missing APSSID in the first case
                        // gives null.
                        if ("".equals(ret.get("APSSID")) || ret.get("APExtendName") == null
                                || "0".equals(ret.get("APExtendName")))
                        {
                            apSSID = ret.get("SSID");
                        }
                        else
                        {
                            apSSID = ret.get("APSSID");
                        }
                        
                        // Only the exact values "1" and "0" are recognized. Any other
                        // WirelessDisable or WirelessMode value, or a missing key, ends the call
                        // without notifying the listener.
                        if ("1".equals(ret.get("WirelessDisable")))
                        {
                            onNewExtenderModeListener.onExtenderMode(WIRELESS_DISABLED, "");
                        }
                        else if ("0".equals(ret.get("WirelessDisable")))
                        {
                            if ("1".equals(ret.get("WirelessMode")))
                            {
                                onNewExtenderModeListener.onExtenderMode(REPEATER_MODE, apSSID);
                            }
                            else if ("0".equals(ret.get("WirelessMode")))
                            {
                                onNewExtenderModeListener.onExtenderMode(CLIENT_MODE, apSSID);
                            }
                        }
                    }
                    else
                    {
                        // A null or empty reply reports NO_MODE with a null name.
                        onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
                    }
                    
                }
                catch (Exception e)
                {
                    // Any exception, including a failed request, also reports NO_MODE with a null
                    // name.
                    onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Returns at once. The listener gets the whole parsed map, and reading its keys is left to the
     * caller.
     */
    public void getExtenderMode(final OnExtenderModeListener onExtenderModeListener)
    {
        new Thread()
        {
            private Map<String, String> ret;
            
            public void run()
            {
                String operationString = GET_EXTENDER_MODE_INFO;
                try
                {
                    ret = listToMap(performAction(operationString));
                    if (ret != null && ret.size() > 0)
                    {
                        onExtenderModeListener.onExtenderMode(ret);
                    }
                    else
                    {
                        onExtenderModeListener.onExtenderMode(null);
                    }
                }
                catch (Exception e)
                {
                    onExtenderModeListener.onExtenderMode(null);
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Read-only counterpart of setExtenderMode: it sends the same query as getExtenderMode and
     * decodes the reply with the same rules as setExtenderMode.
     */
    public void getNewExtenderMode(final OnNewExtenderModeListener onNewExtenderModeListener)
    {
        new Thread()
        {
            private Map<String, String> ret;
            
            public void run()
            {
                String operationString = GET_EXTENDER_MODE_INFO;
                try
                {
                    ret = listToMap(performAction(operationString));
                    if (ret != null && ret.size() > 0)
                    {
                        String apSSID;
                        if ("".equals(ret.get("APSSID")) || ret.get("APExtendName") == null
                                || "0".equals(ret.get("APExtendName")))
                        {
                            apSSID = ret.get("SSID");
                        }
                        else
                        {
                            apSSID = ret.get("APSSID");
                        }
                        
                        if ("1".equals(ret.get("WirelessDisable")))
                        {
                            onNewExtenderModeListener.onExtenderMode(WIRELESS_DISABLED, "");
                        }
                        else if ("0".equals(ret.get("WirelessDisable")))
                        {
                            if ("1".equals(ret.get("WirelessMode")))
                            {
                                onNewExtenderModeListener.onExtenderMode(REPEATER_MODE, apSSID);
                            }
                            else if ("0".equals(ret.get("WirelessMode")))
                            {
                                onNewExtenderModeListener.onExtenderMode(CLIENT_MODE, apSSID);
                            }
                        }
                    }
                    else
                    {
                        onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
                    }
                    
                }
                catch (Exception e)
                {
                    onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
