package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// The depacketizers an RTP context chooses from, in the order they are asked whether they can handle a track;
// the H.264 and AAC catch-alls (the last two) stay last
public class RTPDePacketizerList
{
	private static final Class<?>[] DEPACKETIZERS = {
		RTPDePacketizerMPEGTS.class, RTPDePacketizerQuicktimeH264.class,
		RTPDePacketizerRFC3106MPEG4.class, RTPDePacketizerRFC2250MPEG2.class, RTPDePacketizerRFC2190H263.class,
		RTPDePacketizerVP8.class, RTPDePacketizerScreenCodec.class, RTPDePacketizerSorensonVideo3.class,
		RTPDePacketizerMPEG4LATM.class, RTPDePacketizerRFC2250MP3.class, RTPDePacketizerSpeex.class,
		RTPDePacketizerG711ALaw.class, RTPDePacketizerADPCM.class, RTPDePacketizerVorbis.class,
		RTPDePacketizerRFC3984H264.class, RTPDePacketizerMPEG4AAC.class};

	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public RTPDePacketizerList()
	{
		for (Class<?> c : DEPACKETIZERS)
			putDePacketizerItem(c.getSimpleName(), c.getName());
	}

	public void putDePacketizerItem(String name, String baseClass)
	{
		RTPDePacketizerItem item = new RTPDePacketizerItem(name, baseClass);
		try
		{
			item.setInstance((IRTPDePacketizer)Class.forName(baseClass).getDeclaredConstructor().newInstance());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerList.class).error("RTPDePacketizerList: " + baseClass + ": " + e.toString());
		}
		putDePacketizerItem(item);
	}

	public synchronized void putDePacketizerItem(RTPDePacketizerItem item)
	{
		dePacketizerItems.put(item.getName(), item);
		for (int i = DEPACKETIZERS.length - 2; i < DEPACKETIZERS.length; i++)
		{
			RTPDePacketizerItem catchAll = dePacketizerItems.remove(DEPACKETIZERS[i].getSimpleName());
			if (catchAll != null)
				dePacketizerItems.put(catchAll.getName(), catchAll);
		}
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized Set<String> getDePacketizerItemNames()
	{
		return new java.util.LinkedHashSet<String>(dePacketizerItems.keySet());
	}
}
