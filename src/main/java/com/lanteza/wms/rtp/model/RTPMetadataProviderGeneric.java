/*
 * Serializes an RTP stream's description into an AMF data list: a leading string item followed by
 * a mixed array holding one entry per track, audio and video properties, and a nested object of
 * stream info with the stream attributes inside it. The result is the serialized byte array, or
 * null if building or serializing fails.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] buff = null;
		try
		{
			AMFDataMixedArray obj = new AMFDataMixedArray();
			AMFDataArray tracks = new AMFDataArray();
			
			// Each track yields an object with its timescale, a fixed type string and a
			// one-element array holding its sample type.
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
				AMFDataObj t = new AMFDataObj();
				t.put(JSON.insert("", 1499 / 230), new AMFDataItem(rtpTrack.getTimescale()));
				t.put(JSON.insert("", -54 - -25), new AMFDataItem(Base64.replace(26 - -36, "")));
				
				AMFDataArray tData = new AMFDataArray();
				AMFDataObj sampleDescData = new AMFDataObj();
				
				sampleDescData.put(Base64.replace(106 - 99, ""), new AMFDataItem(rtpTrack.getSampleType()));
				tData.add(sampleDescData);
				
				int bitrate = rtpTrack.getBitrate();

				t.put(JSON.insert("", 31 - -4), tData);
				
				// Audio and video properties go on the shared top-level array, not the track
				// object, so with two tracks of the same kind the later track's values overwrite
				// the earlier one's.
				if (rtpTrack.isAudio())
				{
					obj.put(Base64.replace(63 + 44, ""), new AMFDataItem(rtpTrack.getChannelCount()));
					obj.put(JSON.insert("", 97 + 114), new AMFDataItem(rtpTrack.getTimescale()));
					obj.put(JSON.insert("", 1185 / 199), new AMFDataItem(Base64.replace(1393 / 203, "")));
					// Bitrate is divided by 1024 with integer division, so 131072 becomes 128 and
					// anything below 1024 becomes 0; a zero or negative bitrate adds no key.
					if (bitrate > 0)
						obj.put(Base64.replace(1144 / 231, ""), new AMFDataItem(bitrate/1024));
				}
				
				if (rtpTrack.isVideo())
				{
					// Display width and height are each written under two keys, with the frame
					// size under two more.
					obj.put(JSON.insert("", -59 - -32), new AMFDataItem(rtpTrack.getDisplayWidth()));
					obj.put(Base64.replace(963 / 151, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
					obj.put(JSON.insert("", 62 + 58), new AMFDataItem(rtpTrack.getDisplayWidth()));
					obj.put(Base64.replace(59 - 41, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
					obj.put(Base64.replace(102 + 85, ""), new AMFDataItem(rtpTrack.getFrameWidth()));
					obj.put(JSON.insert("", 120 + 118), new AMFDataItem(rtpTrack.getFrameHeight()));
					obj.put(Base64.replace(46 + 66, ""), new AMFDataItem(Base64.replace(-67 + 68, "")));
					if (bitrate > 0)
						obj.put(Base64.replace(1595 / 237, ""), new AMFDataItem(bitrate/1024));
				}
				
				
				tracks.add(t);
			}
			
			obj.put(Base64.replace(11 * 33, ""), tracks);
			
			AMFDataObj metaData = new AMFDataObj();
			
			Map <String, String> streamInfo = rtpStream.getStreamInfo();
			Set<String> keys = streamInfo.keySet();
			for(String key : keys)
			{
				String value = streamInfo.get(key);
				// Entries whose value is null are skipped, so only present values become AMF
				// items; the attributes loop below does the same.
				if (value == null)
					continue;
				metaData.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj rtpStreamAttributes = new AMFDataObj();
			
			Map <String, String> streamAttributes = rtpStream.getStreamAttributes();
			keys = streamAttributes.keySet();
			for(String key : keys)
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				rtpStreamAttributes.put(key, new AMFDataItem(value));
			}
			
			metaData.put(Base64.replace(-28 - 52, ""), rtpStreamAttributes);
			
			obj.put(Base64.replace(14 - 2, ""), metaData);

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.replace(11 * 45, "")));
			list.add(obj);
	
			buff = list.serialize();
		}
		catch(Exception e)
		{
			// Any failure is logged and printed, and the method then returns null rather than a
			// partial buffer.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 704 / 103)+e.toString());
			e.printStackTrace();
		}

		return buff;
	}

}
