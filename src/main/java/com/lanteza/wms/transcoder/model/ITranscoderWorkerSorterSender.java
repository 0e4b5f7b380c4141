/*
 * Receives packets released by the packet sorter, routed by type. The sorter in this package
 * ignores the boolean results.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
	public boolean addVideo(TranscoderPacketSorterHolder holder);
	public boolean addAudio(TranscoderPacketSorterHolder holder);
	public boolean addData(TranscoderPacketSorterHolder holder);
}
