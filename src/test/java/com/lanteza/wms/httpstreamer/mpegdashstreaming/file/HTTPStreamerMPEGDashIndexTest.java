/*
 * Checks that both the file index and the live MPEG-DASH index map a bitrate string back to the
 * stream name of the item that holds that bitrate. Each index is subclassed so that
 * adjustStreamName returns its input, which makes the expected name exactly the one set on the
 * item.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class HTTPStreamerMPEGDashIndexTest
{
	@Test
	public void bitrateLooksUpTheIndexedItem()
	{
		HTTPStreamerMPEGDashIndex index = new HTTPStreamerMPEGDashIndex()
		{
			protected String adjustStreamName(String streamName)
			{
				return streamName;
			}
		};
		HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(index);
		item.setStreamName("low.mp4");
		item.setBitrate(500000);
		// One item goes straight into the items map, and the string "500000" must match its
		// bitrate of 500000.
		index.items.put(new HashMap<String, String>(), item);
		assertEquals("low.mp4", index.bitrateStrToStreamName("500000"));
	}

	@Test
	public void liveBitrateLooksUpTheIndexedItem()
	{
		HTTPStreamerMPEGDashLiveIndex index = new HTTPStreamerMPEGDashLiveIndex()
		{
			protected String adjustStreamName(String streamName)
			{
				return streamName;
			}
		};
		HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(index);
		item.setStreamName("low");
		item.setBitrate(500000);
		index.items.put(new HashMap<String, String>(), item);
		assertEquals("low", index.bitrateStrToStreamName("500000"));
	}
}
