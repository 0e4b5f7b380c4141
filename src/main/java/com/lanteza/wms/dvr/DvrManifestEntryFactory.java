/*
 * Rebuilds one manifest entry from its binary form: a version byte, an int type, then fields whose
 * layout depends on the type. Type 0 becomes a metadata entry, 998 a time-map entry, 8, 9 and 18 a
 * chunk entry, and 999 a codec entry. A version above 1 adds packet and UTC times, which otherwise
 * stay 0. An unknown type, a type-0 record with no metadata, or any read failure gives null. The
 * byte order read here has to match what each entry's serialize method writes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrManifestEntry deserialize(ByteBuffer inputBuffer)
	{
		try
		{
			// The version only decides whether the packet and UTC time fields are present. It is
			// never checked against an upper bound.
			byte version = inputBuffer.get();
			// read out the type of the entry
			int recordTypeIndentifier = inputBuffer.getInt();

			switch (recordTypeIndentifier)
			{
				// Type 0 carries a start time but no stop time.
				case 0:
				{
					int index = inputBuffer.getInt();

					long dvrStartTime = inputBuffer.getLong();

					long utcStartTime = 0;

					long packetStartTime = 0;

					if (version > 1)
					{
						// version two : packet start time
						packetStartTime = inputBuffer.getLong();
						// version two : utc start time
						utcStartTime = inputBuffer.getLong();
					}

					byte[] vBytes = null;
					int vLen = inputBuffer.getInt();
					String containerName = null;
					// A zero length leaves the name null, and the chunk serializer writes zeros
					// when it has no artifact.
					if (vLen > 0)
					{
						vBytes = new byte[vLen];
						inputBuffer.get(vBytes, 0, vLen);
						containerName = new String(vBytes);
					}

					byte[] cBytes = null;
					int cLen = inputBuffer.getInt();
					String chunkName = null;
					if (cLen > 0)
					{
						cBytes = new byte[cLen];
						inputBuffer.get(cBytes, 0, cLen);
						chunkName = new String(cBytes);
					}

					// get the size of the artifact if present
					int chunkSize = inputBuffer.getInt();

					// if arifacts were present, we should have containers and names
					DvrChunkArtifact chunkArtifact = null;
					// An artifact is built only when both names are non-empty. Otherwise the size
					// that was read is dropped.
					if (containerName != null && chunkName != null)
					{
						chunkArtifact = new DvrChunkArtifact(containerName, chunkName, chunkSize);
					}

					int bytesSize = inputBuffer.getInt();
					// Without a metadata payload the whole record yields null, even though its
					// earlier fields were read successfully.
					if (bytesSize > 0)
					{
						byte[] metaDataBytes = new byte[bytesSize];
						inputBuffer.get(metaDataBytes, 0, bytesSize);
						return new DvrManifestOnMetadataEntry(index, dvrStartTime, packetStartTime, utcStartTime, chunkArtifact, metaDataBytes);
					}
					else
					{
						return null;
					}
				}
				// For version above 1, the time-map layout puts an int chunk index before the
				// packet and UTC times, unlike the other types.
				case 998:
				{
					int index = inputBuffer.getInt();
					long dvrStart = inputBuffer.getLong();
					long packetStartTime = 0;
					long utcTime = 0;
					int chunkIndex = 0;
					if (version > 1)
					{
						chunkIndex = inputBuffer.getInt();
						packetStartTime = inputBuffer.getLong();
						utcTime = inputBuffer.getLong();
					}

					byte[] vBytes = null;
					int vLen = inputBuffer.getInt();
					TimeMapRecord timeMapRecord = null;
					if (vLen > 0)
					{
						vBytes = new byte[vLen];
						inputBuffer.get(vBytes, 0, vLen);
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(vBytes, 0, vBytes.length);
					}

					return new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetStartTime, utcTime, timeMapRecord);
				}

				// The three types share one layout. The type read from the buffer is passed to the
				// entry, so it keeps its specific value.
				case 8:
				case 9:
				case 18:
				{
					int index = inputBuffer.getInt();

					long dvrStartTime = inputBuffer.getLong();

					long dvrStopTime = inputBuffer.getLong();

					long utcStartTime = 0;

					long packetStartTime = 0;

					// For a version 2 chunk, the fixed part is 1 + 4 + 4 + 8 + 8 + 8 + 8 = 41
					// bytes before the container length. Version 1 omits the last two longs,
					// giving 25 bytes.
					if (version > 1)
					{
						// version two : packet start time
						packetStartTime = inputBuffer.getLong();
						// version two : utc start time
						utcStartTime = inputBuffer.getLong();
					}

					byte[] vBytes = null;
					int vLen = inputBuffer.getInt();
					String containerName = null;
					if (vLen > 0)
					{
						vBytes = new byte[vLen];
						inputBuffer.get(vBytes, 0, vLen);
						containerName = new String(vBytes);
					}

					byte[] cBytes = null;
					int cLen = inputBuffer.getInt();
					String chunkName = null;
					if (cLen > 0)
					{
						cBytes = new byte[cLen];
						inputBuffer.get(cBytes, 0, cLen);
						chunkName = new String(cBytes);
					}

					// get the size of the artifact if present
					int chunkSize = inputBuffer.getInt();

					// if arifacts were present, we should have containers and names
					DvrChunkArtifact chunkArtifact = null;
					if (containerName != null && chunkName != null)
					{
						chunkArtifact = new DvrChunkArtifact(containerName, chunkName, chunkSize);
					}

					DvrEncryptionInfoHolder dvrEncryptionHolder = null;

					// get the length of the serialized encryption structure.
					int dvrEncryptionsLength = inputBuffer.getInt();
					// The encryption block is length-prefixed and copied out in full first, so the
					// outer buffer stays aligned even if the holder fails to parse it. The holder
					// logs its own errors and keeps whatever entries it has read.
					if (dvrEncryptionsLength > 0)
					{
						byte[] encryptionBytes = new byte[dvrEncryptionsLength];

						// read in the serialized encryption info
						inputBuffer.get(encryptionBytes, 0, encryptionBytes.length);

						//reconstitute the dvrEncryptionInfo structure...
						dvrEncryptionHolder = new DvrEncryptionInfoHolder();
						dvrEncryptionHolder.deserialize(encryptionBytes);
					}

					DvrManifestChunkEntry y = new DvrManifestChunkEntry(recordTypeIndentifier, index, dvrStartTime, dvrStopTime,
							packetStartTime, utcStartTime, chunkArtifact, dvrEncryptionHolder);

					return y;
				}

				// A codec entry has no stop time, and its constructor sets stop equal to start.
				// Video is read before audio, the same order DvrManifestCodecEntry.serialize
				// writes them.
				case 999:
				{
					int index = inputBuffer.getInt();
					long dvrStartTime = inputBuffer.getLong();

					long utcStartTime = 0;

					long packetStartTime = 0;

					if (version > 1)
					{
						// version two : packet start time
						packetStartTime = inputBuffer.getLong();
						// version two : utc start time
						utcStartTime = inputBuffer.getLong();
					}

					MediaCodecInfoVideo octVideo = null;

					byte[] octVideoBytes = null;
					int octVideoLen = inputBuffer.getInt();
					if (octVideoLen > 0)
					{
						octVideoBytes = new byte[octVideoLen];
						inputBuffer.get(octVideoBytes, 0, octVideoLen);
						octVideo = new MediaCodecInfoVideo();
						octVideo.deserialize(octVideoBytes, 0, octVideoBytes.length);
					}

					MediaCodecInfoAudio octAudio = null;

					byte[] octAudioBytes = null;
					int octAudioLen = inputBuffer.getInt();
					if (octAudioLen > 0)
					{
						octAudioBytes = new byte[octAudioLen];
						inputBuffer.get(octAudioBytes, 0, octAudioLen);
						octAudio = new MediaCodecInfoAudio();
						octAudio.deserialize(octAudioBytes, 0, octAudioBytes.length);
					}

					DvrManifestCodecEntry y = new DvrManifestCodecEntry(index, dvrStartTime, packetStartTime, utcStartTime, octAudio, octVideo);
					return y;
				}

				default:
				{
					return null;
				}
			}
		}
		catch (Exception e)
		{
			// Truncated input surfaces here as a BufferUnderflowException from the ByteBuffer
			// reads. It is logged and turned into a null result.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace(15 * 61, "") + e.toString());
			e.printStackTrace();
			return null;
		}
	}

}
