package dcp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the listener's current command as a DCP datagram (2-byte length, destination and source
 * MAC, then the encoded message) to the DCP address and port of the settings.
 */
public class DcpSender extends Thread {
    private final String mac;
    private DeviceListener listener;
    private volatile boolean running = true;

    public DcpSender(String mac) {
        this.mac = mac;
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        while (running) {
            String command = listener == null ? "" : listener.getCommand();
            if (command != null && !command.isEmpty()) {
                send(command);
                listener.onClear();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void send(String packet) {
        DcpMessage msg = DcpMessage.parse(DcpMessage.encode(packet));
        if (msg == null) {
            return;
        }
        byte[] body = DcpMessage.encode(packet).getBytes();
        byte[] out = new byte[body.length + 14];
        out[0] = (byte) ((body.length >> 8) & 0xff);
        out[1] = (byte) (body.length & 0xff);
        System.arraycopy(DcpUtils.macBytes(msg.getParam("M")), 0, out, 2, 6);
        System.arraycopy(DcpUtils.macBytes(mac), 0, out, 8, 6);
        System.arraycopy(body, 0, out, 14, body.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(DcpController.address), DcpController.port));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        running = false;
        interrupt();
    }
}
