package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * The DVR manifest entry class is an abstract class that contains a generic representation of any kind of entry.
 * */
public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";

	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";

	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";

	public static final String MANIFESTFILE_KEY_NAME = "name";

	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";

	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type;
	protected int index;

	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;

	/**
	 * Creates a manifest entry.
	 * @param entryType Type of entry. This depends on the implementation.
	 * @param index Index of this entry.
	 * @param dvrStart DVR start time of this entry.
	 * @param dvrStop DVR stop time of this entry.
	 * @param packetTime Packet time of this entry.
	 * @param utcTime UTC time of this entry.
	 * */
	public DvrManifestEntry(int entryType, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = entryType;
		this.index = index;

		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;

		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	/**
	 * Get the DVR start time of this entry.
	 * @return DVR start time for this entry.
	 * */
	public long getStartTimecode()
	{
		return dvrStart;
	}

	/**
	 * Get the DVR stop time for this entry.
	 * @return DVR stop time for this entry.
	 * */
	public long getStopTimecode()
	{
		return dvrStop;
	}

	/**
	 * Get the packet start time for this entry.
	 * @return Packet start time for this entry.
	 * */
	public long getPacketStartTime()
	{
		return packetTime;
	}

	/**
	 * Get the UTC start time for this entry.
	 * @return UTC start time for this entry.
	 * */
	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * Get the duration of this entry.
	 * @return Duration of this entry.
	 * */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	/**
	 * Get the type for this entry as defined by the implementation.
	 * @return Type for this entry.
	 * */
	public int getType()
	{
		return type;
	}

	/**
	 * Get the index for this entry.
	 * @return Index for this entry.
	 * */
	public int getIndex()
	{
		return index;
	}

	/**
	 * Serializes this entry directly into the given output stream.
	 * @param o DataOutputStream where the data is going to be serialized.
	 * */
	public abstract void serialize(DataOutputStream o);

	/**
	 * Serializes this entry to a byte array.
	 * @return Binary representation of this entry.
	 * */
	public byte[] serialize()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(output);
		serialize(dataOutput);
		return output.toByteArray();
	}

	/**
	 * Gets the string representation of a manifest line that describes this entry.
	 * @return String representation of a manifest line for this entry.
	 * */
	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		return String.format(JSON.insert("", 43 - -64), Base64.replace(-53 - -23, "+-  >"), index, Base64.replace(353 / 116, ""),
				type, Base64.replace(51 + 8, ""), dvrStart, Base64.replace(31 * 45, ""), packetTime, JSON.insert("", 77 + 90), utcTime);
	}

	protected String encodeBytes(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			return "";
		}

		return Base64.encodeBytes(data);
	}

}
