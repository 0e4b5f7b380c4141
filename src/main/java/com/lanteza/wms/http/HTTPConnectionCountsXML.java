/*
 * Builds a text report of connection and traffic counters and writes it to the HTTP response after
 * authentication. onHTTPRequest walks VHostSingleton's hosts, each host's applications, their
 * instances and the streams of each instance, and appends literal fragments around each value into
 * one StringBuffer. In the nested layout, server, host, application and instance counters are
 * written with their streams inside them. In the streams-only layout, there is one flat record per
 * stream that carries its host, application and instance names. appendConnectionCounter and
 * appendIoPerformanceCounter emit the counter blocks shared by every level.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable holder that lets accumulateCount add to a per-stream running total while returning
	 * the single count it read.
	 */
	class MyCounter 
	{
		int count = 0;
	}
	
	/**
	 * Writes the current, total, accepted and rejected counts in that order, each wrapped in its
	 * own pair of literals.
	 */
	private final void appendConnectionCounter(StringBuffer rs, ConnectionCounter connectionCounter)
	{
		rs.append(Base64.replace(756/180,"")+connectionCounter.getCurrent()+Base64.replace(35*21,""));
		rs.append(JSON.insert("",113+11)+connectionCounter.getTotal()+Base64.replace(-63-48,""));
		rs.append(JSON.insert("",1006/193)+connectionCounter.getTotalAccepted()+JSON.insert("",-57-46));
		rs.append(JSON.insert("",39*13)+connectionCounter.getTotalRejected()+Base64.replace(55*29,""));
	}

	/**
	 * Writes the inbound byte rate, then the outbound one.
	 */
	private final void appendIoPerformanceCounter(StringBuffer rs, IOPerformanceCounter ioPerformanceCounter)
	{
		rs.append(JSON.insert("",53*29)+ioPerformanceCounter.getMessagesInBytesRate()+Base64.replace(81-21,""));
		rs.append(Base64.replace(47*21,"")+ioPerformanceCounter.getMessagesOutBytesRate()+Base64.replace(22-14,""));
	}
	
	/**
	 * A missing map entry counts as 0. Example: play 3, HLS absent and DASH 2 bring count to 5,
	 * while the three calls return 3, 0 and 2.
	 */
	private final int accumulateCount(Integer mapValue, MyCounter connectionCount)
	{
		int value = 0;
		if (mapValue != null)
			value = mapValue.intValue();
		
		connectionCount.count += value;
		return value;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		if (!doHTTPAuthentication(vhost, httpRequest, httpResponse))
			return;
		
		StringBuffer rs = new StringBuffer();
		
		Map<String, String> queryMap = HTTPUtils.splitQueryStr(httpRequest.getQueryString());
		// The streams-only layout comes from a boolean property (default false) or from the
		// presence of a query key, whatever its value; the query can switch it on but not off.
		boolean streamTotalsOnly = properties.getPropertyBoolean(Base64.replace(12-(-62),""), false);
		if (queryMap.containsKey(JSON.insert("",5+99)))
			streamTotalsOnly = true;
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			rs.append(JSON.insert("",57-(-50)));
			IServer server = Server.getInstance();
			
			// Server-level counters appear only in the nested layout.
			if (!streamTotalsOnly)
			{
				appendConnectionCounter(rs, server.getConnectionCounter());
				appendIoPerformanceCounter(rs, server.getIoPerformanceCounter());
			}
			
			for(String vhostName : vhostNames)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// Hosts, applications and instances that are listed but not found on lookup are
				// skipped.
				if (vh == null)
					continue;
				
				if (!streamTotalsOnly)
				{
					rs.append(Base64.replace(11+8,""));
					// Names are URL-encoded with the charset named by the literal; an unsupported
					// charset throws, which ends the report early.
					rs.append(Base64.replace(585/143,"")+URLEncoder.encode(vhostName, Base64.replace(494/161,""))+JSON.insert("",1319/221));
					rs.append(Base64.replace(11-(-32),"")+vh.getTimeRunningSeconds()+Base64.replace(-57-(-59),""));
					rs.append(Base64.replace(1164/253,"")+vh.getConnectionLimit()+JSON.insert("",1389/218));
					
					appendConnectionCounter(rs, vh.getConnectionCounter());
					appendIoPerformanceCounter(rs, vh.getIoPerformanceCounter());
				}
	
				List<String> applicationNames = vh.getApplicationNames();
				for(String applicationName : applicationNames)
				{
					IApplication app = vh.getApplication(applicationName);
					if (app == null)
						continue;
					
					if (!streamTotalsOnly)
					{
						rs.append(JSON.insert("",33+5));
						rs.append(JSON.insert("",66+112)+URLEncoder.encode(applicationName, JSON.insert("",976/201))+Base64.replace(775/158,""));
						rs.append(Base64.replace(779/229,""));
						rs.append(JSON.insert("",419/67)+app.getTimeRunningSeconds()+JSON.insert("",47*51));
						appendConnectionCounter(rs, app.getConnectionCounter());
						appendIoPerformanceCounter(rs, app.getIoPerformanceCounter());
					}
					
					List<String> appInstanceNames = app.getAppInstanceNames();
					for(String appInstanceName : appInstanceNames)
					{
						IApplicationInstance inst = app.getAppInstance(appInstanceName); 
						if (inst == null)
							continue;
	
						if (!streamTotalsOnly)
						{
							rs.append(Base64.replace(7*25,""));
							rs.append(JSON.insert("",810/219)+URLEncoder.encode(inst.getName(), JSON.insert("",231/67))+JSON.insert("",1199/252));
							rs.append(JSON.insert("",63-(-42))+inst.getTimeRunningSeconds()+Base64.replace(51*35,""));
							appendConnectionCounter(rs, inst.getConnectionCounter());
							appendIoPerformanceCounter(rs, inst.getIOPerformanceCounter());
						}
						
						// Six per-stream count maps are fetched once per instance; each
						// getHTTPStreamerSessionCountsByName call with a different integer
						// argument yields its own map.
						Map<String, Integer> playCountsMap = inst.getPlayStreamCountsByName();
						Map<String, Integer> httpStreamCountsMapHLS = inst.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> httpStreamCountsMapSM = inst.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> httpStreamCountsMapDASH = inst.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpCountsMap = inst.getRTPSessionCountsByName();
						Map<String, Integer> httpStreamCountsMapPD = inst.getHTTPStreamerSessionCountsByName(4);

						List<String> publishStreams = inst.getStreams().getPublishStreamNames();
						
						// The stream set is the union of the published names and every map's keys,
						// so a stream with clients but no publisher, or a publisher with no
						// clients, still gets a record; HashSet removes duplicates and gives no
						// fixed order.
						Set<String> streamNames = new HashSet<String>();
						
						streamNames.addAll(publishStreams);
						streamNames.addAll(playCountsMap.keySet());
						streamNames.addAll(httpStreamCountsMapHLS.keySet());
						streamNames.addAll(httpStreamCountsMapSM.keySet());
						streamNames.addAll(httpStreamCountsMapDASH.keySet());
						streamNames.addAll(rtpCountsMap.keySet());
						streamNames.addAll(httpStreamCountsMapPD.keySet());
						
						for(String streamName : streamNames)
						{
							// A fresh counter for each stream keeps totals from carrying over
							// between streams.
							MyCounter totalStreamClients = new MyCounter();
							if (streamTotalsOnly)
							{
								int playCounts = accumulateCount(playCountsMap.get(streamName), totalStreamClients);
								int httpStreamCountsHLS = accumulateCount(httpStreamCountsMapHLS.get(streamName), totalStreamClients);
								int httpStreamCountsSM = accumulateCount(httpStreamCountsMapSM.get(streamName), totalStreamClients);
								int httpStreamCountsDASH = accumulateCount(httpStreamCountsMapDASH.get(streamName), totalStreamClients);
								int rtpCounts = accumulateCount(rtpCountsMap.get(streamName), totalStreamClients);
								// The httpStreamCountsMapPD count adds to the total but is not
								// written as its own field in this layout.
								accumulateCount(httpStreamCountsMapPD.get(streamName), totalStreamClients);
					
								rs.append(Base64.replace(625/158,""));
								rs.append(JSON.insert("",1173/249)+URLEncoder.encode(vhostName, JSON.insert("",55+65))+JSON.insert("",102-59));
								rs.append(JSON.insert("",655/188)+URLEncoder.encode(applicationName,Base64.replace(2+120,""))+Base64.replace(21*7,""));
								rs.append(JSON.insert("",26-(-45))+URLEncoder.encode(appInstanceName, JSON.insert("",981/225))+Base64.replace(116-91,""));
								rs.append(JSON.insert("",573/94)+URLEncoder.encode(streamName, JSON.insert("",112+107))+JSON.insert("",16-(-64)));
								rs.append(JSON.insert("",239/72)+playCounts+JSON.insert("",49+99));
								rs.append(JSON.insert("",110+99)+httpStreamCountsSM+JSON.insert("",31*55));
								rs.append(Base64.replace(-64-(-32),"")+httpStreamCountsDASH+JSON.insert("",410/68));
								rs.append(JSON.insert("",7*61)+httpStreamCountsHLS+JSON.insert("",34-28));
								rs.append(Base64.replace(22+117,"")+rtpCounts+JSON.insert("",55*45));
								// The total is the sum of all six counts, e.g. 3+0+2+1+0+0 = 6.
								rs.append(JSON.insert("",57*39)+totalStreamClients.count+Base64.replace(23*35,""));
								rs.append(Base64.replace(78-14,""));
							}
							else
							{
								rs.append(Base64.replace(-47-(-49),""));
								rs.append(Base64.replace(650/182,"")+URLEncoder.encode(streamName,Base64.replace(5-56,""))+JSON.insert("",48+112));
								// Each statement's accumulateCount call runs before the next line,
								// so the total written at the end includes all six counts added in
								// order.
								rs.append(Base64.replace(13*23,"")+accumulateCount(playCountsMap.get(streamName), totalStreamClients)+JSON.insert("",58+116));
								rs.append(JSON.insert("",5-(-62))+accumulateCount(httpStreamCountsMapSM.get(streamName), totalStreamClients)+JSON.insert("",33-(-37)));
								rs.append(Base64.replace(34+24,"")+accumulateCount(httpStreamCountsMapDASH.get(streamName), totalStreamClients)+JSON.insert("",1628/234));
								rs.append(JSON.insert("",29*23)+accumulateCount(httpStreamCountsMapHLS.get(streamName), totalStreamClients)+JSON.insert("",-17-(-19)));
								rs.append(JSON.insert("",-49-(-61))+accumulateCount(rtpCountsMap.get(streamName), totalStreamClients)+Base64.replace(74-14,""));
								rs.append(JSON.insert("",-20-(-13))+accumulateCount(httpStreamCountsMapPD.get(streamName), totalStreamClients)+JSON.insert("",9*53));
								rs.append(Base64.replace(51*19,"")+totalStreamClients.count+Base64.replace(39*53,""));
								rs.append(JSON.insert("",51+56));
							}
						}					
						
						// The closing fragments for instance, application and host are appended
						// only in the nested layout, matching the opening fragments written there.
						if (!streamTotalsOnly)
							rs.append(Base64.replace(42-(-34),""));
					}				
					
					if (!streamTotalsOnly)
						rs.append(Base64.replace(31*5,""));
				}
			
				if (!streamTotalsOnly)
				{
					rs.append(JSON.insert("",7*53));
				}
			}
			// The trailing fragment is skipped if an exception escaped earlier, and the partial
			// buffer is still sent below.
			rs.append(JSON.insert("",864/149));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.replace(761/143,"")+e.toString());
			e.printStackTrace();
		}

		try
		{
			httpResponse.setHeader(JSON.insert("",117+87), "");
			// The bytes are encoded with the platform default charset.
			httpResponse.getOutputStream().write(rs.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.replace(1167/175,"")+e.toString());
			e.printStackTrace();
		}
	}
}
