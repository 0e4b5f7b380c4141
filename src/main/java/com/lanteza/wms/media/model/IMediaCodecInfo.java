/*
 * Describes a track's codec and its configuration bytes, and can write itself into and read itself
 * from a caller's byte array at an offset, sized through getSerializeSize.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public byte[] getCodecConfig();
	public int getSerializeSize();
	public int serialize(byte[] data, int offset);
	public int deserialize(byte[] data, int offset, int length);
	public String toCodecsStr();
}
