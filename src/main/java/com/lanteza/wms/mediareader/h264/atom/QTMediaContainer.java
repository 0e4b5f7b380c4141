/*
 * Top-level atom of a parsed file that holds its moov atom and, for fragmented files, one
 * QTFragmentTrakData per track id, created on first request. Fragment parsing fills these holders;
 * flush then hands each one to its track's sample table and empties the map, so flush belongs
 * after all fragments are read. The LinkedHashMap keeps tracks in the order they were first seen.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData ret = fragmentTrakData.get(trackId);
		if (ret == null)
		{
			ret = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(trackId, ret);
		}
		return ret;
	}

	/*
	 * once the whole file is parsed: the sample tables gathered from the fragments go to their tracks
	 */
	public void flush()
	{
		// Nothing is applied for unfragmented files or when no moov was set, and the collected
		// data then stays in the map.
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData trakData : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrakId());
			// A track id missing from the moov, or a track without mdia or minf, is skipped; its
			// data is still dropped by the clear below.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				trakData.apply(stbl);
		}
		fragmentTrakData.clear();
	}
}
