/*
 * Supplies session description data for a media caster's stream. Its calls are init, a lookup by
 * application instance, stream name and hint id (given a session handler), session start and stop
 * callbacks for an RTPSession, and a doIdle check that returns a boolean.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int hintID, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
	public boolean doIdle(MediaCaster mediaCaster);
}
