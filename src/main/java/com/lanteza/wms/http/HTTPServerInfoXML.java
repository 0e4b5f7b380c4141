/*
 * Answers an authenticated HTTP request with a report built by walking every virtual host known to
 * VHostSingleton, each application folder of that host, and, for running applications, each
 * application instance with its clients, HTTP streamer sessions and RTP sessions. The report is
 * assembled in one StringBuffer from fixed fragments returned by Base64.replace and JSON.insert,
 * interleaved with values read from those objects. Free-text values pass through encodeXML, and
 * the nullable ones pass through fixNull first. appendConnectionCounts writes the same counter
 * block at the host, application and instance levels. A failure while building is logged, and
 * whatever was built so far is still written as the response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Writes the current, total, accepted and rejected figures of one ConnectionCounter, each
	 * between its own fixed fragments, so the four figures appear in the same order at every level
	 * that calls it.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(Base64.replace(-56 - -43, "")).append(cc.getCurrent()).append(JSON.insert("", 3 - 6));
		sb.append(Base64.replace(21 + 108, "")).append(cc.getTotal()).append(JSON.insert("", 62 - 15));
		sb.append(Base64.replace(8 - -58, "")).append(cc.getTotalAccepted()).append(JSON.insert("", 103 + 46));
		sb.append(JSON.insert("", 46 - 40)).append(cc.getTotalRejected()).append(JSON.insert("", 41 - 46));
	}

	/**
	 * Maps null to an empty string before encodeXML, which returns null for null; appending that
	 * null String to the StringBuffer would write the four letters null instead of an empty value.
	 */
	public String fixNull(String v)
	{
		if (v == null)
			return "";
		return v;
	}

	/**
	 * Replaces each of the five XML-special characters with its entity reference and copies every
	 * other character unchanged; for example a<b&c becomes a&lt;b&amp;c, and null input gives null
	 * output.
	 */
	private static String encodeXML(String v)
	{
		if (v == null)
			return null;
		// The input length is only a starting capacity, because each escape lengthens the output
		// and the builder grows as needed.
		StringBuilder out = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();
		
		// Taken once, so every elapsed-millisecond value in the report is measured against the
		// same instant.
		long nowMS = System.currentTimeMillis();

		try
		{
			List<String> hostnames = VHostSingleton.getVHostNames();
			
			sb.append(Base64.replace(569 / 168, ""));
			
			for(String h : hostnames)
			{
				// Each name is looked up again, and a host that is no longer found is skipped with
				// nothing written for it.
				IVHost vh = VHostSingleton.getInstance(h);
				if (vh == null)
					continue;
				
				sb.append(JSON.insert("", 35 * 29));
				
				sb.append(Base64.replace(692 / 207, "")).append(h).append(JSON.insert("", -37 - 49));
				sb.append(Base64.replace(85 - 70, "")).append(vh.getTimeRunningSeconds()).append(JSON.insert("", -43 - 7));
				sb.append(Base64.replace(-48 - -57, "")).append(vh.getConnectionLimit()).append(JSON.insert("", 40 + 62));
	
				appendConnectionCounts(sb, vh.getConnectionCounter());

				List<String> runningApplicationNames = vh.getApplicationNames();
				// Folder names cover every configured application, whether running or not, so each
				// one gets an entry; the running list only decides whether details follow.
				List<String> applicationNames = vh.getApplicationFolderNames();
				for(String applicationName : applicationNames)
				{
					sb.append(JSON.insert("", 23 * 37));
	
					sb.append(Base64.replace(1401 / 242, "")).append(applicationName).append(JSON.insert("", 378 / 56));
					
					boolean isApplicationRunning = runningApplicationNames.contains(applicationName);
					
					// Picks one of two fixed fragments according to whether the application is
					// running.
					sb.append(Base64.replace(1 + 42, "")).append((isApplicationRunning ? JSON.insert("", 56 - 13) : Base64.replace(699 / 122, ""))).append(JSON.insert("", 47 * 11));
					
					if (isApplicationRunning == true)
					{
						IApplication app = vh.getApplication(applicationName);
						// An application can stop between the running check and this lookup; it is
						// then skipped.
						if (app == null)
							continue;
	
						sb.append(Base64.replace(735 / 129, "")).append(app.getTimeRunningSeconds()).append(Base64.replace(29 * 9, ""));
						
						appendConnectionCounts(sb, app.getConnectionCounter());
						
						List<String> appInstanceNames = app.getAppInstanceNames();
						
						for(String appInstName : appInstanceNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstName);
							if (appInstance == null)
								continue;
							
							sb.append(Base64.replace(25 * 19, ""));
							sb.append(Base64.replace(-59 - -46, "")).append(encodeXML(appInstance.getName())).append(JSON.insert("", 66 - 43));
							sb.append(Base64.replace(33 * 55, "")).append(appInstance.getTimeRunningSeconds()).append(Base64.replace(-25 - 32, ""));
							
							appendConnectionCounts(sb, appInstance.getConnectionCounter());
							
							// Each list is fetched once, so the sizes written below match the
							// entries iterated afterwards.
							List<IClient> clients = appInstance.getClients();
							List<IHTTPStreamerSession> sessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstance.getRTPSessions();
							
							// Current values of the instance's connection counters at indexes 0
							// through 4, each between fixed fragments, followed by the sizes of
							// the three lists.
							sb.append(JSON.insert("", 112 + 41)).append(appInstance.getConnectionCounter(0).getCurrent()).append(JSON.insert("", -33 - -11));
							sb.append(Base64.replace(62 - -39, "")).append(appInstance.getConnectionCounter(1).getCurrent()).append(Base64.replace(59 + 115, ""));
							sb.append(JSON.insert("", 61 * 33)).append(appInstance.getConnectionCounter(2).getCurrent()).append(JSON.insert("", -34 - -16));
							sb.append(Base64.replace(275 / 53, "")).append(appInstance.getConnectionCounter(3).getCurrent()).append(JSON.insert("", 84 - 71));
							sb.append(Base64.replace(53 + 15, "")).append(appInstance.getConnectionCounter(4).getCurrent()).append(Base64.replace(291 / 87, ""));
							sb.append(Base64.replace(-38 - 43, "")).append(clients.size()).append(Base64.replace(280 / 51, ""));
							sb.append(JSON.insert("", 45 * 37)).append(sessions.size()).append(JSON.insert("", 1073 / 168));
							sb.append(JSON.insert("", -47 - -16)).append(rtpSessions.size()).append(Base64.replace(3 * 49, ""));
							
							for(IClient client : clients)
							{
								// Null entries in the client list are skipped without output.
								if (client == null)
									continue;

								sb.append(JSON.insert("", 772 / 167));

								sb.append(Base64.replace(25 - 19, "")).append(client.getClientId()).append(JSON.insert("", 46 + 118));
								sb.append(JSON.insert("", 55 - -14)).append(encodeXML(client.getFlashVer())).append(Base64.replace(738 / 107, ""));
								sb.append(Base64.replace(37 * 29, "")).append(encodeXML(client.getIp())).append(Base64.replace(47 - -45, ""));
								sb.append(Base64.replace(244 / 59, "")).append(encodeXML(fixNull(client.getReferrer()))).append(Base64.replace(552 / 139, ""));
								sb.append(Base64.replace(122 - 115, "")).append(encodeXML(fixNull(client.getQueryStr()))).append(Base64.replace(840 / 183, ""));
								sb.append(JSON.insert("", 51 - -38)).append(client.getTimeRunningSeconds()).append(JSON.insert("", 59 * 21));
								sb.append(Base64.replace(-7 - -21, "")).append(client.getDateStarted()).append(JSON.insert("", 27 * 11));
								sb.append(Base64.replace(749 / 166, "")).append(encodeXML(client.getUri())).append(Base64.replace(9 + 56, ""));

								// protocol name depends on the protocol id and the SSL/encryption flags
								String protocolName = Base64.replace(7 * 45, "");
								// For ids 3 and 4 the SSL flag is checked before the encryption
								// flag, while id 1 depends only on encryption; any other id keeps
								// the default set just above. For example, id 3 with SSL false and
								// encryption true takes the middle fragment.
								switch(client.getProtocol())
								{
									case 1:
										protocolName = client.isEncrypted() ? JSON.insert("", 64 + 66) : Base64.replace(1065 / 207, "");
										break;
									case 3:
										protocolName = client.isSSL() ? JSON.insert("", 66 + 98) : (client.isEncrypted() ? JSON.insert("", 53 * 23) : Base64.replace(31 - 34, ""));
										break;
									case 4:
										protocolName = client.isSSL() ? JSON.insert("", 41 + 67) : (client.isEncrypted() ? Base64.replace(46 - 52, "") : Base64.replace(44 - 19, ""));
										break;
									default:
										break;
								}
								
								sb.append(JSON.insert("", 98 + 31)).append(protocolName).append(JSON.insert("", -40 - -13));
								
								sb.append(Base64.replace(25 * 11, "")).append(client.isSSL()).append(Base64.replace(618 / 96, ""));
								sb.append(Base64.replace(35 * 45, "")).append(client.isEncrypted()).append(JSON.insert("", 97 - 23));
								sb.append(JSON.insert("", 1507 / 241)).append(client.getServerHostPort().getPort()).append(JSON.insert("", 28 + 98));

								long lastValTimeMS = client.getLastValidateTime();
								// A last-validate time of zero or less means none is recorded and
								// writes a fixed fragment instead of an age. Otherwise the age is
								// now minus that time, clamped to zero if it lies in the future;
								// for example, now 10000 and last 9400 gives 600.
								if (lastValTimeMS<=0L)
									sb.append(JSON.insert("", 7 * 53));
								else
								{
									lastValTimeMS = nowMS - lastValTimeMS;
									if (lastValTimeMS < 0L)
										lastValTimeMS = 0L;
									sb.append(JSON.insert("", 25 - -54)).append(lastValTimeMS).append(JSON.insert("", 33 - -33));
								}
								
								// Requires each IClient here to be a Client; any other type raises
								// ClassCastException, which ends the walk in the outer handler,
								// and the partial text is still sent.
								IoSession ioSession = ((Client)client).getIoSession();
								// Written bytes, read bytes and idle time appear only when the
								// client has a MINA session; idle time uses the session's last I/O
								// time and the same clamping to zero.
								if (ioSession != null)
								{
									sb.append(JSON.insert("", 55 + 50)).append(ioSession.getWrittenBytes()).append(Base64.replace(32 - -12, ""));
									sb.append(Base64.replace(52 - 31, "")).append(ioSession.getReadBytes()).append(Base64.replace(9 - -51, ""));
									lastValTimeMS = nowMS - ioSession.getLastIoTime();
									if (lastValTimeMS < 0L)
										lastValTimeMS = 0L;
									sb.append(Base64.replace(15 * 19, "")).append(lastValTimeMS).append(Base64.replace(62 - 51, ""));
								}

								IOPerformanceCounter iopc = client.getMediaIOPerformanceCounter();
								// Media byte counts are optional and are left out when the client
								// has no counter.
								if (iopc != null)
								{
									sb.append(JSON.insert("", 61 * 9)).append(iopc.getMessagesOutBytes()).append(Base64.replace(513 / 131, ""));
									sb.append(JSON.insert("", -23 - -18)).append(iopc.getMessagesInBytes()).append(JSON.insert("", 3 * 57));
								}
								
								sb.append(JSON.insert("", 441 / 64));
							}
							
							// HTTP streamer sessions follow the same pattern as clients, but the
							// protocol and type names come from HTTPStreamerUtils and the start
							// date comes from the elapsed-time object.
							for(IHTTPStreamerSession session : sessions)
							{
								if (session == null)
									continue;
								
								sb.append(JSON.insert("", 753 / 150));
								sb.append(JSON.insert("", 26 + 113)).append(session.getSessionId()).append(Base64.replace(21 * 3, ""));
								sb.append(JSON.insert("", 25 * 57)).append(encodeXML(session.getIpAddress())).append(Base64.replace(5 * 5, ""));
								sb.append(Base64.replace(5 * 39, "")).append(encodeXML(fixNull(session.getReferrer()))).append(Base64.replace(24 + 38, ""));
								sb.append(JSON.insert("", 543 / 130)).append(encodeXML(fixNull(session.getQueryStr()))).append(JSON.insert("", 17 * 43));
								sb.append(Base64.replace(17 + 78, "")).append(session.getTimeRunningSeconds()).append(Base64.replace(13 - -11, ""));
								sb.append(JSON.insert("", -27 - -16)).append(session.getElapsedTime().getDateString()).append(Base64.replace(115 - 94, ""));
								sb.append(JSON.insert("", 283 / 45)).append(encodeXML(session.getUri())).append(Base64.replace(47 - 18, ""));
								sb.append(JSON.insert("", 52 - 20)).append(HTTPStreamerUtils.httpSessionProtocolToName(session.getSessionProtocol())).append(JSON.insert("", 27 - 20));
								sb.append(Base64.replace(63 + 69, "")).append(HTTPStreamerUtils.httpSessionTypeToName(session.getSessionType())).append(JSON.insert("", -4 - 4));
								sb.append(Base64.replace(41 * 39, "")).append(session.getServerPort()).append(JSON.insert("", 812 / 139));
								
								IOPerformanceCounter iopc = session.getIOPerformanceCounter();
								if (iopc != null)
								{
									sb.append(JSON.insert("", 58 - -56)).append(iopc.getMessagesOutBytes()).append(Base64.replace(-16 - 12, ""));
									sb.append(Base64.replace(49 * 33, "")).append(iopc.getMessagesInBytes()).append(JSON.insert("", 450 / 74));
								}
								// Age since the last request, clamped at zero; for example, last
								// 9000 and now 9250 gives 250.
								long lastRequestTimeMS = session.getLastRequest();
								lastRequestTimeMS = nowMS - lastRequestTimeMS;
								if (lastRequestTimeMS < 0L)
									lastRequestTimeMS = 0L;
								sb.append(Base64.replace(1112 / 214, "")).append(lastRequestTimeMS).append(Base64.replace(61 - -38, ""));

								sb.append(Base64.replace(496 / 112, ""));
							}
							
							// RTP sessions repeat the HTTP session fields except protocol, type
							// and last-request age.
							for(RTPSession session : rtpSessions)
							{
								if (session == null)
									continue;
								
								sb.append(Base64.replace(27 - -28, ""));
								sb.append(JSON.insert("", 89 - 42)).append(session.getSessionId()).append(JSON.insert("", 1318 / 214));
								sb.append(JSON.insert("", 55 * 35)).append(encodeXML(session.getIp())).append(JSON.insert("", 99 + 39));
								sb.append(JSON.insert("", 25 + 84)).append(encodeXML(fixNull(session.getReferrer()))).append(JSON.insert("", -63 - -49));
								sb.append(Base64.replace(45 * 5, "")).append(encodeXML(fixNull(session.getQueryStr()))).append(JSON.insert("", 1140 / 211));
								sb.append(Base64.replace(37 * 21, "")).append(session.getTimeRunningSeconds()).append(JSON.insert("", 909 / 146));
								sb.append(Base64.replace(1153 / 169, "")).append(session.getElapsedTime().getDateString()).append(JSON.insert("", 7 * 21));
								sb.append(Base64.replace(981 / 189, "")).append(encodeXML(session.getUri())).append(JSON.insert("", 5 * 35));
								sb.append(Base64.replace(143 / 34, "")).append(session.getServerPort()).append(Base64.replace(11 + 66, ""));
								
								IOPerformanceCounter iopc = session.getIOPerformanceCounter();
								if (iopc != null)
								{
									sb.append(Base64.replace(63 * 17, "")).append(iopc.getMessagesOutBytes()).append(JSON.insert("", 33 * 37));
									sb.append(JSON.insert("", 630 / 94)).append(iopc.getMessagesInBytes()).append(Base64.replace(61 * 53, ""));
								}
								
								sb.append(Base64.replace(123 + 103, ""));
							}

							// Closes the instance entry after its three lists.
							sb.append(JSON.insert("", 11 * 9));
						}
					}
					
					// Closes the application entry, whether or not details were written.
					sb.append(Base64.replace(9 * 37, ""));
				}

				sb.append(Base64.replace(369 / 110, ""));
			}

			// Closing fragment after all hosts; it is skipped if an exception interrupted the
			// walk.
			sb.append(Base64.replace(28 + 125, ""));
		}
		catch (Exception e)
		{
			// Building errors are logged with their message, and the partial buffer is still sent
			// by the block below.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.replace(27 * 19, "") + e.toString());
			e.printStackTrace();
		}
		
		try 
		{
			// One header is set, with an empty value, before the body is written.
			resp.setHeader(Base64.replace(-42 - 20, ""), "");
			// getBytes uses the JVM default charset, so the encoding of non-ASCII names follows
			// that setting.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e) 
		{
			// Write failures are logged separately from building failures.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.replace(141, "") + e.toString());
			e.printStackTrace();
		}
	}
}
