/*
 * Reads and writes the active camera's email-notification settings, running each request on its
 * own thread and reporting a boolean through OnEmailListener. Alpha cameras use a key-value CGI,
 * read through the inherited performAction and listToMap and then fillDataEmail. Other cameras use
 * an XML CGI fetched by performBySocket, a hand-written HTTP GET with Basic credentials.
 * Successful reads and writes end in setDeviceEmailInfo, which stores an old and a new
 * CameraSettingEmail on the current device. After a failed XML write, the new copy is reset to a
 * clone of the old one.
 */
package com.drarano.mydlinkbase.controller;

import com.drarano.mydlink.util.Base64;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraSettingEmail;
import com.drarano.mydlinkbase.entity.CameraSettingInfo;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.XmlParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailController extends BaseController
{
    /**
     * XML endpoint for non-alpha cameras; setEmail appends the caller's query string after '?'.
     */
    private static final String GET_EMAIL_CGI = "/cgi/admin/adv_snapshot_cont.cgi";
    
    /**
     * Key-value endpoint for alpha cameras, used for both reading and writing.
     */
    private static final String GET_EMAIL_CGI_ALPHA = "/email.cgi";
    
    private static EmailController mInstance;
    
    private EmailController()
    {
        
    }
    
    public static EmailController getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new EmailController();
        }
        return mInstance;
    }
    
    /**
     * Called once per request on the worker thread. true means the settings were read or applied
     * and then stored on the device.
     */
    public interface OnEmailListener
    {
        public void onEmail(boolean result);
    }
    
    /**
     * Starts an asynchronous read. Either branch refreshes both stored copies from the camera's
     * current values.
     */
    public void getEmail(final OnEmailListener onEmailListener)
    {
        String operationString;
        if (mDevice.get_camera_type() == CameraType.ALPHA)
        {
            // alpha
            operationString = GET_EMAIL_CGI_ALPHA;
            
            getCameraEmailInfoFor93x(operationString, onEmailListener);
        }
        else
        {
            // 942
            operationString = GET_EMAIL_CGI;
            getCameraEmailInfoFor942(operationString, onEmailListener);
        }
    }
    
    /**
     * cgi is a ready-made query string without the leading '?'. The device is read fresh from
     * DeviceProvider. When it reports no email support, nothing is sent and the listener is not
     * called.
     */
    public void setEmail(String cgi, final OnEmailListener onEmailListener)
    {
        AdvancedDevice mDevice = DeviceProvider.getInstance().getCurrentDevice();
        if (mDevice.is_support_email())
        {
            String operationString;
            // For alpha cameras the write goes through the read path, so the camera's reply to the
            // write is parsed into both stored copies.
            if (mDevice.get_camera_type() == CameraType.ALPHA)
            {
                // alpha
                operationString = GET_EMAIL_CGI_ALPHA + "?" + cgi + "&ConfigReboot=no";
                getCameraEmailInfoFor93x(operationString, onEmailListener);
            }
            else
            {
                // 942
                operationString = GET_EMAIL_CGI + "?" + cgi;
                setCameraEmailInfoFor942(operationString, onEmailListener);
            }
        }
    }
    
    /**
     * Applies a write to a non-alpha camera and keeps the stored copies matched to the outcome. On
     * success the old copy becomes a clone of the new one; on failure the new copy becomes a clone
     * of the old one.
     */
    private void setCameraEmailInfoFor942(final String operationString, final OnEmailListener onEmailListener)
    {
        new Thread()
        {
            public void run()
            {
                boolean result = false;
                InputStream inputStream = null;
                BufferedReader httpResponse = null;
                
                if (operationString == null)
                {
                    onEmailListener.onEmail(false);
                    return;
                }
                
                try
                {
                    inputStream = performBySocket(operationString, 20000);
                    
                    // A null stream from performBySocket makes this constructor throw, which lands
                    // in the catch and reports false.
                    httpResponse = new BufferedReader(new InputStreamReader(inputStream, "GBK"));
                    String str;
                    if (httpResponse != null)
                    {
                        while ( (str = httpResponse.readLine()) != null)
                        {
                            // Success is any line containing the <code>ok</code> marker, anywhere
                            // in the kept XML body.
                            if (str.contains("<code>ok</code>"))
                            {
                                result = true;
                            }
                        }
                    }
                    
                    if (result)
                    {
                        CameraSettingEmail email = mDevice.getmNewInfo().getmEmail();
                        CameraSettingEmail emailClone = email.copy();
                        // Argument order matters here. The clone becomes the old copy and the
                        // edited new copy stays, so old now matches what was applied.
                        setDeviceEmailInfo(emailClone, email);
                        onEmailListener.onEmail(true);
                        
                    }
                    else
                    {
                        CameraSettingEmail email = mDevice.getmOldInfo().getmEmail();
                        CameraSettingEmail emailClone = email.copy();
                        // Here the old copy stays and its clone replaces the new one, dropping
                        // edits the camera did not confirm.
                        setDeviceEmailInfo(email, emailClone);
                        onEmailListener.onEmail(false);
                    }
                    
                }
                catch (Exception e)
                {
                    // Also reached when the device's old or new info, or its email, is null, since
                    // copy() is then called on null.
                    onEmailListener.onEmail(false);
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Reads the XML settings for a non-alpha camera. The parsed email and its clone are stored as
     * old and new, so both start equal but stay separate objects.
     */
    private void getCameraEmailInfoFor942(final String operationString, final OnEmailListener onEmailListener)
    {
        new Thread()
        {
            public void run()
            {
                CameraSettingEmail email = null;
                InputStream is = null;
                
                if (operationString == null)
                {
                    onEmailListener.onEmail(false);
                    return;
                }
                
                try
                {
                    is = performBySocket(operationString, 20000);
                    email = XmlParser.parseEmail(is);
                    if (email != null)
                    {
                        CameraSettingEmail emailClone = email.copy();
                        setDeviceEmailInfo(email, emailClone);
                        onEmailListener.onEmail(true);
                    }
                    else
                    {
                        CameraSettingEmail emailClone = email.copy();
                        setDeviceEmailInfo(email, emailClone);
                        onEmailListener.onEmail(false);
                    }
                    
                }
                catch (Exception e)
                {
                    onEmailListener.onEmail(false);
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Public because setEmail's alpha branch also routes writes through it. Any query that returns
     * key-value lines can be passed.
     */
    public void getCameraEmailInfoFor93x(final String operationString, final OnEmailListener onEmailListener)
    {
        new Thread()
        {
            HashMap<String, String> mEmailMap;
            
            public void run()
            {
                if (operationString == null)
                {
                    onEmailListener.onEmail(false);
                    return;
                }
                
                CameraSettingEmail oldEmail = null;
                CameraSettingEmail newEmail = null;
                try
                {
                    mEmailMap = (HashMap<String, String>) listToMap(performAction(operationString));
                    // fillDataEmail is called twice so old and new are distinct objects; editing
                    // one later cannot change the other.
                    oldEmail = fillDataEmail(mEmailMap);
                    newEmail = fillDataEmail(mEmailMap);
                    setDeviceEmailInfo(oldEmail, newEmail);
                    
                    onEmailListener.onEmail(true);
                }
                catch (Exception e)
                {
                    onEmailListener.onEmail(false);
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Missing keys become empty strings, except the SMTP port, which defaults to "25". For
     * example, a map holding only EmailUserName=x yields user x, port 25 and every other field
     * empty. Returns null only for a null map.
     */
    public CameraSettingEmail fillDataEmail(HashMap<String, String> mEmailMap)
    {
        CameraSettingEmail email = null;
        if (mEmailMap != null)
        {
            email = new CameraSettingEmail();
            email.setEmailSenderAddress(mEmailMap.get("EmailSenderAddress") != null ? mEmailMap
                    .get("EmailSenderAddress") : "");
            email.setEmailSMTPServerAddress(mEmailMap.get("EmailSMTPServerAddress") != null ? mEmailMap
                    .get("EmailSMTPServerAddress") : "");
            email.setEmailSMTPPortNumber(mEmailMap.get("EmailSMTPPortNumber") != null ? mEmailMap
                    .get("EmailSMTPPortNumber") : "25");
            email.setEmailReceiverAddress(mEmailMap.get("EmailReceiverAddress") != null ? mEmailMap
                    .get("EmailReceiverAddress") : "");
            email.setEmailUserName(mEmailMap.get("EmailUserName") != null ? mEmailMap.get("EmailUserName") : "");
            email.setEmailPassword(mEmailMap.get("EmailPassword") != null ? mEmailMap.get("EmailPassword") : "");
            String emailEmailScheduleEnable = mEmailMap.get("EmailScheduleEnable") != null ? mEmailMap
                    .get("EmailScheduleEnable") : "";
            email.setEmailScheduleEnable(emailEmailScheduleEnable);
        }
        return email;
    }
    
    /**
     * Writes oldEmail into the device's old settings and newEmail into its new ones. If the device
     * lacks either info object, a new local CameraSettingInfo receives that email instead.
     */
    public void setDeviceEmailInfo(CameraSettingEmail oldEmail, CameraSettingEmail newEmail)
    {
        CameraSettingInfo oldInfo;
        if (DeviceProvider.getInstance().getCurrentDevice().getmOldInfo() == null)
        {
            oldInfo = new CameraSettingInfo();
        }
        else
        {
            oldInfo = DeviceProvider.getInstance().getCurrentDevice().getmOldInfo();
        }
        CameraSettingInfo newInfo;
        if (DeviceProvider.getInstance().getCurrentDevice().getmNewInfo() == null)
        {
            newInfo = new CameraSettingInfo();
        }
        else
        {
            newInfo = DeviceProvider.getInstance().getCurrentDevice().getmNewInfo();
        }
        
        oldInfo.setmEmail(oldEmail);
        newInfo.setmEmail(newEmail);
    }
    
    /**
     * Sends a GET request over a raw socket and returns the XML part of the response.
     */
    private InputStream performBySocket(String operationString, int timeOut)
    {
        // Host and port come from the inherited connection settings. The credentials are the fixed
        // admin account with the device password.
        String strIP = getConnectionIP();
        int nPort = getConnectionHttpPort();
        
        Socket mSocket = new Socket();
        ByteArrayInputStream returnData = null;
        InputStream inputStream = null;
        BufferedWriter httpGetWriter = null;
        BufferedReader httpResponse = null;
        boolean needReturn = false;
        String account = "admin";
        String key = mDevice.getDevicePassword();
        String developerIdAndPassword = account + ":" + key;
        
        StringBuffer strbufrsp3 = new StringBuffer();
        try
        {
            // The same timeout bounds the connect and every read. A read that waits longer throws,
            // which leaves returnData null.
            mSocket.setSoTimeout(timeOut);
            mSocket.connect(new InetSocketAddress(strIP, nPort), timeOut);
            httpGetWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "GBK"));
            
            StringBuffer httpSubmitPath = new StringBuffer(operationString);
            // The request is written by hand in GBK. The blank line after the headers ends it, and
            // flush sends it before reading starts.
            httpGetWriter.write("GET " + httpSubmitPath.toString() + " HTTP/1.1" + "\r\n");
            httpGetWriter.write("Host: " + strIP + ":" + nPort + "\r\n");
            httpGetWriter.write("UserAgent: IE8.0" + "\r\n");
            httpGetWriter.write("Connection: Keep-Alive" + "\r\n");
            // The header carries the encoded account:password pair; e.g. admin with password pw123
            // is encoded from "admin:pw123".
            String authorization = Base64.encode(developerIdAndPassword);
            httpGetWriter.write("Authorization: BASIC " + authorization + "\r\n");
            httpGetWriter.write("\r\n");
            httpGetWriter.flush();
            
            inputStream = mSocket.getInputStream();
            
            httpResponse = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "GBK"));
            String str;
            
            if (httpResponse != null)
            {
                List<String> ret = new ArrayList<String>();
                // Reading continues until the camera closes the stream, so the whole body is
                // buffered before returning.
                while ( (str = httpResponse.readLine()) != null)
                {
                    // Everything before the first line containing <?xml, such as the status line
                    // and headers, is dropped. That line and all lines after it are kept, joined
                    // with CRLF.
                    if (str.contains("<?xml"))
                    {
                        needReturn = true;
                    }
                    if (needReturn)
                    {
                        strbufrsp3.append(str + "\r\n");
                        ret.add(str);
                    }
                }
                
                returnData = new ByteArrayInputStream(strbufrsp3.toString().getBytes());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The writer, the input stream and the socket are each closed only if they exist. An
            // IOException while closing is only logged.
            try
            {
                if (httpGetWriter != null)
                {
                    httpGetWriter.close();
                }
                
                if (inputStream != null)
                {
                    inputStream.close();
                }
                
                if (mSocket != null)
                {
                    mSocket.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // Null when connecting, writing or reading failed. Otherwise it is an in-memory stream
        // that stays usable after the socket is closed.
        return returnData;
    }
}
