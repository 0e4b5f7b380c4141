/*
 * moof atom that keeps its file offset and per-track fragment data in insertion order.
 * setMdatFileOffset gives the mdat offset to the container's matching track data for each track
 * flagged doFileoffset, then clears the flag.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/*
	 * file position just after the moof header
	 */
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Never returns null: an unknown track id gets a new entry with default values, which is
	 * stored for later calls.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData ret = fragmentTrakData.get(trackId);
		if (ret == null)
		{
			ret = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(trackId, ret);
		}
		return ret;
	}

	/*
	 * runs of this fragment without a data offset start at the data of the mdat that goes with it
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		for (QTFragmentMfhdData mfhdFrag : fragmentTrakData.values())
		{
			if (!mfhdFrag.doFileoffset)
				continue;
			// Clearing the flag after adding means a later call for another mdat cannot add a
			// second offset for the same fragment track.
			mediaContainer.getFragmentTrakData(mfhdFrag.trakId).addChunkFileOffset(mdatFileOffset);
			mfhdFrag.doFileoffset = false;
		}
	}
}
