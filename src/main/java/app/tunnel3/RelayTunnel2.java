/*
 * Multiplexes numbered channels over one relay connection. Outgoing packets go into a shared send
 * queue that a SendThread drains. A ReceiveThread reads incoming packets and routes each into one
 * of 30 receive queues keyed 1 to 30. connect must run before startThreads, because connect sets
 * the transport that both threads receive. Packets are recycled through a pool of at most 256, and
 * channel ids map to slots as id%30+1. Shutdown is cooperative: the receive thread stops the
 * sender and then sets closed, and only after that does the sender close the transport.
 */
package app.tunnel3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.connection.ConnectionState;
import app.connection.DebugLog;
import app.connection.GlobalState;
import app.connection.LogUtil;

public class RelayTunnel2 extends Thread {
	private TunnelListener transport;
	ArrayList sendQueue;
	HashMap recvQueues;
	ArrayList freePackets;
	private RelayTunnel connector;
	boolean connected = false;
	/**
	 * 0 while connecting, 1 once the relay is up, 2 after a failed connect, 4 once shutdown or a
	 * peer bye begins; disconnect acts only in phase 1.
	 */
	private int phase;
	private ConnectionState config;
	private int tunnelType;
	long timeoutMs = 0;
	long sendCount = 0;
	long recvCount = 0;
	long sendBytes = 0;
	long recvBytes = 0;
	long lastActiveTime=0;
	int[] result;
	/**
	 * Set only by the receive thread as its last step; the send thread spins on it before closing
	 * the transport, and getStatus reports it as -1.
	 */
	boolean closed=false;
	int retries = 0;
	ReceiveThread receiver = null;
	SendThread sender = null;
	int pendingMask = 0;
	/**
	 * Bit n (n from 1 to 30) marks slot n as having sent data; addRecvData drops received packets
	 * for slots whose bit is clear.
	 */
	int activeMask = 0; //Active field list
	/**
	 * 1 from connect until the send thread finishes; isAvailable lets TunnelManager reuse the
	 * tunnel only when it is 0.
	 */
	int inUse = 0;

	public RelayTunnel2(ConnectionState config) {
		this.config = config;
		sendQueue = new ArrayList();
		freePackets = new ArrayList();
		// Keys 1 to 30 match the id%30+1 mapping used by enqueueSend, addRecvData and clearSlot.
		int MAX_TUNNEL = 30;
		recvQueues = new HashMap(MAX_TUNNEL);
		for (int i=0;i<MAX_TUNNEL;i++)
			recvQueues.put(i + 1, new ArrayList());
		connector = new RelayTunnel(this.config);
	}

