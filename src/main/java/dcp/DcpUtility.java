/*
 * Runs device discovery and command exchange over DCP text messages and reports the results to an
 * Android Handler. Each DcpMessage delivered to onDeviceFound is routed by its type. Class 1
 * announcements fill the device lists and may trigger an automatic class 2 frame. Class 2 replies
 * either complete that exchange or answer a command, and the other classes answer only the command
 * last set. Outgoing packets take the form "length,frame;X=hash" and are stored through
 * setCommand, which also records the class a reply must carry; a matching reply clears that class,
 * interrupts the resend worker and posts the message to the handler. The request, cancel and
 * release methods share the running and pending flags, so the sender and receiver are started only
 * when neither flag is set and stopped when the last one is cleared.
 */
package dcp;

import android.os.Handler;
import android.text.TextUtils;

import app.log.AppLog;
import app.net.Decoder;
import app.net.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class DcpUtility implements DeviceListener
{
    /**
     * When true, a newly announced unregistered device is answered at once with a class 2 frame;
     * when false it goes straight into the device store.
     */
    private boolean autoRegister = true;
    
    private DcpSender sender = null;
    
    private DcpReceiver receiver = null;
    
    /**
     * Device address given to the sender and receiver in startDcp; setMac replaces it with an
     * upper-case copy.
     */
    private String mac = "FF:EE:DD:CC:BB:AA";
    
    private Handler handler;
    
    /**
     * Reply window in milliseconds, measured from lastSendTime, and also the total span the worker
     * splits into repeatCount sleeps.
     */
    private long timeout;
    
    private long lastSendTime;
    
    private long lastReceiveTime;
    
    /**
     * Number of intervals the worker divides the timeout into, so it has to be above zero before
     * sendCommandRepeated runs.
     */
    private int repeatCount;
    
    /**
     * Resend thread of the latest sendCommandRepeated call; matching replies and cancelRequests
     * interrupt it to stop further resends and its code 0 report.
     */
    Thread worker;
    
    /**
     * Last packet passed to setCommand, returned by getCommand and emptied by onClear.
     */
    private String command = "";
    
    private boolean running = false;
    
    private boolean pending = false;
    
    private DeviceRegistry deviceStore = null;
    
    private String lastSource = "";
    
    /**
     * Class a reply needs to count as answering the current command; it is emptied once a reply
     * matches or DCP stops, so later copies of the same reply are ignored.
     */
    private String classType = "";
    
    /**
     * Devices that completed the class 2 exchange, added at most once per account.
     */
    public List unregisteredDevices = new ArrayList();
    
    /**
     * Devices announced by class 1 that are missing from the store and not yet registered; a class
     * 2 reply found here completes the device and removes it.
     */
    public List registeredDevices = new ArrayList();
    
    /**
     * Packets of the automatic class 2 frames sent from handleClass1; cleared when requestStop
     * starts DCP.
     */
    private List handledMessages = new ArrayList();
    
    /**
     * Raw text of each class 1 and class 2 message received, cleared together with
     * handledMessages.
     */
    private List receivedTypes = new ArrayList();
    
    /**
     * Its encoded form has to appear inside the L parameter of a class 4 reply for that reply to
     * be accepted.
     */
    private String key;
    
    private static DcpUtility newInstance;

    private DcpUtility()
    {
        deviceStore = DeviceRegistry.getInstance();
    }

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static DcpUtility getInstance()
    {
        if (newInstance == null)
        {
            newInstance = new DcpUtility();
        }
        return newInstance;
    }

    /**
     * A reply belongs to the command when its type, with "S" read as "66", equals classType; for
     * example, a type "8" reply matches only after a class 8 packet was set and before any match
     * cleared it.
     */
    private boolean messageBelongsToCommand(DcpMessage message)
    {
        String type = message.getType();
        boolean isbelong = true;
    
        if("S".equalsIgnoreCase(type))
        {
            type = "66";
        }
    
        if (!type.equals(classType))
        {
            isbelong = false;
            AppLog.debug("DCPUtility", "messageBelongsToCommand", "DCPMessage doesn't belong to current command!");
        }
    
        return isbelong;
    }

    /**
     * Compares the reply's M parameter exactly, case included, with the account of the device held
     * by DcpController; a missing M or no current device gives false.
     */
    private boolean messageBelongsToDevice(DcpMessage message)
    {
        String mac = (String) message.getParams().get("M");
        boolean isbelong = true;
    
        DcpController dcpController = DcpController.getInstance(null);
     
        DcpDevice device = dcpController.getDevice();
    
        if (null == mac || null == device || !(mac.equals(device.getAccount())))
        {
            isbelong = false;
            AppLog.debug("DCPUtility", "messageBelongsToDevice", "DCPMessage doesn't belong to current device!");
        }
    
        return isbelong;
    }

    /**
     * Case-insensitive search of registeredDevices by account; returns null when no entry matches.
     */
    private DcpDevice findRegisteredDevice(String mac)
    {
        for(int i =0;i<registeredDevices.size();i++)
        {
            DcpDevice dev = (DcpDevice) registeredDevices.get(i);
            if(dev.getAccount().equalsIgnoreCase(mac))
            {
                return dev;
            }
        }
        return null;
    }

    /**
     * Case-insensitive account search over the store's devices; false when there is no store.
     */
    private boolean containsDevice(DcpDevice device)
    {
        List deviceList = new ArrayList();
        if (deviceStore != null)
        {
            deviceList = deviceStore.getDevices();
        }
        else
        {
            return false;
        }
    
        for (int i = 0; i < deviceList.size(); i++)
        {
            DcpDevice dev = (DcpDevice) deviceList.get(i);
            if (dev.getAccount().equalsIgnoreCase(device.getAccount()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same account check over unregisteredDevices, used to keep that list free of repeats.
     */
    private boolean containsUnregistered(DcpDevice device)
    {
        for (int i = 0; i < unregisteredDevices.size(); i++)
        {
            DcpDevice dev = (DcpDevice) unregisteredDevices.get(i);
            if (dev.getAccount().equalsIgnoreCase(device.getAccount()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a class 1 message only when M is non-blank; whitespace alone counts as empty after
     * trim.
     */
    private boolean verifyMac(DcpMessage message)
    {
        String mac = ((String) message.getParams().get("M")).trim();
        if (TextUtils.isEmpty(mac))
        {
            AppLog.error("DCPUtility", "verifyMac", "Class 1: No mac (" + message.getRawText() + ")");
            return false;
        }
    
        return true;
    }

    /**
     * Builds a DcpDevice from an announcement, drops announcements whose D parameter is DSM-350,
     * and acts only on devices not yet in the store: registered ones are stored from the message,
     * and the rest wait in registeredDevices until the class 2 exchange completes.
     */
    private void handleClass1(DcpMessage message)
    {
        if (!verifyMac(message))
        {
            return;
        }
        DcpDevice device = DcpUtils.toDeviceInfo(message);
        
        
        if (message.getParam("D").equals("DSM-350"))
        {
            return;
        }
       
        AppLog.debug("DCPUtility", "handleClass1", "Class 1:" + message.getRawText());
        if (!containsDevice(device))
        {
            if (device.isRegistered())
            {   
                deviceStore.addDeviceFromMessage(message.getParam("M"), message); 
            }
            else
            {
                registeredDevices.add(device);
                if (autoRegister)
                {
                    // Frame class "2" with an empty body, so no field encoding happens and the
                    // hash covers "2;M=...;D=..." plus the password, or an empty string when the
                    // password is null.
                    sendFrame("2", "", device);
                    // sendFrame has just stored the sent packet as the current command
                    handledMessages.add(command);
                }
                else
                {
                    deviceStore.addDevice(device.getAccount(), device);
                }
            }
        }
    }

    /**
     * A class 2 reply whose M is not in registeredDevices is treated as an answer to the current
     * command; otherwise it completes registration, and every completed path moves the device into
     * the store.
     */
    private void handleClass2(DcpMessage message)
    {
        String mac = message.getParam("M");
        DcpDevice device = findRegisteredDevice(mac); 
        if (device == null)
        {
            boolean duplicatedMydlink = messageBelongsToDevice(message);
            boolean dupled = messageBelongsToCommand(message);
    
            if (duplicatedMydlink && dupled)
            {
                classType = "";
                lastReceiveTime = System.currentTimeMillis();
    
                // Example: sent at 1000 ms with a 3000 ms timeout, a reply at 4500 ms gives 3500 >
                // 3000 and is dropped, although classType has already been cleared.
                if (lastReceiveTime - lastSendTime > timeout)
                {
                    return;
                }
    
                if (worker != null)
                {
                    worker.interrupt();
                }
    
                if (handler != null)
                {
                    handler.sendMessage(handler.obtainMessage(Integer.parseInt("2"), message));
                }
            }
            
            return;
        }
    
        String result = message.getParam("R");
        
        // Version 2.0 devices report the outcome in R, where "1" means a new device; any other
        // value is treated as a device joining.
        if("2.0".equals(device.getVersion()))
        {
            if(result.equalsIgnoreCase("1"))
            {
                device.setPassword("");
                String mydlinkNumber = message.getParam("U");
                String token = message.getParam("Y");
                              
                if(!TextUtils.isEmpty(mydlinkNumber))
                {
                    deviceStore.addDevice(mac, device);
                    registeredDevices.remove(device);
                    // The name is the first eight characters of U, and the label is the URL built
                    // from the whole of U.
                    device.setName(mydlinkNumber.substring(0, 8));
                    device.setLabel(IoUtils.toHttpUrl(mydlinkNumber));
                    device.setConfigured(true);
                    // The token is kept only when non-empty; the branch without a number below
                    // sets it even when null or empty.
                    if (token != null && !token.equals(""))
                    	device.setCloudToken(token);
                    if(!containsUnregistered(device))
                    {
                        unregisteredDevices.add(device);
                    }
                   AppLog.debug("DCPUtility", "handleClass2", "unregistered new device:" + device.getModel());
                }
                else
                {
                    deviceStore.addDevice(mac, device);
                    registeredDevices.remove(device);
                    device.setName("");
                    device.setConfigured(true);
                    device.setCloudToken(token);
                    if(!containsUnregistered(device))
                    {
                        unregisteredDevices.add(device);
                    }
                   AppLog.debug("DCPUtility", "handleClass2", "unregistered new device:(no mydlink number)" + device.getModel());

                }
            }
            else
            {
                deviceStore.addDevice(mac, device);
                registeredDevices.remove(device);
                // The device is marked unconfigured only if it is not already in
                // unregisteredDevices, and on this path it is never added to that list.
                if(!containsUnregistered(device))
                {
                	device.setConfigured(false);
                }
               
               AppLog.debug("DCPUtility", "handleClass2", "unregistered join device:" + device.getModel());
            }
            
        }
        else
        {   
            // Older versions are judged by the password decoded from P; with no P nothing changes
            // and the device stays in registeredDevices.
            String uri_p = message.getParam("P");
            String mydlinkNumber = message.getParam("U");
            String token = message.getParam("Y");
            if(uri_p != null)
            {
                
                new Decoder();
                String password = new String(Decoder.decode(uri_p));
                device.setPassword(password);
                device.setName("");
                device.setCloudToken(token);
                // The name comes from U only when its first eight characters are all digits; for
                // example, U "12345678ab" gives the name "12345678", while "1234abcd..." leaves
                // the name empty and the label unset.
                if((mydlinkNumber != null) && (mydlinkNumber.length() >=8))
                {
                    String did = mydlinkNumber.substring(0, 8);
                    if(did.matches("^\\d+$"))
                    {
                        device.setName(did);
                        device.setLabel(IoUtils.toHttpUrl(mydlinkNumber));
                    }
                }
                // An empty decoded password marks a new device, which goes into
                // unregisteredDevices; any other password is treated as a join.
                if("".equals(password))
                {
                    deviceStore.addDevice(mac, device);
                    registeredDevices.remove(device);
                    
                    device.setConfigured(true);
                    if(!containsUnregistered(device))
                    {
                        unregisteredDevices.add(device);
                    }
                    AppLog.debug("DCPUtility", "handleClass2", "unregistered new device:" + device.getModel());
                }
                else
                {
                    deviceStore.addDevice(mac, device);
                    registeredDevices.remove(device);
                    if(!containsUnregistered(device))
                    {
                    	 device.setConfigured(false);
                    }
                    
                    AppLog.debug("DCPUtility", "handleClass2", "unregistered join device:" + device.getModel());
                }
            }
        }   
        
    }

    /**
     * Accepts a class 4 reply only with a non-empty L that contains the encoded key, on top of the
     * usual device and command checks.
     */
    private void handleClass4(DcpMessage message)
    {
        boolean duplicatedMydlink = messageBelongsToDevice(message);
        boolean duped = messageBelongsToCommand(message);
        String location = message.getParam("L");
        
        if(location == null || location.equals(""))
        {
            return;
        }
        
        if (duplicatedMydlink && duped && location.contains(Decoder.encode(key))) 
        {
            classType = "";
            lastReceiveTime = System.currentTimeMillis();
    
            // After the window has passed, the worker is not interrupted, so its own code 0 report
            // is not suppressed.
            if (lastReceiveTime - lastSendTime <= timeout)
            {
                if (worker != null)
                {
                    worker.interrupt();
                }
            }
    
            // the result is delivered even after the timeout has passed
            if (handler != null)
            {
                handler.sendMessage(handler.obtainMessage(4, message));
            }
        }
    }

    /**
     * The class 8 result is read from R, or from C when R is absent, and only "1" counts as
     * success.
     */
    private void handleClass8(DcpMessage message)
    {
        boolean duplicatedMydlink = messageBelongsToDevice(message);
        boolean duped = messageBelongsToCommand(message);
        
        String class8Param = message.getParam("R");
        if(class8Param == null)
        {
            class8Param = message.getParam("C");
        }
        
        if (duplicatedMydlink && duped)
        {
            // A non-"1" result returns before classType is cleared, so the command still waits for
            // a later reply.
            if (!"1".equals(class8Param))
            {
                return;
            }

            classType = "";
            lastReceiveTime = System.currentTimeMillis();
            if (lastReceiveTime - lastSendTime > timeout)
            {
                return;
            }

            if (worker != null)
            {
                worker.interrupt();
            }

            if (handler != null)
            {
                handler.sendMessage(handler.obtainMessage(Integer.parseInt("8"), message));
            }
        }
    }

    /**
     * Handles every remaining type with the same device, command and timeout checks, posting the
     * type itself as the handler code.
     */
    private void handleOtherClass(DcpMessage message)
    {
        boolean duplicatedMydlink = messageBelongsToDevice(message);
        boolean duped = messageBelongsToCommand(message);

        String type = message.getType();
        if (duplicatedMydlink && duped)
        {
            classType = "";
            lastReceiveTime = System.currentTimeMillis();
            if (lastReceiveTime - lastSendTime > timeout)
            {
                return;
            }

            if (worker != null)
            {
                worker.interrupt();
            }

            if (handler != null)
            {
               if("S".equalsIgnoreCase(type))
               {
                   handler.sendMessage(handler.obtainMessage(66, message));
               }
               else
               {
                   // Any type other than "S" is parsed as a decimal integer for the handler code,
                   // so it has to be numeric here.
                   handler.sendMessage(handler.obtainMessage(Integer.parseInt(type), message));
               }
            }
        }
    }

    /**
     * Entry point for incoming messages: it ignores events without a source, records the raw text
     * and dispatches by type. It always returns false.
     */
    @Override
    public boolean onDeviceFound(DeviceEvent e)
    {
        if (e.getSource() != null)
        {
            DcpMessage message = (DcpMessage) e.getSource();
            
            // Upper-casing makes the check for the all-FF broadcast address case-insensitive.
            if (message.getParam("M").toUpperCase().equals("FF:FF:FF:FF:FF:FF"))
            {
                return false;
            }

            AppLog.debug("DCPUtility", "receive", "RECV:" + message.getRawText());
            lastSource = message.getRawText();
            String type = message.getType();
            if (type.equals("1"))
            {
                receivedTypes.add(message.getRawText());
                handleClass1(message);
            }
            else if (type.equals("2"))
            {
                receivedTypes.add(message.getRawText());
                handleClass2(message);
            }
            else if (type.equals("4"))
            {
                handleClass4(message);
            }
            else if (type.equals("8"))
            {
                handleClass8(message);
            }
            else
            {
                handleOtherClass(message);
            }

        }
        return false;
    }

    @Override
    public void onClear()
    {
        command = "";
    }

    @Override
    public String getCommand()
    {
        return command;
    }

    /**
     * Takes the class from the text between the first comma and the first semicolon; for example,
     * "40,2;M=..." splits into "40,2" and then "2". The packet therefore needs a comma before its
     * first semicolon.
     */
    public void setCommand(final String packet)
    {
        AppLog.debug("DCPUtility", "setCommand", "COMMAND:"+packet);
        
        classType = packet.split(";")[0].split(",")[1];
        
        if("S".equalsIgnoreCase(classType))
        {
            classType = "66";
        }
        
        AppLog.debug("DCPUtility", "setCommand", "CLASSTYPE:"+classType);
        
        command = packet;
    }

    public void sendCommand(DcpDevice dev, String cmd)
    {
        sendCommandRepeated(dev, cmd, "");
    }

    /**
     * Builds a frame the same way as sendCommandRepeated but only stores it as the command: it
     * starts no worker and does not update lastSendTime.
     */
    private void sendFrame(String cmdClass, String cmdBody, DcpDevice device)
    {
        String cmd = "";
        String dcp = cmdClass + ";M=" + device.getAccount() + ";D=" + device.getModel();
        
        
        if (!"".equals(cmdBody))
        {
            dcp = dcp + ";" + cmdBody;
            // Field encoding is applied to the whole frame, and only when a body is present.
            dcp = DcpUtils.encodeFields(dcp);
        }
        String password = device.getPassword();
        
        if(null == password)
        {
            password = "";
        }
        
        // The hash covers the frame plus the password, and the length prefix counts the characters
        // of the frame including the X field.
        dcp = dcp + ";X=" + DcpUtils.md5(dcp + password);
        cmd = dcp.length() + "," + dcp;
        setCommand(cmd);
    }

    public void setAutoRegister(boolean flag)
    {
        this.autoRegister = flag;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * A null address is ignored and the previous address is kept.
     */
    public void setMac(String mac)
    {
        if (mac == null)
            return;
        this.mac = mac.toUpperCase();
    }

    public void setRepeatCount(int repeatCount)
    {
        this.repeatCount = repeatCount;
    }

    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Creates a new sender and receiver on each call, both with this object registered as
     * listener.
     */
    private void startDcp()
    {
        AppLog.debug("DCPUtility", "dcpStart", "mac:" + mac);

        AppLog.debug("DCPUtility", "dcpStart", "dcp start");
        sender = new DcpSender(mac);
        sender.setListener(this);
        receiver = new DcpReceiver(mac);
        receiver.addListener(this);
        sender.start();
        receiver.start();
    }

    private void stopDcp()
    {

        AppLog.debug("DCPUtility", "dcpStop", "dcp stop");
        // Clearing classType makes any late reply fail messageBelongsToCommand.
        classType = "";
        if (null != sender)
        {
            sender.shutdown();
        }
    
        if (null != receiver)
        {
            receiver.shutdown();
        }
    }

    /**
     * Sets the first send right away from the calling thread, then lets the worker resend the same
     * packet until the window closes or a matching reply interrupts it.
     */
    public void sendCommandRepeated(final DcpDevice dev, String cmd, String cmdBody)
    {
        // Taken before the packet is built; this starts the reply window that every handler
        // compares against.
        lastSendTime = System.currentTimeMillis();
        
        String dcp = cmd + ";M=" + dev.getAccount() + ";D=" + dev.getModel();
        if (!"".equals(cmdBody))
        {
            dcp = dcp + ";" + cmdBody;
            dcp = DcpUtils.encodeFields(dcp);
        }
        dcp = dcp + ";X=" + DcpUtils.md5(dcp + dev.getPassword());

        final String packet = dcp.length() + "," + dcp;

        // Re-sends the packet spread over the timeout; reports 0 to the handler if no reply interrupts it
        worker = new Thread()
        {

            @Override
            public void run()
            {
                long sleepTime = 0;
                // Example: a timeout of 3000 and a repeatCount of 3 give 1000, so the packet is
                // set at once, again at 1000 and 2000 ms, and code 0 is posted at 3000 ms. Integer
                // division drops any remainder.
                sleepTime = timeout / repeatCount;

                try
                {
                    for (int i = 0; i < repeatCount - 1; i++)
                    {
                        Thread.sleep(sleepTime);
                        setCommand(packet);
                    }
                    // The last sleep gives the final send a full interval to be answered before
                    // the timeout report.
                    Thread.sleep(sleepTime);

                    if (handler != null)
                    {
                        handler.sendMessage(handler.obtainMessage(0));
                    }

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    AppLog.error("DCPUtility", "setCommandToCurrentDevice", e.getMessage());
                }

                super.run();
            }
        };

        worker.start();
        setCommand(packet);
    }

    /**
     * Starts DCP only when neither flag is set; if running is already set, the session exists and
     * only pending is marked.
     */
    public void requestStart()
    {
        if (running)
        {
            pending = true;
            return;
        }
    
        if (pending)
            return;
    
        pending = true;
        startDcp();
    }

    /**
     * Mirrors requestStart using running: if pending is set, the session is already up, so it
     * neither restarts it nor clears the message lists.
     */
    public void requestStop()
    {
        if (pending)
        {
            running = true;
            return;
        }
    
        if (running)
            return;
    
        running = true;
        startDcp();
        
        handledMessages.clear();
        receivedTypes.clear();
    }

    /**
     * Clears pending, interrupts the worker and drops the handler, so no further results are
     * posted; DCP stops only if running is not also set.
     */
    public void cancelRequests()
    {
        if (running)
        {
            if (pending)
            {
                if (worker != null)
                {
                    worker.interrupt();
                }
                handler = null;
                pending = false;
            }
        }
        else
        {
            if (pending)
            {
                pending = false;
                if (worker != null)
                {
                    worker.interrupt();
                }
                handler = null;
                stopDcp();
            }
        }
    }

    /**
     * Clears running; DCP stops only when pending is also clear, otherwise the session stays up
     * for the pending holder.
     */
    public void releaseStart()
    {
        if (pending)
        {
            running = false;
            return;
        }
    
        if (!running)
            return;
    
        running = false;
        stopDcp();
    }

    /**
     * Empties only the device store; the registered and unregistered lists are left untouched.
     */
    public void resetDevices()
    {
        deviceStore.clear();
    }

    public void clearUnregistered()
    {
        unregisteredDevices.clear();
    }

    public void clearRegistered()
    {
        registeredDevices.clear();
    }

    /**
     * Returns null when there is no store.
     */
    public List getDevices()
    {
        if (deviceStore != null)
        {
            return deviceStore.getDevices();
        }
        return null;
    }

    public String getLastSource()
    {
        return lastSource;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Returns the live list, so callers see later additions and clears.
     */
    public List getHandledMessages()
    {
        return handledMessages;
    }

    public List getReceivedTypes()
    {
        return receivedTypes;
    }
}
