/*
 * Converts the bytes of one data-track sample, taken from a buffer at a given offset and size,
 * into a new byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] data, int offset, int size);
}
