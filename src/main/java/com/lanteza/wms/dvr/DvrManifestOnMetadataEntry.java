/*
 * A manifest entry that carries a metadata payload plus an optional chunk artifact, and can be
 * written either as a binary record or as a manifest text line. serialize writes a fixed field
 * order with length prefixes, so a reader can skip absent parts. getManifestRepresentation builds
 * the text from the superclass's common prefix, the stop index, the artifact description and the
 * encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry>	logClass	= DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact								artifact		= null;

	protected byte[]										data			= null;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long timecode, long packetTimecode, long utcTimecode, DvrChunkArtifact art, byte[] data)
	{
		// Passes 0 as the first superclass argument and timecode for two consecutive parameters.
		super(0, index, timecode, timecode, packetTimecode, utcTimecode);

		this.artifact = art;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Record version byte 2. The fields then follow as type, index, dvrStart, packetTime
			// and utcTime.
			dos.writeByte(2);

			dos.writeInt(this.type);
			dos.writeInt(this.index);

			dos.writeLong(this.dvrStart);
			dos.writeLong(this.packetTime);
			dos.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes emits one byte per char, so each length() prefix matches the number
				// of bytes written after it.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// Without an artifact, both string lengths and the size are written as zero, which
				// keeps the record shape fixed.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			// Null and empty payloads are written the same way, as a zero length with no bytes.
			if (data != null && data.length > 0)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace(37 + 64, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String stopIndex = String.format(Base64.replace(38 + 16, ""), Base64.replace(43 * 23, ""), dvrStop);
		String artenrep = getArtifactsTextRepresentation();

		// The payload goes into the text through encodeBytes, not as raw bytes.
		String data = String.format(Base64.replace(912 / 206, ""), JSON.insert("", 555 / 173), encodeBytes(this.data));

		String retval = getCommonInitialTextRepString() + stopIndex + artenrep + data + JSON.insert("", 43 + 98);

		return retval;
	}

	protected String getArtifactsTextRepresentation()
	{
		String rep = "";

		// With no artifact, this part of the text stays empty.
		if (artifact != null)
		{
			rep = String.format(Base64.replace(11 * 37, ""), JSON.insert("", -95 + 118), artifact.size, Base64.replace(116 - 67, ""), artifact.artifact);
		}

		return rep;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", -5 - 57), JSON.insert("", 375 / 94), type, index, dvrStart, artifact, data.length);
	}
}
