/*
 * Keeps one process-wide map from an id to the list of network sessions registered under it. The
 * static addSession and removeSession both lock the map, change the list for the id and log its
 * new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton   {

    /**
     * Created eagerly; the static methods reach the map only through this instance.
     */
    public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
    
    /**
     * Guarded by synchronizing on the map itself; a list may hold the same session twice.
     */
    private Map<String,List<IoSession>> sessions = new HashMap<String,List<IoSession>>();
	
	public static void addSession(String id, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(id);
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();
				instance.sessions.put(id, sessions);
			}

			sessions.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.insert("", 35 - -11) + id + JSON.insert("", 28 - 60) + sessions.size());
		}
	}

	/**
	 * Removes one occurrence and logs whether it was found. An unknown id gets an empty list
	 * added, and empty lists are never removed from the map.
	 */
	public static void removeSession(String id, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(id);
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();
				instance.sessions.put(id, sessions);
			}

			boolean ret = sessions.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.replace(37 * 17, "") + id + Base64.replace(107 - 93, "") + sessions.size() + "" + ret);
		}
	}
}
