/*
 * Holds the parsed fields of a track header atom: id, raw creation and modification times,
 * duration, layer, alternate group, volume, width, height and flag bits. Both constructors pass
 * position and size values up to QTAtom. The creation and modification setters also recompute the
 * matching Date, so the Date getters reflect the raw times only after those setters run. toString
 * joins the base type, offset and size with the id, duration, dates, width and height.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Starts at -1 rather than 0, and stays there until setTrackId runs.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Both Date fields default to the time the object was built, not to the date of the zero raw
	 * times, until their setters are called.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String type, long position, long size, long dataSize)
	{
		super(type, position, size, dataSize);
	}

	public QTAtomtkhd(QTAtom parentAtom)
	{
		super(parentAtom.type, parentAtom.offset, parentAtom.size, parentAtom.headerSize);
	}
	
	public String toString()
	{
		return JSON.insert("TRF|fg\u007fgej/kekcq/",1165/232) + super.type + JSON.insert(")&hnoynx7",1060/195) + super.offset
			+ Base64.replace(51*33,"?4f\u007fm}#") + super.size + Base64.replace(818/188,"$qtfkbCo6") + trackId + JSON.insert("5rbjxnrss$",-35-(-56))
			+ duration + Base64.replace(9*47,"'k{ojxdaaDx\u007fv.") + creationDate + Base64.replace(1444/228,"&jgmcmeno{y~|G}xs-")
			+ modificationDate + JSON.insert("}*-!\")\u0014-!2/r",11*55) + trackWidth + JSON.insert("+x\u007fol{Ywzs}b-",63-52)
			+ trackHeight + "}";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}
	
	public void setCreationTime(long creationTime)
	{
		// The 1000L factor turns seconds into milliseconds in long arithmetic; for example a raw
		// 2082844800 gives Date(0), and smaller raw values give negative milliseconds, meaning
		// dates before 1970.
		this.creationTime = creationTime;
		// (seconds since 1/1/1904) - (seconds from 1/1/1904 to 1/1/1970)
		this.creationDate = new Date((this.creationTime - 2082844800L) * 1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// (seconds since 1/1/1904) - (seconds from 1/1/1904 to 1/1/1970)
		this.modificationDate = new Date((this.modificationTime - 2082844800L) * 1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long width)
	{
		this.trackWidth = width;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long height)
	{
		this.trackHeight = height;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Each flag test masks one bit on its own, so with flags 0x03 the enabled and in-movie tests
	 * return true while the preview (0x04) and poster (0x08) tests return false.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 0x01) == 0x01;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x02) == 0x02;
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 0x04) == 0x04;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x08) == 0x08;
	}
}
