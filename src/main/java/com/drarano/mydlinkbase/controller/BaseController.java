/*
 * Base for device controllers that holds the attached AdvancedDevice and ConnectionManager. It
 * picks the IP and port for reaching the device, either directly as a local device or through a
 * TunnelWorker tunnel, and builds http or https URLs from them. It then runs GET requests that
 * return response lines, a raw stream or a parsed key-value map. attach must be called before any
 * request, and remote devices also need setConnectionManager. Subclasses pass a CGI path to the
 * protected perform methods.
 */
package com.drarano.mydlinkbase.controller;

import android.text.TextUtils;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlinkbase.comm.ConnectionManager;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.Loger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public abstract class BaseController {
    /**
     * Set by attach; every address helper reads it, so a request made before attach throws.
     */
    protected AdvancedDevice mDevice;
    /**
     * The address helpers use this only for remote devices; getConnType and getConnectTypeValue
     * always use it.
     */
    protected ConnectionManager mConnectionManager;

    public void attach(AdvancedDevice device) {
        mDevice = device;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        mConnectionManager = connectionManager;
    }

    public ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    /**
     * Local devices use their local port. Remote devices get a tunnel port from the TunnelWorker:
     * type 2 when capability bit value 2 is set, type 1 otherwise. For example, cap 3 (binary 11)
     * requests type 2.
     */
    protected int getConnectionPort() {
        int port;
        if (mDevice.isLocalDevice()) {
            port = mDevice.getLocalPort();
        } else {
            int type = 1;
            // Capability bit 2: device supports HTTPS
            if ((mDevice.getCap() & 2) != 0) {
                type = 2;
            }
            port = mConnectionManager.getTunnelWorker().getTunnel(type);
        }
        return port;
    }

    protected int getConnectionHttpPort() {
        int port;
        if (mDevice.isLocalDevice()) {
            // For local devices the HTTP port is parsed from the first element of getDeviceInfo,
            // and a non-numeric value throws NumberFormatException.
            port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
        } else {
            int type = 1;
            // Always tunnel type 1 here, whatever the HTTPS capability.
            port = mConnectionManager.getTunnelWorker().getTunnel(type);
        }
        return port;
    }

    /**
     * Returns an empty string when the tunnel's connection type matches none of the cases, which
     * gives a URL with no host.
     */
    protected String getConnectionIP() {
        String ip = "";
        if (mDevice.isLocalDevice()) {
            ip = mDevice.getLocalIP();
        } else {
            switch (mConnectionManager.getTunnelWorker().connType()) {
            case LOCAL:
                ip = mDevice.getLocalIP();
                break;
            case REMOTE:
                ip = mDevice.getUpnpIP();
                break;
            case RELAY:
                // Relay connections use the loopback address, paired with the tunnel port picked
                // by the port helpers.
                ip = "127.0.0.1";
                break;
            default:
                break;
            }
        }
        return ip;
    }

    protected String genCommandString(String operationStr) {
        String commandStr;
        // To consider HTTPS
        if (((mDevice.getCap() & 2) != 0)
                && (!mDevice.isLocalDevice())) {
            // If the remote device supports HTTPS.
            commandStr = "https://" + getConnectionIP()
                    + ":" + getConnectionPort()
                    + operationStr;
        }
        // If use HTTP
        else {
            // If the device is local or does not support HTTPS.
            commandStr = "http://" + getConnectionIP()
                    + ":" + getConnectionPort()
                    + operationStr;
        }
        return commandStr;
    }

    protected String genHTTPCommandString(String operationStr) {

        int port;
        if (mDevice.isLocalDevice()) {
            port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
        } else {
            int type = 1;
            port = mConnectionManager.getTunnelWorker().getTunnel(type);
        }
        // If use HTTP
        String commandHTTPStr = "http://" + getConnectionIP()
                + ":" + port + operationStr;
        return commandHTTPStr;
    }

    protected List<String> performAction(String operationString)
            throws IOException,
            ClientProtocolException,
            IllegalArgumentException {
        String commandStr = genCommandString(operationString);
        DefaultHttpClient httpclient;
        // The scheme produced by genCommandString picks the matching HTTPS or HTTP client for the
        // URL.
        if (commandStr.startsWith("https"))
            httpclient = HttpClientHelper.getHttpsClient(mDevice);
        else
            httpclient = HttpClientHelper.getHttpClient(mDevice);

        Loger.d("commandStr:"+commandStr);
        HttpGet method = new HttpGet(commandStr);
        // Sets 20-second connect and socket read timeouts, in milliseconds, on the client's
        // params.
        HttpConnectionParams
                .setConnectionTimeout(httpclient.getParams(), 20000);
        HttpConnectionParams
                .setSoTimeout(httpclient.getParams(), 20000);
        HttpResponse response = httpclient.execute(method);
        HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();
        BufferedReader bufr = new BufferedReader(
                new InputStreamReader(inputStream));
        List<String> list = null;
        String str = null;
        if (bufr != null) {
            list = new ArrayList<String>();
            // Reads to the end of the stream, so the whole body is held in memory; an empty body
            // gives an empty list, not null.
            while ((str = bufr.readLine()) != null) {
                list.add(str);
            }
            Loger.d(
                    "----------performAction list = " + list.toString());
        }
        return list;
    }

    protected List<String> performActionRead112Byte(String operationString)
            throws IOException {
        // Plain HTTP with no timeouts set, reading lines until about 180 characters have been
        // counted or a line containing playing_music arrives.
        String commandStr = genHTTPCommandString(operationString);
        DefaultHttpClient httpclient;

        httpclient = HttpClientHelper.getHttpClient(mDevice);

        Loger.d("commandStr:"+commandStr);
        HttpGet method = new HttpGet(commandStr);
        
        HttpResponse response = httpclient.execute(method);
        HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();
        BufferedReader bufr = new BufferedReader(
                new InputStreamReader(inputStream));
        List<String> list = null;
        String str = null;
        if (bufr != null) {
            list = new ArrayList<String>();
            int byteIndex = 0;
            // 120*3/2 is 180, and line terminators are not counted; for example, three
            // 60-character lines end the loop.
            while (byteIndex < 120*3/2) {
                str = bufr.readLine();
                // A null at end of stream or an empty line is stored as an empty string and adds
                // nothing to the count.
                if (TextUtils.isEmpty(str)) {
                    str = "";
                }
                byteIndex += str.length();
                list.add(str);
                if (str.contains("playing_music")) {
                    break;
                }
            }
            Loger.d(
                    "----------performAction Read112 Byte list = " + list.toString());
        }
        return list;
    }

    /**
     * Returns the response body stream unread, so the caller owns it and must read and close it,
     * as BabyCamStatusController does with the notify feed.
     */
    protected InputStream performActionNotifyStream(String operationString)
            throws IOException {
        String commandStr = genHTTPCommandString(operationString);
        DefaultHttpClient httpclient;

        httpclient = HttpClientHelper.getHttpClient(mDevice);

        Loger.d("commandStr:"+commandStr);
        HttpGet method = new HttpGet(commandStr);
        
        HttpResponse response = httpclient.execute(method);
        HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();
        
        return inputStream;
    }


    protected List<String> performActionBySocket(String operationString,
            int timeout) {
        // Unlike the other request helpers, this uses HttpEngine with basic auth as admin and the
        // device password, and catches any Exception, so a failed request gives an empty list
        // instead of throwing.
        String commandStr = genCommandString(operationString);
        Loger.d("commandStr:"+commandStr);
        HttpEngine http = new HttpEngine();
        http.setRequestMethod("GET");
        http.setURL(commandStr);
        http.setBasicAuth("admin", mDevice.getDevicePassword());
        http.setConnectTimeout(timeout);
        List<String> list = new ArrayList<String>();
        try {
            http.connect();
            String postResult = http.getResponseString();
            if (!(TextUtils.isEmpty(postResult))) {
                // The body is split on CRLF only, so a body with bare LF line endings comes back
                // as one element.
                String[] strs = postResult.split("\r\n");
                for (String string : strs) {
                    list.add(string);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Each line is split at the first "=" only, so "a=b=c" maps a to "b=c". A line with no "="
     * maps the trimmed line to an empty string, and later duplicate keys overwrite earlier ones.
     * Null or empty input returns null, not an empty map.
     */
    public Map<String, String> listToMap(List<String> str) {
        Map<String, String> retMap = null;
        String[] keysValues;
        if (str == null || str.size() == 0) {
            retMap = null;
        } else {
            retMap = new HashMap<String, String>();
            for (int i = 0; i < str.size(); i++) {
                keysValues = str.get(i).split("=", 2);
                if (keysValues.length == 2) {
                    retMap.put(keysValues[0].trim(),
                            ("" + keysValues[1]).trim());
                }
                if (keysValues.length == 1) {
                    retMap.put(keysValues[0].trim(), "");
                }
            }
        }
        return retMap;
    }

    /**
     * Takes a full URL and picks the client for DeviceProvider's current device instead of
     * mDevice, so it never reads the attached device.
     */
    protected InputStream getStream(String commandStr) throws IOException,
            ClientProtocolException {
        DefaultHttpClient httpclient;
        if (commandStr.startsWith("https"))
            httpclient = HttpClientHelper.getHttpsClient(DeviceProvider
                    .getInstance().getCurrentDevice());
        else
            httpclient = HttpClientHelper.getHttpClient(DeviceProvider
                    .getInstance().getCurrentDevice());

        HttpGet method = new HttpGet(commandStr);
        HttpConnectionParams
                .setConnectionTimeout(httpclient.getParams(), 20000);
        HttpConnectionParams
                .setSoTimeout(httpclient.getParams(), 20000);
        HttpResponse response = httpclient.execute(method);
        HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();
        return inputStream;
    }

    /****
     * if used by tunnel, get tunneltype by this interface;
     */
    public TunnelWorker.ConnType getConnType() {
        // Throws NullPointerException if setConnectionManager was never called.
        return mConnectionManager.getTunnelWorker().connType();
    }

    public int getConnectTypeValue() {
        return mConnectionManager.getConnectTypeValue();
    }

}
