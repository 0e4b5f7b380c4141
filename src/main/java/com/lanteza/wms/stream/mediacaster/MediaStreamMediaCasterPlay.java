/*
 * Plays a live stream through the media caster stream map instead of reading the parent stream
 * directly. init must run first: it picks the caster type, the application instance's
 * MediaCasterStreamMap and the vhost's caster definition that the other methods use. When the
 * parent is marked for media caster play, startPlay and switchPlay register this player before
 * delegating, and close unregisters it after delegating. Both play methods swap the parent for the
 * stream stored under the parent's caster id.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{				
	/**
	 * Default caster type, which is also the key for the mediaCasterDef lookup. init keeps it
	 * unless the parent's properties give a value for that property.
	 */
	protected String mediaCasterType = JSON.insert("", 496/95);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams =  null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap mediastreammap)
	{
		super.init(stream, mediastreammap);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(JSON.insert("", 227/54), mediaCasterType);
		
		IApplicationInstance appInstance = mediastreammap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged, so the later register and unregister calls receive
		// null.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.replace(55*35,"") + mediaCasterType);
		}
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.replace(1230/215,""));
		// Registers before super.startPlay, so the stream map knows this player before playback
		// starts.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.insert("", 647/203));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.insert("", 848/139));
		// Unregisters after super.close, the reverse of the register-then-play order.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	// plays from the stream registered under the parent's mediacaster id
	public int play(OutputStream out, AMFObj command, AMFObj response, AMFObj args, long[] sendBytes) 
	{
		IMediaStream parentStream = getParent();
		// The lookup key is built from the parent's name, packetizer and repeater, and the stream
		// is fetched from the parent's own stream map.
		String mappedStreamName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream parentStreamMapped = getParent().getStreams().getStream(mappedStreamName);

		// With no stream under that key nothing is played, and 0 is returned without calling the
		// superclass.
		if (parentStreamMapped == null)
			return 0;
		
		return super.play(parentStreamMapped, out, command, response, args, sendBytes);
	}

	// plays from the stream registered under the parent's mediacaster id
	public boolean play() 
	{
		IMediaStream parentStream = getParent();
		String mappedStreamName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream parentStreamMapped = getParent().getStreams().getStream(mappedStreamName);
		
		// Same lookup as above; a missing mapped stream gives false and the superclass is not
		// called.
		if (parentStreamMapped == null)
			return false;

		return super.play(parentStreamMapped);
	}
}
