/*
 * Accepts an overlay frame for a numbered slot.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);
}
