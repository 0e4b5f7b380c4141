/*
 * Checks that the live caption provider reads an ingested AMF data packet as a caption only when
 * it holds a method name followed by an object. A metadata packet of two strings leaves the
 * timed-text representation with no languages. A packet holding a name and an object adds one
 * language key.
 */
package com.lanteza.wms.timedtext.live.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

import org.junit.jupiter.api.Test;

public class LiveCaptionProviderOnTextDataTest
{
	/**
	 * Serializes the AMF list into the packet's data buffer, which is the form onIngestDataPacket
	 * is handed.
	 */
	private static AMFPacket dataPacket(AMFDataList list)
	{
		AMFPacket packet = new AMFPacket();
		packet.setDataBuffer(list.serialize());
		return packet;
	}

	@Test
	public void onlyNameAndObjectPacketsAreReadAsCaptions()
	{
		LiveCaptionProviderOnTextData provider = new LiveCaptionProviderOnTextData();
		AMFDataList metaData = new AMFDataList();
		metaData.add("@setDataFrame");
		metaData.add("onMetaData");
		provider.onIngestDataPacket(dataPacket(metaData));
		assertEquals(0, provider.getTimedTextRepresentation().getLanguageKeys().size());

		// the method name and the caption's keys are the provider's default (empty) names
		AMFDataList caption = new AMFDataList();
		caption.add("");
		AMFDataObj obj = new AMFDataObj();
		obj.put("", "hello");
		caption.add(obj);
		provider.onIngestDataPacket(dataPacket(caption));
		assertEquals(1, provider.getTimedTextRepresentation().getLanguageKeys().size());
	}
}
