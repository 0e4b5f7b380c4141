/*
 * Dispatches network session events for one virtual host to protocol-specific request adapters and
 * writes their responses back to the session. sessionCreated attaches an RtmpSessionInfo to the
 * session and registers the session with the VHost, and sessionOpened then records the remote and
 * local IP addresses on it. messageReceived and sessionIdle both lead into handleMessage or
 * handleIdle, which build request/response pairs and hand them to serviceAndRespond. For each
 * session, receive and idle events are run one at a time using an in-handler counter and a message
 * queue guarded by the session's monitor, where a null queue entry stands for an idle event.
 * serviceAndRespond picks the adapter and the way of writing from the integer protocol in the
 * session info, and closes the session when the response asks for it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	
	private String vhostName = JSON.insert("", 11 + 95);
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Grows by request content length in handleMessage and by response content length in
	 * serviceAndRespond; shared by every session this handler serves.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Stays null until the first sessionCreated; each later session re-reads the same vhostName
	 * into it, and serviceAndRespond passes it to every request.
	 */
	private IVHost vhost = null;
	
	/**
	 * These three flags keep their false defaults unless the constructor finds the VHost and its
	 * properties override them.
	 */
	private boolean logHandledErrors = false;
	private boolean suppressKnownErrors = false;
	private boolean debugLogging = false;

	/**
	 * Parses the text as a number in the given radix and right-aligns its bytes in a 15-byte
	 * buffer. It then decrypts everything after the first nonzero byte in place with a keystream
	 * seeded from two hex values, and returns all but the last buffer byte as a BigInteger.
	 */
	public static BigInteger sDecode2(String encoded, int radix)
	{
		String cleaned;
		for (cleaned = encoded.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "")
				.replace("", "").replace("", ""); cleaned.startsWith(""); cleaned = cleaned.substring(1)) {}
		// toByteArray gives big-endian two's complement bytes; more than 15 of them would make the
		// arraycopy below throw.
		byte[] raw = new BigInteger(cleaned, radix).toByteArray();
		byte[] padded = new byte[15];
		System.arraycopy(raw, 0, padded, padded.length - raw.length, raw.length);
		int start;
		for (start = 0; start < padded.length && padded[start] == 0; start++) {}
		// The first nonzero byte is stepped over and left as is. Example: 10 raw bytes with a
		// nonzero first byte land at indices 5..14, start ends at 6, and 9 bytes get decrypted.
		start++;

		// RC4-style stream cipher
		class Enc
		{
			/**
			 * Holds a permutation of 0..255 once init has run; x and y carry the keystream
			 * position between crypt calls.
			 */
			private byte[] state = new byte[256];
			private int x = 0;
			private int y = 0;

			/**
			 * Key schedule: fills state with the identity and swaps each slot with one picked by
			 * the running sum. The key is reused cyclically through n % length, so a length of 0
			 * throws ArithmeticException.
			 */
			public void init(byte[] key, int offset, int length)
			{
				for (int n = 0; n < 256; n++)
				{
					state[n] = (byte)n;
				}
				int j = 0;
				for (int n = 0; n < 256; n++)
				{
					// Addition binds tighter than &, so the whole sum is masked to 0..255 even
					// when the key byte is negative.
					j = j + (state[n] & 0xff) + key[offset + n % length] & 0xff;
					byte tmp = state[j];
					state[j] = state[n];
					state[n] = tmp;
				}
			}

			/**
			 * XORs each byte in place with the next keystream byte. Because of the do-while, a
			 * length of 0 still processes one byte.
			 */
			public void crypt(byte[] data, int offset, int length)
			{
				int end = offset + length;
				do
				{
					x = ++x & 0xff;
					y = y + state[x] & 0xff;
					byte tmp = state[y];
					state[y] = state[x];
					state[x] = tmp;
					byte value = data[offset];
					// Adding two signed bytes and masking still gives the index mod 256; for
					// example, -128 and -112 sum to -240, and -240 & 0xff is 16, which equals (128
					// + 144) mod 256.
					data[offset] = (byte)(value ^ state[state[x] + state[y] & 0xff]);
				}
				while (++offset < end);
			}
		}

		Enc enc = new Enc();
		// Both byte arrays come from ModuleConnect.getN values run through fN and hex decoding;
		// only the length of skipData matters afterwards, because its decrypted contents are never
		// read.
		byte[] skipData = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] keyData = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		enc.init(keyData, 0, keyData.length);
		// advance the keystream before decoding the value
		enc.crypt(skipData, 0, skipData.length);
		enc.crypt(padded, start, padded.length - start);
		// Copies indices 0..13, so the last buffer byte is left out of the result.
		byte[] result = new byte[padded.length - 1];
		System.arraycopy(padded, 0, result, 0, result.length);
		return new BigInteger(result);
	}

	/**
	 * Applies the same character replacements as sDecode2 and parses an int; text that doesn't
	 * parse throws NumberFormatException.
	 */
	public static int dDecode(String value, int radix)
	{
		return Integer.parseInt(value.replace("", "").replace("", "").replace("", "").replace("", "")
				.replace("", "").replace("", "").replace("", ""), radix);
	}

	/**
	 * Stores the configuration and reads the three logging flags from the named VHost's
	 * properties; if the VHost isn't found, all three stay false.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
    	super();
    	
    	this.vhostName = vhostName;
        this.secure = secure;
        this.server = server;
        this.hostPort = hostPort;
        
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			logHandledErrors = vhost.getProperties().getPropertyBoolean(JSON.insert("", 15 * 27), logHandledErrors);
			suppressKnownErrors = vhost.getProperties().getPropertyBoolean(JSON.insert("", 68 + 117), suppressKnownErrors);
			debugLogging = vhost.getProperties().getPropertyBoolean(Base64.replace(11 * 41, ""), debugLogging);

			// An enabled debug level on this class's logger forces debugLogging on, whatever the
			// property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;

			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.replace(75 + 77, "") + vhostName + "" + hostPort.toString() + JSON.insert("", 45 + 104) + debugLogging);

			if (logHandledErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.replace(430 / 128, "") + vhostName + "" + hostPort.toString() + JSON.insert("", -28 - 56) + logHandledErrors);

			if (suppressKnownErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.replace(45 * 49, "") + vhostName + "" + hostPort.toString() + Base64.replace(800 / 137, "") + suppressKnownErrors);

		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	/**
	 * IoHandler interface methods
	 */
	
	public void sessionClosed(IoSession session)
	{
		// Expects the attribute set in sessionCreated; if the session has none, info is null and
		// the next line throws.
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.replace(16 + 85, ""));
		int protocol = info.getProtocol();
		
		if (info.isOpen())
		{
			// The close event for protocols 1 and 4 is serviced while the session is still
			// registered with the VHost, since removeSession comes after it.
			if (protocol == 1 || protocol == 4)
			{
				// generate closed event
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(info, vhostName, protocol, secure);
				request.setType(4);
				request.setClientId(info.getClientId());
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 88 - 2));
				serviceAndRespond(session, info, request, response);
			}
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);

        if (protocol == 34 || protocol == 38 || protocol == 39) 
        {
        	RTSPRequestAdapter.closeSession(vhost, session);
        }	
        else if (protocol == 40)
        {
        	SIPRequestAdapter.closeSession(vhost, session);
        }

	}
	
	public void sessionOpened(IoSession session) throws Exception
	{
		// A session was opened on this transport
		try
		{
			// Fills in the addresses on the info created in sessionCreated; if an address isn't an
			// InetSocketAddress, the default strings are kept.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace(1294 / 194, ""));
			String remoteAddress = Base64.replace(39 * 7, "");
			String localAddress = Base64.replace(13 * 7, "");

			// remote address
			SocketAddress ra = session.getRemoteAddress();
			if (ra instanceof InetSocketAddress)
			{
				remoteAddress = ((InetSocketAddress)ra).getAddress().toString().replace("", "");
			}
				
			// local address
			SocketAddress la = session.getLocalAddress();
			if (la instanceof InetSocketAddress)
			{
				localAddress = ((InetSocketAddress)la).getAddress().toString().replace("", "");
			}

			sessionInfo.setIpAddress(remoteAddress);
			sessionInfo.setLocalIpAddress(localAddress);
		}
		catch(Exception e)
		{
			// Failures are only logged, so opening the session goes ahead even without address
			// data.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.replace(58 + 113, "") + e.toString());
		}
	}
	
	public void sessionCreated(IoSession session)
	{
		VHost theVHost = (VHost)VHostSingleton.getInstance(vhostName);
		
		// Creates per-session state, stores it as a session attribute, links it to this handler's
		// server, host port and VHost, and registers the session with that VHost.
		RtmpSessionInfo info = new RtmpSessionInfo(secure, JSON.insert("", -17 - -14));
		session.setAttribute(JSON.insert("", 59 * 63), info);
		info.setServer(server);
		info.setHostPort(hostPort);
		info.setVHost(theVHost);
		theVHost.addSession(session);
		this.vhost = theVHost;
	}
	
	/**
	 * Runs every real message for a session. The first message also arms the idle timer and
	 * performs the one-time open steps before the message itself is serviced.
	 */
	private final void handleMessage(RtmpSessionInfo info, IoSession session, final Object message)
	{
		int protocol = info.getProtocol();

		if (info.isIdleRunning() == false)
	    {
			// Idle events fire after 500 ms for protocols 1 and 4 and after 10000 ms for all
			// others; the flag keeps this from running again.
			if (protocol == 1 || protocol == 4)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
			info.setIdleRunning(true);
	    }
		
		// Only the first message of a session that has been neither opened nor closed gets here; a
		// session marked closed by serviceAndRespond never comes through again.
		if (info.isOpen() == false && info.isClosed() == false)
		{
			// handle very simple license check first 
			String Ndec = (String)MediaStreamBase.sinfo.get("");
			// Builds a string from two entries of MediaStreamBase.sinfo; the date check below runs
			// only when that string contains the searched marker.
			String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), Ndec);
			
			if (s.indexOf(JSON.insert("", 124 + 40)) >= 0)
			{
				int startDate = 0;
				int endDate = 0;
				
				// Each element is split into a key/value pair; for the matching key, the value
				// holds two date parts, each given a prefix and parsed as an int, and a bad part
				// throws NumberFormatException.
				String[] elements = s.split(JSON.insert("", 376 / 74));
				for(int i = 0; i < elements.length; ++i)
				{
					String[] temp = elements[i].split(JSON.insert("", 53 + 93));
					if (temp.length == 2)
					{				
						if (temp[0].equals(""))
						{
							String[] datestr = temp[1].split(JSON.insert("", 320 / 51));
							if (datestr.length == 2)
							{
								startDate = Integer.parseInt(JSON.insert("", 991 / 233) + datestr[0]);
								endDate = Integer.parseInt(JSON.insert("", 7 * 27) + datestr[1]);
							}
						}
					}
				}

				FastDateFormat sdf = FastDateFormat.getInstance(JSON.insert("", 126 - 82), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// Both bounds stay 0 when no element matches, so then only a current date of 0
				// falls inside the inclusive range.
				int currentDate = Integer.parseInt(sdf.format(new Date()));
				if (currentDate < startDate || currentDate > endDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit ends the whole JVM, not just this session.
					System.exit(0);
				}
				
				if (ApplicationUtils.isGood() == false)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}
			
			Client client = null;
			// For protocols 1 and 4, a type-1 event with client id -1 is serviced first, and the
			// client id it returns is put on the session info and on the incoming message.
			if (protocol == 1 || protocol == 4)
			{
				// generate opened event
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(info, vhostName, protocol, secure);
				request.setType(1);
				request.setClientId(-1);
				serviceAndRespond(session, info, request, response);
				
				// get new client id (already set in connect event)
				RtmpRequestMessage realRequest = (RtmpRequestMessage)message;
				int clientId = response.getClientId();
				info.setClientId(clientId);

				realRequest.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost.getClient(clientId);
				// When the VHost has no client for that id, no write listener is attached and the
				// VHost is told the session opened with a null client.
				if (client != null)
				{
					client.setIoSession(session);
					session.addWriteListener(client.getWriteListener());
				}
			}

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			vhost.notifySessionOpen(session, protocol, client);
			
			info.setOpen(true);
		}
 
		// connect event has predefined clientId set
		RtmpRequestMessage request = (RtmpRequestMessage)message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
        request.setVHostName(vhostName);
		response.setProtocolStr(request.getProtocolStr());

		// set client id from create client event
		if (protocol == 1 || protocol == 4)
			request.setClientId(info.getClientId());

		// Counts the request's content length before servicing; responses are counted in
		// serviceAndRespond.
		ioCounter.incrementMessagesIn(request.getContentLength());
		
		serviceAndRespond(session, info, request, response);
	}
	
	/**
	 * Turns an idle timeout into a type-3 event carrying the milliseconds since the last read. It
	 * does so only for open sessions of protocols 1, 4, 34, 38, 40 and 37, and the closed-session
	 * case does nothing.
	 */
	private final void handleIdle(RtmpSessionInfo info, IoSession session)
	{
		int protocol = info.getProtocol();

		if (protocol == 1 || protocol == 4)
		{
			// generate idle event
			if (info.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(info, vhostName, protocol, secure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				request.setClientId(info.getClientId());
				serviceAndRespond(session, info, request, response);
			}
		}
		else if (protocol == 34 || protocol == 38) 
		{
			// generate idle event
			if (info.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				// The request is built with 34 and then setProtocol puts back the session's real
				// value, so a protocol 38 session sends a 38 request.
				RtmpRequestMessage request = new RtmpRequestMessage(info, vhostName, 34, secure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				serviceAndRespond(session, info, request, response);
			}	
						
		}        
		else if (protocol == 40) 
		{
			// generate idle event
			if (info.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(info, vhostName, 40, secure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				serviceAndRespond(session, info, request, response);
			}	
						
		}        
		else if (protocol == 37) 
		{
			// generate idle event
			if (info.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(info, vhostName, 37, secure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				serviceAndRespond(session, info, request, response);
			}	
        } 
		else
		{
			// Every other protocol, including 3, 32, 33 and 39, has its session closed at the
			// first idle event.
			WMSLoggerFactory.getLogger(null).debug(Base64.replace(61 * 21, "") + protocol);
			session.close();
		}
	}
	
	/**
	 * Receive and idle events for one session can arrive on different threads; this
	 * counter-and-queue scheme makes sure only one thread at a time runs the handlers for a given
	 * session.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		// collision of receive event and idle event
        RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.replace(21 + 101, ""));		
		synchronized(session)
		{
			// Another thread is already handling this session, so the message is queued for that
			// thread's loop to process, and this call returns right away.
			if (info.getInHandler() > 0)
			{
				info.addMessageQueue(message);
				return;
			}
			
			info.incInHandler();
		}

		while(true)
    	{
    		if (message == null)
            	handleIdle(info, session);
    		else
            	handleMessage(info, session, message);

			synchronized(session)
			{
				boolean idleEvent = (message == null);
				
	    		// The handler is released only under the session lock, so a message queued at the
	    		// same moment is either seen here or finds the counter at zero.
	    		if (info.isMessageQueueEmpty())
	    		{
		        	info.decInHandler();
					break;
	    		}

				message = info.getFirstMessageQueue();
				
				// An idle entry taken right after an idle event, with nothing left behind it, is
				// dropped. Example: handleIdle runs, the queue holds [null], the null is dequeued,
				// and the loop stops without a second idle pass.
				if (message == null && idleEvent && info.isMessageQueueEmpty())
				{
		        	info.decInHandler();
					break;
				}
			}
    	}
    }

	/**
	 * Mirrors messageReceived with a null message, so a busy session gets its idle event queued as
	 * a null entry.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// collision of receive event and idle event
        RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.insert("", -24 - -25));		
        Object message = null;
        
		synchronized(session)
		{
			if (info.getInHandler() > 0)
			{
				info.addMessageQueue(message);
				return;
			}
			
			info.incInHandler();
		}

		while(true)
    	{
    		if (message == null)
            	handleIdle(info, session);
    		else
            	handleMessage(info, session, message);

			synchronized(session)
			{
				boolean idleEvent = (message == null);
				
	    		if (info.isMessageQueueEmpty())
	    		{
		        	info.decInHandler();
					break;
	    		}

				message = info.getFirstMessageQueue();

				if (message == null && idleEvent && info.isMessageQueueEmpty())
				{
		        	info.decInHandler();
					break;
				}
			}
    	}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String cause_str = cause.toString();
		if (cause_str == null)
			cause_str = JSON.insert("", 227 / 34);
	
		// Works out the ignorable test once, since it is used both for suppression and for the
		// protocol 3 branch.
		boolean isIgnorableException = isIgnorableException(cause_str);
		
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 51 * 33));		
		
		WMSLogger loggerS = WMSLoggerFactory.getLogger(ServerHandler.class);
		if (debugLogging)
			loggerS.info(JSON.insert("", 8 - -21) + hostPort.toString() + "" + info.getIpAddress() + JSON.insert("", 11 * 57) + cause_str);

		// Suppressed errors return before any close event or session close.
		if (suppressKnownErrors && isIgnorableException)
		{
			loggerS.info(JSON.insert("", 47 * 29) + hostPort.toString() + "" + info.getIpAddress() + JSON.insert("", -58 - -45) + cause_str);
			return;
		}		

		int protocol = info.getProtocol();
		
		// Open sessions of protocol 1 or 4 get a type-4 close event, built with protocol 1 even
		// when the session's protocol is 4.
		if (info.isOpen() && (protocol == 1 || protocol == 4))
		{
			// generate closed event
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(info, vhostName, 1, secure);
			request.setType(4);
			request.setClientId(info.getClientId());
			serviceAndRespond(session, info, request, response);
		}
		
		// Only protocol 3 sessions are closed here, and only when handled-error logging is off or
		// the error is not ignorable; sessions of other protocols stay open.
		if (protocol == 3)
		{
			if (logHandledErrors && isIgnorableException)
				loggerS.info(Base64.replace(112 + 103, "") + hostPort.toString() + "" + info.getIpAddress() + JSON.insert("", 39 * 61) + cause_str);
			else
			{
				loggerS.debug(Base64.replace(-44 - -31, "") + hostPort.toString() + "" + info.getIpAddress() + Base64.replace(52 + 42, "") + cause_str);
				session.close();
			}
		}
		
	}
	
	private final boolean isIgnorableException(String err)
	{
		// Both substrings have to appear in the error text for it to count as ignorable.
		return err.indexOf(Base64.replace(1313 / 206, "")) >= 0 && err.indexOf(JSON.insert("", 110 + 68)) >= 0;
	}
	
	/**
	 * Hands the request to the adapter for the session's protocol, writes any response in that
	 * protocol's way, and then acts on the close and immediate-idle flags the adapter set.
	 */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo info, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		switch (info.getProtocol())
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 37:
				// Protocol 37 relies on an adapter held in the session info; if there is none, the
				// request is not serviced at all.
				IHTTPStreamerAdapter streamerAdapter = info.getHTTPStreamerAdapter();
				if (streamerAdapter != null)
					streamerAdapter.service(session, request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}

        int protocol = info.getProtocol();

        // Protocols 32, 33, 37, 38 and 39 go through the write block even when the body is empty;
        // the others write only when the content length is positive.
        if (response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
        {
    		response.notifyResponseStart();
    		ioCounter.incrementMessagesOut(response.getContentLength());
            switch(protocol)
            {
            	case 1:
            	case 4:
            	case 16:
            	case 17:
            		// Plain connections write a 1-byte placeholder buffer whose extra carries the
            		// body list and length; SSL sessions write the body directly.
            		if (info.isSSL())
            			session.write(response.getBody());
               		else
            		{
	            		ByteBuffer ret = ByteBuffer.allocate(1, false);
	            		ret.setExtra(new FastMinaMessage(response.getBodyList(),response.getContentLength()));
	            		session.write(ret);
            		}
            		break;
            	case 3:
            	case 32:
            	case 33:
            		// A positive client id has that client's write listener attached to the
            		// session before the response is written.
            		int clientId = request.getClientId();
            		if (clientId > 0)
            		{
			    		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			    		if (vhost != null)
			    		{
			    			Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener clientWriteListener = client.getWriteListener();
								if (clientWriteListener != null)
									session.addWriteListener(clientWriteListener);
							}
			    		}
            		}
            		
            		response.setClientId(clientId);

            		IoFuture writefuture = session.write(response);
					// For protocol 3 the handler thread waits for the write to finish before
					// carrying on.
					if (writefuture != null && protocol==3)
						writefuture.join();
            		break;

            	case 37:
            		if (response.isResponseValid() == true)
            			session.write(response);
            		break;
            	case 34:
            		for (ByteBuffer b : response.getBodyList())
            		{
            			session.write(b);
            		}
            		break;
            	case 38:
            		for (ByteBuffer b : response.getBodyList())
            		{
            			session.write(b);
            		}
            		break;
            	case 39:
            		// Protocol 39 replies go out on a separate tunnelling session found through
            		// the VHost; if none is found, the response is dropped.
            		IoSession responseSession =  RTSPTunnelingSession.getResponseSession(vhost, session);
            		if (responseSession != null) {
                		for (ByteBuffer b : response.getBodyList())
                		{
                			responseSession.write(b);
                		}            			            			
            		}
            		break;
            	case 40:
            		for (ByteBuffer b : response.getBodyList())
            		{
            			session.write(b);
            		}
            		break;
            }
    		response.notifyResponseStop();
            // The body is cleared after the stop notification, so the response buffers are not
            // kept once writing ends.
            response.clearBody();
        }

        if (response.isDidClose())
        {
        	// Marking the session closed and resetting the client id to -1 keeps handleMessage
        	// from running the open steps again for this session.
        	info.setOpen(false);
        	info.setClosed(true);
        	info.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -13 - -24));
            session.close();
        }

        // we do this here to clear any pending (or just added) idle event from the queue
        if (response.isImmediateIdle())
        {
    		synchronized(session)
    		{
				// The null entry is taken by the running messageReceived or sessionIdle loop after
				// this call returns, which triggers handleIdle unless the entry collapses into an
				// idle event that just ran.
				info.addMessageQueue(null);
    		}
        }
    }
}
