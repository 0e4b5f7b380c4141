/*
 * Read-only view of parsed video configuration: coded and display size, frame rate, codec, profile
 * and level.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();
	public int getFrameHeight();
	public int getDisplayWidth();
	public int getDisplayHeight();
	public double getFrameRate();
	public int getCodec();
	public int getProfile();
	public int getLevel();
}
