/*
 * Atom that can carry a PlayReadyTrackInfo, which is null until set; both constructors copy the
 * base atom fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomsinf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
