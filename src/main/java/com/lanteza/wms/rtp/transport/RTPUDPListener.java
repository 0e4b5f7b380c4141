/*
 * Runs a DatagramSocket receive loop on its own thread, handing each datagram to a UDPRunner
 * together with the IUDPMessageHandler. run opens the socket, announces one RTPUDPTransportSession
 * to the handler, then repeatedly receives with the configured timeout, dispatches non-empty
 * packets and drains the outbound queue that write fills from other threads. After each receive,
 * timeout or error the loop checks for a quit request, and it also ends when the socket is null;
 * it then closes the session and the socket. The socket timeout sets how quickly quit requests and
 * queued sends take effect.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * A queued outbound datagram; a null destination means the last sender seen by the receive
	 * loop.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * running and quitRequested are read and written only while synchronized on this thread
	 * object.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts equal to bindAddress and becomes the wildcard address on the same port if binding the
	 * given host fails.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Written by the receive loop and read by flushSendQueue, which also runs only on that thread,
	 * as the default destination.
	 */
	private SocketAddress remoteAddress = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String errorMessage = JSON.insert("", 45 + 71);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				errorMessage = e.toString();
			}

			// fall back to the wildcard address on the same port
			if (socket == null && localAddress.getAddress()!=null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					errorMessage = e.toString();
				}
			}

			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 16 - 10) + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.replace(447 / 121, "") + bindAddress.toString() + "" + localAddress.toString() + JSON.insert("", 111 - 100) + errorMessage);

			// A socket that failed to open stays null, which makes run leave its loop at the first
			// check.
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive return periodically so the loop can flush sends and
				// check for quit even when no traffic arrives.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.replace(-17 - 21, "") + e.toString());
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public synchronized void quit()
	{
		// Only sets a flag; the loop notices it after the next receive returns, times out or
		// fails.
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized int unbind()
	{
		int err = -1;
		try
		{
			// Closing the socket makes a blocked receive throw, and with the socket null the loop
			// exits at its next top check even without quit.
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.insert("", 5 * 45) + e.toString());
		}
		return err;
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		// The buffer is queued by reference, not copied, so it should not be reused until the loop
		// has sent it.
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;

		synchronized (sendQueue)
		{
			sendQueue.add(message);
		}
	}

	private final void flushSendQueue()
	{
		List<SendMessage> list = null;

		// The queue is swapped out under its lock so sending happens without blocking writers.
		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				list = new ArrayList<SendMessage>();
				list.addAll(sendQueue);
				sendQueue.clear();
			}
		}

		if (list == null)
			return;

		for (SendMessage message : list)
		{
			// Messages with no destination go to the latest sender and are dropped if none has
			// been seen yet; a send error skips only that message.
			if (message.destination == null)
				message.destination = remoteAddress;
			if (message.destination == null)
				continue;

			try
			{
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(packet);
			}
			catch (Exception e)
			{

			}
		}
	}

	@Override
	public void run()
	{
		openSocket();

		// Each receive gets a fresh array because the wrapped bytes go to the runner uncopied,
		// which keeps earlier packets intact.
		int packetSize = config.getDatagramMaximumPacketSize();
		RTPUDPTransportSession session = null;

		session = new RTPUDPTransportSession();
		session.init(this);

		// sessionOpened is called even when openSocket failed; the loop then exits at once and
		// sessionClosed follows.
		messageHandler.sessionOpened(session);

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{
				byte[] buffer = new byte[packetSize];
				DatagramPacket packet = new DatagramPacket(buffer, packetSize);
				socket.receive(packet);

				int len = packet.getLength();
				// Zero-length datagrams are neither dispatched nor counted and do not update
				// remoteAddress.
				if (len > 0)
				{
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);
					remoteAddress = packet.getSocketAddress();
					runner.handleMessage(remoteAddress, messageHandler, byteBuffer);

					long count = receivedPacketCount.incrementAndGet();
					if (count == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace(23 * 55, "") + localAddress.toString());
				}

				flushSendQueue();
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				flushSendQueue();
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other errors, such as a receive on a socket closed by unbind, keep the loop
				// going unless quit was requested; the null-socket check at the top ends it.
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		try
		{
			// The session is always set by now; close is reported before the socket is closed, and
			// an exception from either is ignored.
			if (session != null)
				messageHandler.sessionClosed(session);

			synchronized (this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}

		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.insert("", 113 - 107) + (bindAddress == null ? "" : bindAddress.toString()));
	}

}
