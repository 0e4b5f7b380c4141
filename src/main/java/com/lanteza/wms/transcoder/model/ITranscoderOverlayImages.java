/*
 * Accepts an overlay image frame for a numbered slot.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayImage);
}
