/*
 * A manifest entry that maps a chunk index to a time-map record, with the same two outputs as the
 * other manifest entries: a binary record and a manifest text line. The chunk index is kept as
 * oindex and is written between dvrStart and packetTime, so this binary layout differs from the
 * metadata entry's. The time-map record writes its own bytes, and they are embedded with a length
 * prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry>	logClass	= DvrManifestTimeMapEntry.class;

	private TimeMapRecord								timeMap	= null;

	private int											oindex	= 0;

	public DvrManifestTimeMapEntry(int type, int oindex, long timecode, long packetTimecode, long utcTimecode, TimeMapRecord tm)
	{
		// The constant 998 and the constructor's type argument fill the first two superclass
		// parameters, in that order.
		super(998, type, timecode, timecode, packetTimecode, utcTimecode);

		this.oindex = oindex;
		this.timeMap = tm;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMap;
	}

	public int getChunkIndex()
	{
		return oindex;
	}

	@Override
	public String getManifestRepresentation()
	{
		// Reads timeMap with no null check, so this method needs a time map, even though serialize
		// accepts a null one.
		String stopIndex = String.format(Base64.replace(27 + 100, ""), Base64.replace(47 * 23, ""), this.oindex, Base64.replace(61 * 21, ""), this.timeMap.dvrTime);
		String time = "";
		// The name part is added only when the record has a non-empty name.
		if (!StringUtils.isEmpty(this.timeMap.name))
		{
			time = String.format(Base64.replace(24 - 63, ""), Base64.replace(127 - 52, ""), this.timeMap.name);
		}

		String retval = getCommonInitialTextRepString() + stopIndex + time + Base64.replace(19 + 41, "");

		return retval;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2);

			dos.writeInt(this.type);
			dos.writeInt(this.index);

			dos.writeLong(this.dvrStart);
			dos.writeInt(this.oindex);
			dos.writeLong(this.packetTime);
			dos.writeLong(utcTime);

			// A missing time map is written as length zero with no bytes after it.
			if (timeMap == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The record serializes into a buffer sized by getSerializeSize, and that same
				// size is written as the length prefix.
				int tmlen = timeMap.getSerializeSize();
				byte[] tmbuf = new byte[tmlen];
				timeMap.serialize(tmbuf, 0);

				dos.writeInt(tmlen);
				dos.write(tmbuf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(31 * 15, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace(71 - 50, ""), Base64.replace(58 - -31, ""), type, index, dvrStart, oindex, timeMap);
	}
}
