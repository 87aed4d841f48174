/*
 * Moves TunnelPacket buffers in one of two ways, chosen on every call. When the shared
 * ConnectionState reports connected, packets go through the HttpTunnel. Otherwise they go directly
 * over a non-blocking SocketChannel, using separate selectors for reading and for writing.
 * Subclasses supply the fields before onRead or onWrite runs, and both methods return -1 when
 * neither path can be used.
 */
package app.tunnel3;

import java.nio.Buffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import app.connection.ConnectionState;
import app.connection.LogUtil;

public abstract class ChannelTransport implements TunnelListener {

	protected ConnectionState config = null;
	protected SocketChannel channel=null;
	protected Selector writeSelector = null;
	protected Selector readSelector = null;
	protected HttpTunnel protocol = null;

    @Override
    public int onRead(TunnelPacket pkt)
	{
        if (config.isConnected())
		{
			return protocol.readInto(pkt);
		}
		else if(channel!=null && readSelector!=null)
		{
			try {
                int ret = 0;
				// Blocks with no timeout until some registered key is ready; only a readable key
				// for this channel performs a read.
				int nodesCount = readSelector.select();
				if (nodesCount > 0) {
					Set<SelectionKey> selectedKeys = readSelector.selectedKeys();
					Iterator<SelectionKey> iterator = selectedKeys.iterator();
					while (iterator.hasNext()) {
						SelectionKey readyKey = iterator.next();
						iterator.remove();
						if (readyKey.isValid() && readyKey.isReadable()) {
							if (readyKey.channel() == channel)
								ret = channel.read(pkt.getBuffer());
						}
					}
				}
                // Stays 0 when every selected key belonged to another channel; an exception falls
                // through to the -1 below.
                return ret;
			} catch (Exception e) {
                //Illegal State
			}
		}
        return -1;
	}

    @Override
    public int onWrite(TunnelPacket pkt)
    {
		if (config.isConnected())
		{
			if (pkt != null && protocol.writePacket(pkt))
				return 0;
			else
				return -1;
		}
		else if (channel!=null && writeSelector!=null && pkt!=null)
		{
			Buffer buffer = null;
			try {
				// Wait for writable socket
				int numNodes;
				boolean failed = false;
				int ret =0;
				buffer = pkt.getBuffer();
				// Loops until the bytes written add up to what remained on entry, polling the
				// selector every 10 ms; e.g. 1024 remaining, written as 600 and then 424, ends
				// after two rounds and returns 1024.
				int total = buffer.remaining();

				while (!failed && ret < total)
				{
					numNodes = writeSelector.select(10);
					if (numNodes > 0)
					{
						Set<SelectionKey> selectedKeys = writeSelector.selectedKeys();
						Iterator<SelectionKey> iterator = selectedKeys.iterator();

						while (iterator.hasNext())
						{
							SelectionKey readyKey = iterator.next();
							iterator.remove();
							int a;
							if (readyKey.isWritable())
							{
								a = channel.write(pkt.getBuffer());
								if (a < 0)
								{
									//Write error
									failed = true;
								}else
									ret +=a;
							}
						}

					} else if(numNodes < 0)
					{
						//select error
						failed = true;
					}
					// No node ready within the timeout. Let's retry.
				}

				if(failed)
				{
					return -1;
				}
				return ret;
			}
			catch (Exception e) {
				e.printStackTrace();
				LogUtil.logError(getClass().getName(), "send", e);
			}
		}
        return -1;
    }
}
