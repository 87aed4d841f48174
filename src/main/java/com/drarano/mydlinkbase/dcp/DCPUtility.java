/*
 * Runs DCP traffic for the app through one shared instance. It starts a DCPSender and DCPReceiver
 * pair, holds the command text to transmit (exposed through getCommand), and gets every parsed
 * reply through the receive callback. Class 1 discovery replies either go to the device manager or
 * lead to a class 2 request to an unregistered device. That device waits in unRegisteredList until
 * its class 2 answer moves it into the manager and, if newly set up, into newDevicesList. For
 * other commands, a reply counts only if it comes from the controller's current device and matches
 * the pending class in mClassType. A timer thread resends and reports timeouts, and accepted
 * replies go to the Handler. A normal-use flag and a scan flag share one sender and receiver, so
 * either can stop without cutting off the other.
 */
package com.drarano.mydlinkbase.dcp;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.util.Base64EncoderDecoder;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DCPUtility implements DCPListener
{
    
    private static final String TAG = "DCPUtility";
    
    private static DCPUtility dcpUtility = null;
    
    private Handler handler;
    
    /**
     * MAC identity given to the sender and receiver in dcpStart. setMac upper-cases it, and a
     * change only takes effect at the next start.
     */
    private String fake_mac = "FF:EE:DD:CC:BB:AA";
    
    /**
     * Last command set by setCommand, in "length,class;..." form; clearCommand empties it.
     */
    private String cmd = "";
    
    /**
     * Network name whose Base64 form a class 4 reply's L value must contain to be accepted.
     */
    private String ssid;
    
    /**
     * Already in the length-prefixed form setCommand expects: "1;M=FF:FF:FF:FF:FF:FF;D=ALL" is 27
     * characters, the class is 1, and the broadcast MAC addresses every device.
     */
    public static final String DCP_SCAN_COMMAND = "27,1;M=FF:FF:FF:FF:FF:FF;D=ALL";
    
    // class type of the pending command, empty when none is pending
    private String mClassType = "";
    
    /**
     * Number of sends per command in setCommandToCurrentDevice. The timer divides timeOut by it,
     * so it must be at least 1.
     */
    private int retryCommandTimes;
    
    /**
     * Milliseconds allowed between sending a command and an accepted reply, compared against
     * System.currentTimeMillis differences.
     */
    private long timeOut;
    
    /**
     * True while a scan needs the sender and receiver; together with normalStartFlag it decides
     * when they really start and stop.
     */
    private boolean scanning = false;
    
    private boolean normalStartFlag = false;
    
    /**
     * Set when setCommandToCurrentDevice sends; the class handlers compare endTime against it to
     * drop late replies.
     */
    private long startTime;
    
    private long endTime;
    
    private DCPSender snd = null;
    
    private DCPReceiver rcv = null;
    private DCPDeviceManager dm = null;
    
    /**
     * Devices reported as newly set up by a class 2 reply, kept free of duplicate MACs (compared
     * ignoring case).
     */
    public List<DCPDevice> newDevicesList = new ArrayList<DCPDevice>();
    /**
     * Unregistered devices found by class 1 that were sent a class 2 request and are waiting for
     * its answer.
     */
    public List<DCPDevice> unRegisteredList = new ArrayList<DCPDevice>();
    
    /**
     * thread used for cancel task if timeout
     */
    Thread timeThread;
    
    private DCPUtility()
    {
        dm = DCPDeviceManager.getInstance();
    }
    
    public String getSsid()
    {
        return ssid;
    }
    
    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }
    
    public int getRetryCommandTimes()
    {
        return retryCommandTimes;
    }
    
    public void setRetryCommandTimes(int retryCommandTimes)
    {
        this.retryCommandTimes = retryCommandTimes;
    }
    
    public double getTimeOut()
    {
        return timeOut;
    }
    
    public void setTimeOut(long timeOut)
    {
        this.timeOut = timeOut;
    }
    
    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static DCPUtility getInstance()
    {
        if (dcpUtility == null)
        {
            dcpUtility = new DCPUtility();
        }
        return dcpUtility;
    }
    
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }
    
    /**
     * A null MAC is ignored and the previous value kept.
     */
    public void setMac(String mac)
    {
        if (mac != null)
            this.fake_mac = mac.toUpperCase();
    }
    
    /**
     * Starts sender and receiver unless a scan already runs them.
     */
    public void start()
    {
        // The sender and receiver start only when neither flag is set. If a scan is already
        // running, only the flag is raised, so a later stopScan keeps them alive for normal use.
        if (scanning)
        {
            normalStartFlag = true;
        }
        else if (!normalStartFlag)
        {
            normalStartFlag = true;
            dcpStart();
        }
    }
    
    /**
     * Stops sender and receiver unless a scan still needs them.
     */
    public void stop()
    {
        // While scanning, stop only clears the normal flag, cancels the timer and drops the
        // handler; the sender and receiver stay up for the scan. Either way no Handler messages
        // are sent until setHandler is called again.
        if (scanning)
        {
            if (normalStartFlag)
            {
                if (timeThread != null)
                {
                    timeThread.interrupt();
                }
                handler = null;
                normalStartFlag = false;
            }
        }
        else if (normalStartFlag)
        {
            normalStartFlag = false;
            if (timeThread != null)
            {
                timeThread.interrupt();
            }
            handler = null;
            dcpStop();
        }
    }
    
    public void startScan()
    {
        // Mirrors start: a scan during normal use just raises its flag, and only a scan with
        // neither flag set creates a sender and receiver.
        if (normalStartFlag)
        {
            scanning = true;
        }
        else if (!scanning)
        {
            scanning = true;
            dcpStart();
        }
    }
    
    public void stopScan()
    {
        // The sender and receiver are torn down only when normal use is not also holding them.
        if (normalStartFlag)
        {
            scanning = false;
        }
        else if (scanning)
        {
            scanning = false;
            dcpStop();
        }
    }
    
    private void dcpStart()
    {
        Loger.i(TAG, "mac:" + fake_mac);
        Loger.i(TAG, "dcp start");
        // The sender gets this object as master and the receiver registers it as listener, so
        // replies come back through receive. A new pair is created on every real start.
        snd = new DCPSender(fake_mac);
        snd.setMaster(this);
        rcv = new DCPReceiver(fake_mac);
        rcv.addDCPListener(this);
        snd.start();
        rcv.start();
    }
    
    private void dcpStop()
    {
        Loger.i(TAG, "dcp stop");
        // Clearing the pending class means no reply that arrives late can match a command after
        // stopping.
        mClassType = "";
        if (snd != null)
            snd.finish();
        if (rcv != null)
            rcv.finish();
    }
    
    /**
     * Get the class type of sending message
     * 
     * @return
     */
    public String getClassType()
    {
        return mClassType;
    }
    
    @Override
    public boolean receive(DCPEvent e)
    {
        // if the message is not empty
        if (null != e.getSource())
        {
            DCPMessage msg = (DCPMessage)e.getSource();
            // ignore messages with the broadcast MAC
            if (msg.get("M").toUpperCase().equals("FF:FF:FF:FF:FF:FF"))
            {
                return false;
            }
            Loger.i(TAG, "RECV: class " + msg.getClassType());
            String classType = msg.getClassType();
            
            // Classes 1, 2, 4 and 8 have their own handlers; any other class, including S, goes to
            // handleClassOther.
            if (classType.equals("1"))
            {
                handleClass1(msg);
            }
            else if (classType.equals("2"))
            {
                handleClass2(msg);
            }
            else if (classType.equals("4"))
            {
                handleClass4(msg);
            }
            else if (classType.equals("8"))
            {
                handleClass8(msg);
            }
            else
            // other class types 'C','X'...etc.
            {
                handleClassOther(msg);
            }
        }
        return false;
    }
    
    /**
     * handle message of class type 1
     * 
     * @param msg
     */
    private void handleClass1(DCPMessage msg)
    {
        if (!verifyMac(msg))
        {
            return;
        }
        
        // Replies from one specific model are ignored and never listed, though the device object
        // is built first.
        DCPDevice dcpDevice = DCPTool.tranMsgToDevice(msg);
        
        if (msg.get("D").equals("DSM-350"))
        {
            return;
        }
        Loger.i(TAG, "Class 1:" + msg.getMessage());
        // Only MACs not yet in the manager are handled. A registered device is added keyed by MAC
        // with its raw message. An unregistered one is remembered and sent a class 2 request with
        // no extra parameters, sent once and with no timer; handleClass2 handles its answer.
        if (!isExistedItemDMList(dcpDevice))
        {
            
            if (dcpDevice.isRegistered())
            {
                dm.addNewDevice(msg.get("M"), msg); // add device to device
                                                    // manager map
            }
            else
            // distribute registration number
            {
                unRegisteredList.add(dcpDevice);
                
                executeCommandByType("2", "", dcpDevice);
            }
            
        }
        
    }
    
    private boolean verifyMac(DCPMessage msg)
    {
        HashMap<String, String> msgInfo = msg.getParams();
        String mac = msgInfo.get("M");
        if (TextUtils.isEmpty(mac.trim()))
        {
            Loger.w(TAG, "Class 1: No mac (" + msg.getMessage() + ")");
            return false;
        }
        return true;
    }
    
    /**
     * handle message of class type 2
     * 
     * @param msg
     */
    private void handleClass2(DCPMessage msg)
    {
        String macAddress = msg.get("M");
        // The lookup ignores case. A match means this reply answers the request from handleClass1;
        // no match means it is treated as a reply to a command sent to the current device.
        DCPDevice device_temp = getItemInUnregisteredList(macAddress);// this device may be not in the scan list
        if (device_temp != null)
        {
            
            // Version 2.0 devices report through R; older ones send a Base64 password in P
            // instead.
            if ("2.0".equals(device_temp.getDcpVersion()))
            {
                // With R equal to 1 the device is newly set up. It leaves unRegisteredList, joins
                // the manager and, once per MAC, newDevicesList. When U is present its first eight
                // characters become the device number and U also gives the API site; otherwise the
                // number is empty and the Y token is kept.
                if (msg.get("R").equalsIgnoreCase("1"))
                {
                    device_temp.setPassword("");
                    // set device numbers and tokens
                    String mydlinkURLStr = msg.get("U");
                    String deviceToken = msg.get("Y");
                    if(!TextUtils.isEmpty(mydlinkURLStr)){
                    	dm.addNewDevice(macAddress, device_temp); // add device to device manager map
                    	unRegisteredList.remove(device_temp);
                        
                        String mydlinkNumStr = mydlinkURLStr.substring(0, 8);
                        device_temp.setDeviceNumber(mydlinkNumStr);
                        String site = DlinkUtils.getDeviceApiSite(mydlinkURLStr);
                        device_temp.setApiSite(site);
                        device_temp.setNewDevice(true);
                        
                        if (!isExistedItemInNewList(device_temp))
                        {
                            newDevicesList.add(device_temp);
                        }
                        Loger.d("unregistered new device:" + device_temp.getModelName());
                    }else{
                    	dm.addNewDevice(macAddress, device_temp); //add device without mydlink number
                    	unRegisteredList.remove(device_temp);
                    	device_temp.setDeviceNumber("");
                    	device_temp.setNewDevice(true);
                    	device_temp.setDeviceToken(deviceToken);
                    	if (!isExistedItemInNewList(device_temp))
                        {
                            newDevicesList.add(device_temp);
                        }
                    	Loger.d("unregistered new device:(no mydlink number)" + device_temp.getModelName());
                    }
                }
                else
                // unregistered join
                {
                    // Any R other than 1 adds the device to the manager but not to newDevicesList.
                    // It is marked not new only if it is not already listed as new.
                    dm.addNewDevice(macAddress, device_temp); // add device to device manager map
                    unRegisteredList.remove(device_temp);
                    if (!isExistedItemInNewList(device_temp))
                    {
                        device_temp.setNewDevice(false);
                    }
                    Loger.d("unregistered join device:" + device_temp.getModelName());
                }
            }
            else
            {
                String dssPassword = msg.get("P");
                String mydlinkURL = msg.get("U");
                String deviceToken = msg.get("Y");
                
                // An older-version reply without P is ignored, and the device stays in
                // unRegisteredList.
                if (dssPassword != null)
                {
                    Base64EncoderDecoder base64 = new Base64EncoderDecoder();
                    String encodedPassword = base64.decode(dssPassword);// decode dssPassword
                    device_temp.setPassword(encodedPassword); // set the password
                    // set device numbers and tokens
                    String mydlinkNumStr = "";
                    device_temp.setDeviceNumber(mydlinkNumStr);
                    device_temp.setDeviceToken(deviceToken);
                    // The number is kept only when U's first eight characters are all digits.
                    // "12345678..." gives "12345678", while "1234abcd..." leaves it empty.
                    if (mydlinkURL != null && mydlinkURL.length() >= 8)
                    {
                        mydlinkNumStr = mydlinkURL.substring(0, 8);
                        
                        boolean isDeviceNumber = mydlinkNumStr.matches("^\\d+$"); // identify pure number
                        
                        if (isDeviceNumber)
                        {
                            device_temp.setDeviceNumber(mydlinkNumStr);
                            String site = DlinkUtils.getDeviceApiSite(mydlinkURL);
                            device_temp.setApiSite(site);
                        }
                    }
                    
                    // An empty decoded password marks a newly set-up device; a non-empty one marks
                    // a device joining an existing setup.
                    if ("".equals(encodedPassword)) // uplink new device
                    {
                        dm.addNewDevice(macAddress, device_temp); // add device to device manager map
                        unRegisteredList.remove(device_temp);
                        device_temp.setNewDevice(true);
                        if (!isExistedItemInNewList(device_temp))
                        {
                            newDevicesList.add(device_temp);
                        }
                        Loger.d("unregistered new device:" + device_temp.getModelName());
                    }
                    else
                    // unregistered join
                    {
                        dm.addNewDevice(macAddress, device_temp); // add device to device manager map
                        unRegisteredList.remove(device_temp);
                        if (!isExistedItemInNewList(device_temp))
                        {
                            device_temp.setNewDevice(false);
                        }
                        Loger.d("unregistered join device:" + device_temp.getModelName());
                    }
                }
            }
        }
        else // registered device
        {
            boolean isCorrectDevice = messageBelongsToDevice(msg);
            boolean isCorrectCommand = messageBelongsToCommand(msg);
            
            // Both checks must pass: the MAC of the current device and the class still pending.
            if (isCorrectDevice && isCorrectCommand)
            {
                
                mClassType = ""; // reset mClassType ;
                
                endTime = System.currentTimeMillis();
                // A matching reply that arrives after timeOut is dropped. The timer is not
                // interrupted, so it still reports its own timeout.
                if (endTime - startTime <= timeOut)
                {
                    // cancel timer
                    if (timeThread != null)
                    {
                        timeThread.interrupt();
                    }
                    
                    if (handler != null)
                    {
                        // The Handler gets what 2 with the message as obj.
                        Message m = handler.obtainMessage(2, msg);
                        handler.sendMessage(m);
                    }
                    
                }
            }
        }
    }
    
    /**
     * handle message of class type 4
     * 
     * @param msg
     */
    private void handleClass4(DCPMessage msg)
    {
        boolean isCorrectDevice = messageBelongsToDevice(msg);
        boolean isCorrectCommand = messageBelongsToCommand(msg);
        
        if (isCorrectDevice && isCorrectCommand)
        {
            String wirelessInfo = msg.get("L"); // the name of AP around the device
            // compare to Base64 result of ssid
            if (!TextUtils.isEmpty(wirelessInfo))
            {
                Base64EncoderDecoder base64 = new Base64EncoderDecoder();
                // The reply is accepted only when the L value contains the Base64 encoding of
                // ssid. Otherwise the command stays pending and the timer keeps resending.
                if (wirelessInfo.contains(base64.encode(ssid)))
                {
                    mClassType = ""; // reset mClassType
                    
                    endTime = System.currentTimeMillis();
                    if (endTime - startTime <= timeOut)
                    {
                        // cancel timer
                        if (timeThread != null)
                        {
                            timeThread.interrupt();
                        }
                    }
                    
                    // Unlike the other handlers, this Handler message (what 4) is sent even when
                    // the reply is late; timing only decides whether the timer is interrupted.
                    if (handler != null)
                    {
                        Message m = handler.obtainMessage(4, msg);
                        handler.sendMessage(m);
                    }
                }
            }
        }
    }
    
    /**
     * handle message of class type 8
     * 
     * @param msg
     */
    private void handleClass8(DCPMessage msg)
    {
        boolean isCorrectDevice = messageBelongsToDevice(msg);
        boolean isCorrectCommand = messageBelongsToCommand(msg);
        if (isCorrectDevice && isCorrectCommand)
        {
            // Success is read from R, with C as the fallback when R is absent, and only "1"
            // counts. A failure reply leaves the command pending, so the timer keeps resending
            // until it times out.
            String isOk = msg.get("R");
            
            if (isOk == null)
            {
                isOk = msg.get("C");
            }
            if ("1".equals(isOk))
            
            {
                mClassType = ""; // reset mClassType ;
                endTime = System.currentTimeMillis();
                if (endTime - startTime <= timeOut)
                {
                    
                    // cancel timer
                    if (timeThread != null)
                    {
                        timeThread.interrupt();
                    }
                    
                    if (handler != null)
                    {
                        Message m = handler.obtainMessage(8, msg);
                        handler.sendMessage(m);
                    }
                }
            }
        }
    }
    
    /**
     * handle message of other class types
     * 
     * @param msg
     */
    
    private void handleClassOther(DCPMessage msg)
    {
        boolean isCorrectDevice = messageBelongsToDevice(msg);
        boolean isCorrectCommand = messageBelongsToCommand(msg);
        String classType = msg.getClassType();
        if (isCorrectDevice && isCorrectCommand)
        {
            mClassType = ""; // reset mClassType ;
            endTime = System.currentTimeMillis();
            if (endTime - startTime <= timeOut)
            {
                // cancel timer
                if (timeThread != null)
                {
                    timeThread.interrupt();
                }
                
                if (handler != null)
                {
                    Message m;
                    // Class S is sent as what 66; other classes are parsed as integer what values,
                    // so a non-numeric class other than S would throw NumberFormatException.
                    if ("S".equalsIgnoreCase(classType))
                    {
                        m = handler.obtainMessage(66, msg);
                    }
                    else
                    {
                        m = handler.obtainMessage(Integer.parseInt(classType), msg);
                    }
                    handler.sendMessage(m);
                }
            }
        }
    }
    
    private boolean isExistedItemInNewList(DCPDevice dcpDevice)
    {
        boolean isExisted = false;
        for (int i = 0; i < newDevicesList.size(); i++)
        {
            // Entries are matched by MAC, ignoring case.
            if (newDevicesList.get(i).getMac().equalsIgnoreCase(dcpDevice.getMac()))
            {
                isExisted = true;
                break;
            }
        }
        
        return isExisted;
    }
    
    private DCPDevice getItemInUnregisteredList(String macAddress)
    {
        DCPDevice dcpDevice = null;
        for (int i = 0; i < unRegisteredList.size(); i++)
        {
            if (unRegisteredList.get(i).getMac().equalsIgnoreCase(macAddress))
            {
                dcpDevice = unRegisteredList.get(i);
                break;
            }
        }
        return dcpDevice;
    }
    
    private boolean isExistedItemDMList(DCPDevice dcpDevice)
    {
        boolean isExisted = false;
        List<DCPDevice> devicesList = new ArrayList<DCPDevice>();
        // Without a device manager, every device counts as not yet known.
        if (null == dm)
        {
            return isExisted;
        }
        devicesList = dm.getDeviceList();
        for (int i = 0; i < devicesList.size(); i++)
        {
            if (devicesList.get(i).getMac().equalsIgnoreCase(dcpDevice.getMac()))
            {
                isExisted = true;
                break;
            }
        }
        
        return isExisted;
    }

    /**
     * check the received message belongs to the current device or not.
     * 
     * @return a boolean indicates the message belongs to the current device or not.
     */
    private boolean messageBelongsToDevice(DCPMessage msg)
    {
        boolean checkResult = false;

        // -- Get mac address of the message and the current device --//
        HashMap<String, String> msgInfo = msg.getParams();
        String mac = msgInfo.get("M");
        DCPController dcpCtrl = DCPController.getInstance();
        DCPDevice currentDevice = dcpCtrl.getCurrentDCPDevice();
        // This comparison is exact and case-sensitive, unlike the list lookups, which ignore case.
        if (mac == null
                || currentDevice == null
                || !mac.equals(currentDevice.getMac()))
        {
            checkResult = false;
        }
        else
        {
            checkResult = true;
        }
        
        if ( !checkResult )
        {
            Loger.d("DCPMessage doesn't belong to current device!");
        }
        
        return checkResult;
    }
    
    private boolean messageBelongsToCommand(DCPMessage msg)
    {
        boolean checkResult = false;

        String msgClassType = msg.getClassType();
        // S is mapped to "66" as setCommand does, so both sides compare the same text.
        if ("S".equalsIgnoreCase(msgClassType))
        {
            msgClassType = "66";
        }
        if (msgClassType.equals(mClassType))
        {
            checkResult = true;
        }
        else
        {
            checkResult = false;
        }
        
        if ( !checkResult )
        {
            Loger.d("DCPMessage doesn't belong to current command!");
        }
        
        return checkResult;
    }

    /**
     * send command to device and resend it until an answer arrives or the timeout passes.
     * 
     * @param dcd
     * @param classtype
     */
    public void setCommandToCurrentDevice(DCPDevice dcd, String classtype, String params)
    {
        startTime = System.currentTimeMillis();
        // The command starts as "class;M=mac;D=model". When params are given they are appended and
        // passed through DCPTool.encodeCmd; otherwise the command is not encoded.
        String rawCmd = classtype + ";M=" + dcd.getMac() + ";D=" + dcd.getModelName();
        if ( !"".equals(params) )
        {
            rawCmd = rawCmd + ";" + params;
            rawCmd = DCPTool.encodeCmd(rawCmd);
        }
        // The signature X covers the whole command, after encoding, plus the device password. The
        // length prefix counts characters: "4;M=00:11:22:33:44:55;D=AB" is 26 characters, and
        // adding ";X=" with 32 hex digits gives "61,4;M=...".
        String X = DCPTool.md5(rawCmd + dcd.getPassword());
        rawCmd = rawCmd + ";X=" + X;
        rawCmd = rawCmd.length() + "," + rawCmd;
        final String finalCmd = rawCmd;
        timeThread = new Thread()
        {
            @Override
            public void run()
            {
                // With timeOut 6000 and retryCommandTimes 3, the thread waits 2000 ms and resends
                // twice, then waits 2000 ms more and sends what 0. That makes three sends in all,
                // with the timeout reported at 6000 ms. An interrupt from an accepted reply or
                // from stop ends it without a message.
                long waitingTime = timeOut / retryCommandTimes;
                try
                {
                    for (int i = 0; i < retryCommandTimes - 1; i++)
                    {
                        Thread.sleep(waitingTime);
                        setCommand(finalCmd); // resending commands
                    }
                    Thread.sleep(waitingTime);
                    if (handler != null)
                    {
                        handler.sendMessage(handler.obtainMessage(0));
                    }
                }
                catch (InterruptedException e)
                {
                }
                super.run();
            }
        };
        // The timer starts before the first send, so its waits count from about the moment
        // startTime was set.
        timeThread.start();
        setCommand(rawCmd);
    }
    
    private void executeCommandByType(String Classtpye, String param, DCPDevice dcpDevice)
    {
        // Same format and signing as setCommandToCurrentDevice, but a null password counts as
        // empty, the command is sent once, no timer runs and startTime is unchanged.
        String cmd = Classtpye + ";M=" + dcpDevice.getMac() + ";D=" + dcpDevice.getModelName();
        if ( !"".equals(param) )
        {
            cmd = cmd + ";" + param;
            cmd = DCPTool.encodeCmd(cmd);
        }
        
        String password = dcpDevice.getPassword();
        if (password == null)
        {
            password = "";
        }
        String X = DCPTool.md5(cmd + password);
        cmd = cmd + ";X=" + X;
        String CMD = cmd.length() + "," + cmd;
        setCommand(CMD);
    }

    /**
     * send command to device
     * 
     * @param dcd
     * @param classtype
     */
    public void setCommandToCurrentDevice(DCPDevice dcd, String classtype)
    {
        setCommandToCurrentDevice(dcd, classtype, "");
    }
    
    public void setCommand(String cmd)
    {
        Loger.i(TAG, "COMMAND: " + cmd.length() + " chars");
        // The class is the text between the first "," and the first ";", so "61,4;M=..." gives
        // "4". The command must carry the length prefix, or index 1 does not exist.
        mClassType = cmd.split(";")[0].split(",")[1];
        if ("S".equalsIgnoreCase(mClassType))
        {
            mClassType = "66";
        }
        Loger.i(TAG, "CLASSTYPE:" + mClassType);
        // Replaces any earlier command rather than queueing it; clearCommand empties it.
        this.cmd = cmd;
    }
    
    @Override
    public String getCommand()
    {
        return cmd;
    }
    
    @Override
    public void clearCommand()
    {
        cmd = "";
    }

    public List<DCPDevice> getDeviceList()
    {
        // Returns null when there is no device manager.
        return (dm != null) ? dm.getDeviceList() : null;
    }

    public void clearDeviceList(){
        dm.clearDeviceList();
    }
    
    // clear the new device list
    public void clearNewDeviceList(){
        newDevicesList.clear();
    }
    
    public void clearUnregisteredDeviceList()
    {
        unRegisteredList.clear();
    }
}
