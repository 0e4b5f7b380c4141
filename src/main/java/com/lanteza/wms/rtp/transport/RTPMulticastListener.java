/*
 * A thread that serves one multicast group on one port, in one of two modes. In mode 2 it only
 * sends: datagrams queued by write are sent to the group. In any other mode it receives datagrams
 * and hands them to handler through runner, flushing the send queue between receives. The owner
 * must call bind before start; run then opens the socket, opens a session and loops. unbind leaves
 * the group and sets stopping, which the receive loop checks after every receive or timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread {
	class SendMessage {
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Stays true until run leaves its loop or fails to get a socket; both writes and reads hold
	 * this object's lock.
	 */
	private boolean running = true;
	/**
	 * Set only by unbind.
	 */
	private boolean stopping = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
	/**
	 * Applied in setUpSocket, so a change must be made before start.
	 */
	private int timeToLive = 63;
	/**
	 * Guarded by its own monitor; write adds to it from any thread, and the listener thread drains
	 * it.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();

	private UDPRunner runner = new UDPRunner();
	/**
	 * 2 means send-only; any other value means receive.
	 */
	private int mode = 1;

	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;

	private String loggingContextStr = "";
	
	public synchronized boolean isRunning() {
		return running;
	}

	public long getReceivedPacketCount() {
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount() {
		return sentPacketCounter.get();
	}
	
	/**
	 * Leaves the group and logs the send and receive counts. stopping is set in finally, so the
	 * thread still stops when leaveGroup or the log call throws.
	 */
	public synchronized void unbind() {
		try {
			if (socket != null) {
				socket.leaveGroup(InetAddress.getByName(address));
			}

			long rxCount = receivedPacketCounter.get();
			long txCount = sentPacketCounter.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace(14 - 7, "")+loggingContextStr+JSON.insert("", 1014 / 160) + address + "" + port+Base64.replace(39 * 23, "")+txCount+Base64.replace(233 / 41, "")+rxCount);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.replace(1222 / 232, "")+e.toString());
		} finally {
			stopping = true;
		}
	}

	public int getTimeToLive() {
		return this.timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	/**
	 * Only stores its arguments and passes the executor to runner; the socket is opened later by
	 * run.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port, int mode) {
		try {
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			this.runner.setExecutor(executor);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.insert("", 50 - -23)+e.toString());
		}
	}

	/**
	 * Mode 2 uses an unbound socket because it only sends. Otherwise it first tries binding to the
	 * group address when the config asks for that, then falls back to the plain port. Creation
	 * errors are swallowed; if every attempt fails, socket stays null, the first option call below
	 * throws into the outer catch, and run then ends without looping.
	 */
	private final void setUpSocket() {
		try {
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 561 / 147)+this.loggingContextStr+Base64.replace(886 / 220, "") + address + "" + port);

			this.groupAddress = InetAddress.getByName(address);
			socket = null;
			
			if (mode == 2) {
				if (socket == null) {
					try {
						socket = new MulticastSocket();
					} catch (Exception e) {}
				}
			} else {
				if (config.isMulticastBindToAddress()) {
					if (socket == null) {
						try {
							socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
						} catch (Exception e) {}
					}
				}
				if (socket == null) {
					try {
						socket = new MulticastSocket(port);
					} catch (Exception e) {}
				}
			}

			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The multicast timeout makes receive return regularly, so the send queue and the
			// stopping flag are checked even when no traffic arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			
			
			// An explicit interface address selects which interface outgoing multicast uses.
			if (this.interfaceAddress != null) {
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace(48 - 28, "")+this.interfaceAddress.toString());
				socket.setInterface(this.interfaceAddress);
			}
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			// A configured interface address means the group is joined on that network interface;
			// otherwise the system default is used.
			if (multicastInterfaceAddress != null) {
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress)); 
				InetSocketAddress isockaddr = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(
						JSON.insert("", -61 - 34)+isockaddr.toString()+""+networkInterface.toString());
				socket.joinGroup(isockaddr, networkInterface);
			} else {
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.replace(61 - 57, "")+groupAddress.toString());

				socket.joinGroup(groupAddress);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.insert("", 1030 / 194)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void write(byte[] buffer, int offset, int len, SocketAddress destination) { 
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		
		synchronized(sendQueue) {
			sendQueue.add(sendMessage);
			// Wakes the mode-2 loop if it is waiting on an empty queue.
			sendQueue.notify();
		}
	}
	
	/**
	 * Swaps the queue out under its lock and sends outside it, so write callers never wait on
	 * socket I/O. Each message goes to groupAddress and port. The counter rises before send, so a
	 * failed send is still counted, and the error is dropped.
	 */
	private final void flushSendQueue() {
		List<SendMessage> sendMsgs = null;

		synchronized(sendQueue) {
			if (sendQueue.size() <= 0)
				return;
			sendMsgs = new ArrayList<SendMessage>();
			sendMsgs.addAll(sendQueue);
			sendQueue.clear();
		}
		
		if (sendMsgs == null)
			return;
		
		for (SendMessage sendMsg : sendMsgs) {
			try {
				sentPacketCounter.incrementAndGet();
					
				DatagramPacket d = new DatagramPacket(sendMsg.buffer, sendMsg.offset, sendMsg.len, groupAddress, port);
				
				socket.send(d);
			} catch (Exception e) {
			} 
		}
	}
	
	
	@Override
	public void run() {
		// Order matters: the socket must exist before the session opens, and the handler sees
		// sessionOpened before any message.
		setUpSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);

		handler.sessionOpened(session);

		if (socket != null) {
			if (mode == 2) {
				// Sleeps up to one second when the queue is empty, then flushes whatever is
				// queued.
				while (true) {
					try {
						synchronized(sendQueue) {
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}
					} catch (Exception ex1) {
					}
					flushSendQueue();
				}
			} else {
				int maxPacketSize = config.getDatagramMaximumPacketSize();
	
				for (;;) {
					try {
						// A fresh array for each datagram, wrapped rather than copied, so a buffer
						// already handed to runner is not overwritten by the next receive.
						byte[] bytes = new byte[maxPacketSize];
	
						DatagramPacket df = new DatagramPacket(bytes, maxPacketSize);
	
						socket.receive(df);
	
						int len = df.getLength();
						if (len > 0) {
							
							
							ByteBuffer in = ByteBuffer.wrap(bytes, 0, len);
							
							
							runner.handleMessage(df.getSocketAddress(), handler, in);
							
							// Logs only once, on the first datagram received.
							if(this.receivedPacketCounter.incrementAndGet() == 1) {
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 28 + 2)+address+""+port);
							}
						}
	
						// In receive mode, queued writes go out between datagrams and after each
						// timeout.
						flushSendQueue();
						
						synchronized(this) {
							if (stopping) {
								running = false;
								break;
							}
						}
						
					} catch (SocketTimeoutException ste3) {
						flushSendQueue();
						synchronized(this) {
							if (stopping) {
								running = false;
								break;
							}
						}
						// quiet
					} catch (Exception ex) {
						synchronized(this) {
							if (stopping) {
								running = false;
								break;
							}
						}
						// quiet
					}
				}
			}
		} else {
			synchronized(this) {
				running = false;
			}
		}
		// The handler hears sessionClosed before the socket closes; errors here are ignored.
		try {
			if (session != null)
				handler.sessionClosed(session);

			session = null;

			if (socket != null)
				socket.close();
		} catch (Exception e) {
		} // quiet

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.replace(36 - 8, ""));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
