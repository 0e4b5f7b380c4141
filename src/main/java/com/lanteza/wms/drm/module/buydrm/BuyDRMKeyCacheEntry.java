/*
 * Bean for one cached key lookup: a timecode, content id, media id and the resulting
 * PlayReadyKeyInfo.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	/**
	 * timecode is public as well as reachable through its getter and setter, so it can be changed
	 * either way.
	 */
	public long timecode = 0;
	private String contentId = null;
	private String mediaId = null;
	private PlayReadyKeyInfo keyInfo = null;

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
}
