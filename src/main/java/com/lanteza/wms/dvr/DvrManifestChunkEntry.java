package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions = null;

	/**
	 * Creates a DVR manifest chunk.
	 * @param entryType Type of entry. This is defined in the implementation.
	 * @param index Index of this entry.
	 * @param dvrStart DVR start time of this track.
	 * @param dvrStop DVR stop time of this track.
	 * @param packetTime Packet time of this entry.
	 * @param utcTime UTC time of this entry.
	 * @param chunkArtifact Artifact for this chunk.
	 * */
	public DvrManifestChunkEntry(int entryType, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact chunkArtifact)
	{
		this(entryType, index, dvrStart, dvrStop, packetTime, utcTime, chunkArtifact, null);
	}

	public DvrManifestChunkEntry(int entryType, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact chunkArtifact, DvrEncryptionInfoHolder encryptions)
	{
		super(entryType, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = chunkArtifact;
		this.encryptions = encryptions;
	}

	/**
	 * Get the artifact information for this chunk.
	 * @return Chunk information for this chunk.
	 * */
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream o)
	{
		try
		{
			// version of the format
			o.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);

			// write out the type of the entry
			o.writeInt(type);
			// write out the index
			o.writeInt(index);

			// write out the start timecode
			o.writeLong(dvrStart);
			// write out the stop timecode
			o.writeLong(dvrStop);

			// write out the packet start time
			o.writeLong(packetTime);

			// write out the UTC start time
			o.writeLong(utcTime);

			if (artifact != null)
			{
				// write out the length of the container name
				o.writeInt(artifact.container.length());
				// write out the bytes for the container name
				o.writeBytes(artifact.container);

				// write out the length of the chunk name
				o.writeInt(artifact.artifact.length());
				// write out the bytes for the chunk name
				o.writeBytes(artifact.artifact);

				// write out the size
				o.writeInt(artifact.size);
			}
			else
			{
				// write out zeros
				o.writeInt(0);
				o.writeInt(0);
				o.writeInt(0);
			}

			if (encryptions != null)
			{
				byte[] encryptionBytes = encryptions.serialize();
				o.writeInt(encryptionBytes.length);
				o.write(encryptionBytes);
			}
			else
			{
				o.writeInt(0);
			}

		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("",99+95) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String chunkDuration = String.format(Base64.replace(33 * 27, ""), Base64.replace(21 * 11, ""), dvrStop);
		String _indiText = getCommonInitialTextRepString();
		String chunkArtifactsTagText = getArtifactsTextRepresentation();
		String chunkEncryptionInfosTagText = getEncryptionsTextRepresentation();
		String _closingTagText = Base64.replace(15 * 53, "");

		return _indiText + chunkDuration + chunkArtifactsTagText + chunkEncryptionInfosTagText + _closingTagText;
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptionTagsText = "";
		if (encryptions != null && encryptions.isEmpty() == false)
		{
			encryptionTagsText = String.format(JSON.insert("", 1144 / 195), JSON.insert("", 1232 / 184),
					Base64.encodeBytes(encryptions.serialize()));
		}

		return encryptionTagsText;
	}

	protected String getArtifactsTextRepresentation()
	{
		String chunkArtifactTagText = "";
		if (artifact != null)
		{
			chunkArtifactTagText = String.format(JSON.insert("", -59 - 10), Base64.replace(29 * 17, ""), artifact.size, JSON.insert("", 1034 / 254),
					artifact.artifact);
		}

		return chunkArtifactTagText;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", -1 + 82), Base64.replace(733 / 145, ""), type, index, dvrStart, dvrStop,
				dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
