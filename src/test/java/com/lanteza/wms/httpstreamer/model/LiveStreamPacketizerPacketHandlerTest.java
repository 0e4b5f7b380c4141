/*
 * Drives LiveStreamPacketizerPacketHandler with hand-built holders and packets to check what
 * resetStream changes: where the next chunk starts, and whether data timecodes may go back down. A
 * dynamic proxy stands in for the chunk writer and records only the startChunk and endChunk calls.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LiveStreamPacketizerPacketHandlerTest
{
	/**
	 * Gives each holder the codec that matches the handler fields set below for its type. Only
	 * type 9 is marked key, so chunks can break only at those holders; the second timecode is the
	 * first times 90.
	 */
	private static LiveStreamPacketizerPacketHolder holder(int type, long timecode)
	{
		LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(null, type, type == 9 ? 7 : 10, false, timecode, timecode * 90);
		holder.setKey(type == 9);
		return holder;
	}

	@Test
	void resetStreamBreaksChunkAtNextKeyFrame()
	{
		List<String> calls = new ArrayList<String>();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler()
		{
			{
				videoCodec = 7;
				audioCodec = 10;
			}
		};
		// Every writer method that returns boolean answers true and every other method answers
		// null. Each recorded name is followed by the call's last argument, which the assertion
		// shows is a timecode.
		handler.setChunkWriter((ILiveStreamPacketizerChunkWriter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILiveStreamPacketizerChunkWriter.class}, (proxy, method, args) -> {
			if (method.getName().matches("startChunk|endChunk"))
				calls.add(method.getName() + args[args.length - 1]);
			return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
		}));
		handler.startStream(null);
		// Key and non-key holders at 0, 1000, 2000 and 3000 keep a single chunk open, so only
		// startChunk0 is recorded before the reset.
		for (long timecode = 0; timecode < 4000; timecode += 1000)
		{
			handler.handleHolder(null, holder(9, timecode));
			handler.handleHolder(null, holder(8, timecode));
		}
		// After resetStream, the key holder at 4000 ends the open chunk and starts a new one at
		// that same timecode.
		handler.resetStream(null);
		handler.handleHolder(null, holder(9, 4000));
		handler.handleHolder(null, holder(8, 4000));
		assertEquals(Arrays.asList("startChunk0", "endChunk4000", "startChunk4000"), calls);
	}

	@Test
	void resetStreamLetsDataStartLowerAgain()
	{
		List<Long> handled = new ArrayList<Long>();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler()
		{
			{
				// codecIsLocked is preset, and handleHolder is overridden so it only records the
				// timecode of each holder it receives.
				codecIsLocked = true;
			}

			@Override
			public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
			{
				handled.add(holder.getTimecode());
			}
		};
		// The second packet's timecode 0 is below the first packet's 5000. The reset between them
		// must let it through, so both 5000 and 0 are expected.
		for (long timecode : new long[] {5000, 0})
		{
			AMFPacket packet = new AMFPacket(18, 0, 1);
			packet.addData(new byte[] {2}, 0, 1);
			packet.setAbsTimecode(timecode);
			handler.handlePacket(null, packet, false);
			handler.resetStream(null);
		}
		assertEquals(Arrays.asList(5000L, 0L), handled);
	}
}