	public int startThreads() {

		// transport is null unless connect succeeded; each thread keeps its own copy of the
		// reference.
		receiver = new ReceiveThread(transport);
		sender = new SendThread(transport);
		receiver.start();
		sender.start();

		return 0;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

    public synchronized TunnelPacket obtainPacket()
    {
        TunnelPacket packet = null;

        // freePackets becomes null in close, so after close this returns null rather than a new
        // packet.
        if (freePackets == null)
            return null;
        try {
            synchronized (freePackets) {
                if (freePackets.size() > 0)
                    packet = (TunnelPacket) freePackets.remove(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (packet == null)
        	packet = new TunnelPacket();
        // Reused packets start again at position 0 with limit 1024, whatever state they were
        // released in.
        packet.resetBuffer();

        return packet;
    }

	public void releasePacket(TunnelPacket packet)
	{
		if (freePackets == null) return;

		try {
			synchronized (freePackets) {
				// Packets beyond 256 are not pooled and are left to garbage collection.
				if (freePackets.size() < 256)
					freePackets.add(packet);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int enqueueSend(TunnelPacket packet)
	{
		// Example: channel id 31 gives 31%30+1 = 2, so bit 2 (value 4) is set; ids 1 and 31 share
		// slot 2.
		activeMask |= 0x01 << (packet.getChannelId()%30+1);
		try {
			synchronized (sendQueue) {
				sendQueue.add(packet);
				// Wakes the send thread if it is waiting on this list.
				sendQueue.notifyAll();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int connect() {
		result = new int[1];
		inUse = 1;
		phase = 0;

		// Only the control connection (port -10) keeps a clean result.
		if(config.port!=-10)
		{
			result[0] = -1;
		}

		int ret;
		try {
			// Any exception while connecting counts as failure code 99.
			ret = connectRelayTunnel();
		} catch (Exception e) {
			e.printStackTrace();
			ret = 99;
		}

		// Phase stays 1 only when ret is 0; the method returns 0 on success and 99 otherwise.
		phase = 1;
		if(ret==0)
		{
			tunnelType = 1;
			transport = connector;
		}
		else
		{
			// connectRelayTunnel's failure branch has already stored 2, so after a failed connect
			// the value ends as 1.
			GlobalState.setPrimaryValue(1);
			transport = null;
			phase = 2;
		}
		return (phase == 1?0:99);
	}

    public void shutdown()
    {
        // With phase 4, the receive thread stops once 3 seconds have passed since the
        // lastActiveTime stamped by close.
        phase = 4;
		//Send Bye before going offline
        {
			// The bye goes through the normal send queue, so it is written only if the send thread
			// is still draining it.
			TunnelPacket pkt = obtainPacket();
			if(pkt!=null)
			{
				pkt.initBye();
				enqueueSend(pkt);
			}
		}
    }

	private int connectRelayTunnel() {
		// Connect to Relay Server Phase ONE
		int ret = connector.enable();
		int retval = -1;

		if (ret == 0) {
			// connect runs only when enable returned 0; a failure in either step closes the
			// connector, drops the reference and returns 99.
			ret = connector.connect();
		}

		if (ret == 0) {
			LogUtil.logInfo(getClass().getName(), "runRelay", "Change type to Relay");
			LogUtil.logInfo(getClass().getName(), "runRelay", "Create Tunnel Success, using RELAY-TUNNEL");
			retval = 0;
		} else {
			LogUtil.logInfo(getClass().getName(), "runRelay", "Create Relay Tunnel Fail.["+ret+"]");

            connector.close();
            connector=null;
			GlobalState.setPrimaryValue(2);
			return 99;
		}
		return retval;
	}

	public void addRecvData(TunnelPacket packet)
	{
		// Uses the same id%30+1 slot as enqueueSend, so a packet is accepted only after this side
		// has sent something on that slot.
		int cid = packet.getChannelId()%30+1;
		if((0x01 << cid & activeMask) == 0)
		{
			// Data chunk for a channel that is not active
			if (packet.getCookie() == 922278165)
			{
				// Only data packets are logged here; other packets for an inactive slot are
				// released without a log.
				packet.printCid();
				LogUtil.logInfo(getClass().getName(), "addRecvDataMap", "======= Unexpected Data Chunk from Tunnel: "+(cid)+", dropped (size: "+packet.getPayloadSize()+")");
			}
            // Returning it to the pool lets the receive thread's next obtainPacket reuse it.
            releasePacket(packet);//Remove old Packet
            return;
		}
		else
		{
			ArrayList recvQueue = (ArrayList) recvQueues.get(cid);
			if (recvQueue !=null)
			{
				synchronized (recvQueue)
				{
					recvQueue.add(packet);
					// Wakes a reader blocked in waitForRecvData on this queue.
					recvQueue.notifyAll();
				}
			}else{
                packet.printCid();
			}
		}

	}

	public TunnelPacket pollRecvData(int idx)
	{
		// idx is a slot key from 1 to 30, not a raw channel id; returns null when the queue is
		// empty or unknown.
		ArrayList recvQueue = (ArrayList) recvQueues.get(idx);
		if (recvQueue != null && recvQueue.size() > 0) {
			synchronized (recvQueue) {
				return (TunnelPacket) recvQueue.remove(0);
			}
		}
		return null;
	}

	public boolean waitForRecvData(int idx, int maxWaitMS)
	{
		ArrayList recvQueue = (ArrayList) recvQueues.get(idx);
		if (recvQueue!= null && recvQueue.size() == 0)
		{
			try {

				synchronized (recvQueue) {
					// Re-checked under the lock; afterwards the result is true if at least one
					// packet is queued, false after a timeout or for an unknown idx.
					if (recvQueue.size() == 0)
						recvQueue.wait(maxWaitMS);
				}

			} catch (InterruptedException e) {
				// Nothing to do
			}
		}

		return recvQueue != null && recvQueue.size() > 0;
	}

    /**
     * To avoid too many pending send requests for a
     * particular channel.
     */
    public boolean waitForSendSlot(int idx, int maxWaitMS) {
        try {
            synchronized (sendQueue) {

                // Counts queued packets whose raw channel id equals idx; 64 or more refuses at
                // once without waiting.
                int off = 0;
                Iterator<TunnelPacket> iter = sendQueue.iterator();
                while (iter.hasNext()) {
                    TunnelPacket pkt = iter.next();
                    if (pkt.getChannelId()==idx) {
                        off++;
                    }
                }
                if (off >= 64) {
                    return false;
                }

                // Give the writer a chance to catch up...
                if (sendQueue.size() >= 1024) {
                    // Waits once, for at most maxWaitMS, when 1024 or more packets are queued; the
                    // final check then reports whether the queue has fallen below 1024.
                    sendQueue.wait(maxWaitMS);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        // We ask to wait too long...timeout now
        return sendQueue.size() < 1024;
    }

	public int close() {
		// Quit running threads
		lastActiveTime = System.currentTimeMillis();
		// The threads only get a stop flag and exit on their next loop check, not here.
		if(null!=receiver) receiver.requestStop();
		if(null!=sender) sender.requestStop();

		if(null!=connector)
			connector.close();
		if (sendQueue!=null)
			sendQueue.clear();
		if (freePackets!=null)
			freePackets.clear();

		// From here on, obtainPacket returns null and releasePacket does nothing.
		connector=null;
		sendQueue=null;
		freePackets=null;

		return 0;
	}

	public int getStatus() {
		if (closed)
			return -1;
		else
			return 0;
	}

    public boolean isAvailable()
    {
        return (inUse == 0);
    }

	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public void resetStats() {
		sendCount = 0;
		recvCount = 0;
		sendBytes = 0;
		recvBytes = 0;
	}

    public void clearSlot(int slot)
    {
        // slot is the 1 to 30 key; e.g. slot 3 clears bit value 8 in both masks.
        int BITVAR = (0x1 << slot);
        ArrayList queue = (ArrayList) recvQueues.get(slot);
        Object obj;
        activeMask&= ~BITVAR;
        pendingMask&= ~BITVAR;
        if(queue !=null && queue.size()>0)
        {
            synchronized (queue)
            {
                while(queue.size()>0)
                {
                    obj = queue.remove(0);
                    releasePacket((TunnelPacket)obj);
                }
            }
        }
        //Clear this field' cmds in send Queue.
        if(sendQueue!=null)
        {
            try{
                if(sendQueue.size() > 0){
                    synchronized (sendQueue)
                    {
                        // Walks a snapshot from the end so that removing index i does not shift
                        // the indices still to visit; only data-cookie packets in this slot are
                        // dropped, and they are not returned to the pool.
                        Object[] array = sendQueue.toArray();
                        int i;
                        for (i = array.length -1; i >= 0; i--)
                        {
                            obj = array[i];
                            if ((((TunnelPacket)obj).getChannelId()%30+1)==slot && ((TunnelPacket)obj).getCookie()==922278165)
                            {
                                sendQueue.remove(i);
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Get Config Object.
     *
     * @return ConnectionState Config Object
     */
    public ConnectionState getConfig() {
        return config;
    }

	public int getPhase() {
		return phase;
	}

	public int getTunnelType() {
		return tunnelType;
	}


	public boolean isConnected() {
		return connected;
	}

	public int disconnect() {

		// Queues a suspend and sleeps 3 seconds so the send thread can write it; returns -1
		// outside phase 1.
		if(phase == 1)
		{
			TunnelPacket pkt = obtainPacket();
			pkt.initSuspend();
			enqueueSend(pkt);
			//Wait for suspend packet has been written.
			try{
				Thread.sleep(3000);
			}catch (Exception e){
			}
			return 0;
		}
		else
			return -1;

	}


    private class SendThread extends Thread {
        private TunnelListener transport;
        private boolean running = true;

        public SendThread(TunnelListener trans) {
            super("SendThread");
            transport = trans;
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            // Holds the list itself, so close setting the field to null does not affect this loop.
            ArrayList pkts = RelayTunnel2.this.sendQueue;
            ArrayList xferList = new ArrayList();
            long lastKeepAlive = 0;
            long t1;

            try {
                int keepAliveSeq = 0;
                while (running) {
                    // Waits at most 1 second so keep-alives still go out on an idle tunnel.
                    if (pkts.size() == 0) {
                        try {
                        	synchronized (pkts) {
                        		if (pkts.size() == 0)
                        			pkts.wait(1000);
                        	}

                        } catch (InterruptedException e) {

                        }
                    }

                   	synchronized (pkts) {
                       	if (pkts.size() > 0)
                       	{
                       		// Takes the whole queue in one step under the lock, then writes
                       		// outside it so producers are not held up by socket writes.
                       		xferList.addAll(pkts);
                       		pkts.clear();
                       	}
                   	}

                    while (xferList.size() > 0)
                    {
                        TunnelPacket pkt = (TunnelPacket) xferList.remove(0);

                        sendCount++;
                        sendBytes += pkt.getPayloadSize();
                        int ret = transport.onWrite(pkt);

                        // Released whether or not the write worked; the packet is not retried.
                        releasePacket(pkt);

                        // A -1 stops the thread; packets still in xferList are not sent.
                        if (ret == -1) {
                            running = false;
                            break;
                        }


                    }

                    // A keep-alive goes out every 20 seconds; because lastKeepAlive starts at 0,
                    // the first pass sends one immediately.
                    t1 = System.currentTimeMillis();
                    // Subroutine to handle keep-alive
                    if ((running) && (t1 - lastKeepAlive) > 20000 ) {
                        // When connected, onEvent gets a null packet; otherwise a keep-alive
                        // packet carrying the sequence is built here.
                        if (config.isConnected()) {
                            DebugLog.log("send KeepAlive");
                            transport.onEvent(config, null, keepAliveSeq);
                            keepAliveSeq++;
                        }else
                        {
                            TunnelPacket pkt = obtainPacket();
                            if(pkt!=null)
                            {
                               LogUtil.logInfo(getClass().getName(), "SendDataThread", "Send keep alive message ["+keepAliveSeq+"].");
                               pkt.initKeepAlive(keepAliveSeq);
                               transport.onEvent(config, pkt, keepAliveSeq);
                               releasePacket(pkt);
                               keepAliveSeq++;
                            }
                        }
                        lastKeepAlive = t1;
                   }
                }

                // Wait until the receive thread has finished before closing the transport.
                while (closed==false) {
                   try {
                       Thread.sleep(10);
                   } catch (Exception e) {
                   }
               }
                transport.close();
            } catch (Exception e) {
                LogUtil.logError(getClass().getName(), "SendDataThread", e);
            }
            // Marks the tunnel as reusable for TunnelManager.allocTunnel.
            inUse = 0;
        }

    }

	private class ReceiveThread extends Thread {

		TunnelListener transport;
		boolean running = true;

		public ReceiveThread(TunnelListener trans) {
			super("RecvThread");
			transport = trans;
		}

		public void requestStop() {
			running = false;
		}

		/**
		 * Reads until 1024 bytes accumulate, then classifies the packet by cookie: 1024 for data,
		 * 0 for keep-alive, -201 abort, -301 suspend, -200 bye, -302 resume, -400 on a failed read
		 * and -1 on an exception.
		 */
		private int receivePacket(TunnelListener transport, TunnelPacket packet) {
			int ret = 0;
            try {
                packet.resetBuffer();
                int status;
					while (true) {
                    int sz = transport.onRead(packet);

					// A read of 0 or less ends with -400 even if bytes already arrived; e.g. 600
					// bytes followed by -1 gives -400.
					if (sz > 0) {
						ret += sz;
						if (ret >= 1024)
						{
							status = 0;
							break;
						}
					} else {
						DebugLog.log("receiveTunnelData sz = " + sz);
						status = -400;
						break;
					}
				}

				boolean badCmd = false;
				// Only a complete 1024-byte packet has its cookie checked.
				if (ret == 1024)
				{
                    switch(packet.getCookie())
					{
						case 920468992: // abort
							ret = -201;
							break;
						case 920468990:{ // keep alive
							LogUtil.logInfo(getClass().getName(), "recv", "Receive Keep alive message ["+packet.getKeepAliveSeq()+"]");
							packet.resetBuffer();
							ret = 0;
							}break;
						case 920468995: // suspend
							ret = -301;
							break;
						case 920468991: // bye
							ret = -200;
							break;
						case 920468996: // resume
							ret = -302;
							break;
						case 922278165: // data
							break;
						default:
							ret = status;
							badCmd = true;
							break;
					}
				}
				else
				{
					ret = status;
				}

				if (badCmd)
				{
					System.out.println("SHOULD NOT OCCUR!!! Search for a KNOWN cookie[remove video boundary]");
					// No matter what happens, let's search for a known cookie
					// and reposition back
					LogUtil.logInfo(getClass().getName(),"recv","Data alignment error, search the correct cookie");
					// For an unknown cookie, scans the buffer for the data cookie, moves the bytes
					// from it to the buffer start and tops up with further reads, repeating until
					// it is found or a read fails.
					boolean cookieFound = false;
					do {
						ByteBuffer buf = packet.getBuffer();
						buf.position(0);
						int oldpos = buf.position();
						while (!cookieFound && buf.remaining() > 4) {
							int cookie = buf.getInt();
							// The same reversal as TunnelPacket.swapBytes, since header fields are
							// stored byte-reversed.
							int swapped = ((cookie & 0xFF) << 24)
									| ((cookie >> 24) & 0xFF)
									| ((cookie & 0x00FF0000) >> 8)
									| ((cookie & 0x0000FF00) << 8);
							if (swapped == 922278165) {
								cookieFound = true;
							} else {
								buf.position(oldpos);
								oldpos++;
							}
						}

						if (cookieFound) {
							// Backs up over the 4 cookie bytes so the copy starts at the cookie
							// itself.
							buf.position(buf.position() - 4);
						}

						// Copy data to beginning of buffer
						int rem = buf.remaining();
						// The remaining bytes move to offset 0 and the position is left after
						// them, so onRead appends; e.g. a cookie at offset 100 leaves 924 bytes,
						// and reading continues until rem reaches 1024.
						byte[] b = new byte[rem];
						buf.get(b);
						buf.position(0);
						buf.put(b);

						// Now try and read as much as you can.
						while (true) {
							int sz = transport.onRead(packet);
							if (sz > 0) {
								rem += sz;
								if (rem < 1024) {
									continue;
								}
							} else {
								ret = -400;
							}
							break;
						}

						if (cookieFound) {
							// On success the byte count becomes the result, so run treats it as
							// data.
							ret = rem;
						}

					} while (!cookieFound && ret != -400);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = -1;
			}

			if(ret<=0)
			{
				LogUtil.logInfo(getClass().getName(),"receiveTunnelData","RECV Thread returns: " + ret);
			}
			return ret;
		}

		@Override
		public void run() {
			TunnelPacket dat = null;
			int ret;
            int retries = 0;
			try {

				while (running) {
					//Abort unexpected Thread.
					if(phase == 4 && (System.currentTimeMillis() - lastActiveTime > 3*1000) ) {
						running = false;
                        break;
					}

					if (dat == null)
						dat = obtainPacket();
					if(dat!=null)
					{
						dat.resetBuffer();
						ret = receivePacket(transport, dat);
						if (ret > 0) {
							recvCount++;
							recvBytes += dat.getPayloadSize();
							// Handed to its slot queue, so a new packet is obtained on the next
							// pass.
							addRecvData(dat);
							//Get a new Packet
							dat = null;
							retries = 0;
						} else if (ret == -200) {
							running = false;
							// A bye from the peer is answered with an abort and ends the loop.
							phase = 4;

							TunnelPacket pkt = obtainPacket();
							pkt.initAbort();
							enqueueSend(pkt);

							DebugLog.log("Tunnel_SIG_BYE Tunnel_SIG_BYE  " + ret);
						} else if (ret == -201) {
							running = false;
							break;
                        } else if (ret == -302) {
                            running = false;
                        } else if (ret == -301) {
							// A suspend is answered with a resume, followed by a 3-second sleep so
							// the sender can write it before the loop stops.
							TunnelPacket pkt = obtainPacket();
							pkt.initResume();
							enqueueSend(pkt);
                                //Wait for resume packet has been written.
							try{
								Thread.sleep(3000);
							}catch (Exception e){
							}
                            running = false;
                            break;
                        } else if (ret == -400 ) {
							running = false;
							break;
                        } else if (ret < 0) {
                            // Other negative results, such as -1 from an exception, are allowed up
                            // to 3 times in a row; a successful data packet resets the count.
                            retries++;
                            if (retries >= 3) {
                                running = false;
                            }
								LogUtil.logInfo(getClass().getName(), "RecvDataThread", "recvRetryCount = " + retries);
							}
						}
				}
			} catch (Exception ee) {
				LogUtil.logError(getClass().getName(), "RecvDataThread", ee);
			}

			// Stops the sender and then sets closed, which releases the sender's wait before
			// transport.close.
			sender.requestStop();
			DebugLog.log("------------The tunnel is all closed----------");
			closed=true;
			LogUtil.logInfo(getClass().getName(), "RecvDataThread", "Tunnel Closed!!");
		}
	}
}
