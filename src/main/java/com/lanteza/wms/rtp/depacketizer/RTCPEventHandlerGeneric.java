/*
 * Turns RTCP SDES items into a data packet on the track's media stream. onSDES copies each item
 * into a mixed array and serializes it behind a leading string item. Under the RTP stream's stream
 * lock, it writes the bytes at the later of the stream's audio and video timecodes. Nothing is
 * written when SDES events are off for the stream or the stream is null, and any exception is
 * logged and swallowed.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify {

	private IRTPTimecodeProvider timecodeProvider = null;

	public RTCPEventHandlerGeneric() {
		super();
	}

	/*
	 * optional - sets the timecode provider for this handler
	 */
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider) {
		this.timecodeProvider = timecodeProvider;
	}

	/*
	 * SDES event handler for IRTCPEventNotify
	 */
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items) {
		try {
			if (track.getRTPStream().isSendSDESEvents()) {
				AMFDataMixedArray metaData = new AMFDataMixedArray();
				for (String key : items.keySet()) {
					metaData.put(key, new AMFDataItem(items.get(key)));
				}

				AMFDataList returnData = new AMFDataList();
				returnData.add(new AMFDataItem(Base64.replace(55 - 20, "")));
				returnData.add(metaData);
				byte[] dataBytes = returnData.serialize();

				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null) {
					if (dataBytes != null) {
						synchronized(track.getRTPStream().getStreamLock())
						{
							long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());		// get the latest timecode
							// When both timecodes are zero or negative, the serialized SDES data
							// is dropped rather than written at time zero.
							if (timecode > 0) {
								stream.setDataType(18);
								// Type, timecode and size are set before startDataPacket, and the
								// bytes are added after it.
								stream.setDataTC(timecode, true);
								stream.setDataSize(dataBytes.length);
								stream.startDataPacket();
								stream.addDataData(dataBytes, 0, dataBytes.length);
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(com.lanteza.util.JSON.insert("", 63*31) + e.toString());
			e.printStackTrace();
		}
	}
}
