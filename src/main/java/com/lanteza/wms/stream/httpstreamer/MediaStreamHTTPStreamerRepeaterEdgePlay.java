/*
 * A live play stream that registers itself with the application's media caster stream map while it
 * plays. init picks the media caster type, either the default or one read from the parent's
 * properties, and looks up that type's definition on the virtual host. Start, switch and close
 * register or unregister this player only when the parent is in media caster play mode, so init
 * must run before any of them.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * The default type, used unless the parent's properties name another one.
	 */
	protected String mediaCasterType = JSON.insert("", 7 * 3);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);

		WMSProperties props = this.getParent().getProperties();
		if(props != null)
			mediaCasterType = props.getPropertyStr(JSON.insert("", -62 - 42), mediaCasterType);

		IApplicationInstance appInst = parent.getAppInstance();
		mediaCasterStreams = appInst.getMediaCasterStreams();

		// If the type has no definition, init only logs an error and finishes, leaving
		// mediaCasterDef null for later register and unregister calls.
		mediaCasterDef = appInst.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if(mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.insert("", 6 - -16) + mediaCasterType);
		}
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.replace(96 + 65, ""));

		// Registration comes before the base class starts playback.
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.startPlay();
	}
	
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.insert("", 297 / 48));
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.insert("", 584 / 87));
		super.close();

		// Unregistration comes after the base close, using the same definition that was used to
		// register.
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
