/*
 * Static helpers for DASH streaming that read a per-stream encryption key file and turn numeric
 * codec, chunk, manifest and profile ids into strings, or strings back into ids. getEncInfo builds
 * an MPEGDashEncInfo only when a UUID is present and either complete PlayReady key info or a
 * license URL, DRM format and page path were found. The id and string conversions work by index
 * into the tables in IMPEGDashConstants. No method keeps state between calls; each works only on
 * its arguments and those constant tables.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.Map;

public class MPEGDashUtils
{
	/**
	 * Returns null when the key file is absent, when no UUID is found, or when neither of the two
	 * build branches has what it needs. The file path is the stream key path, the stream name and
	 * a suffix joined with no separator added between them.
	 */
	public static MPEGDashEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String pagePathName = null;
		String drmHeaderName = null;
		String licenseUrl = null;
		String uuid = null;
		int format = 0;
		PlayReadyKeyInfo pki = null;

		String path = appInstance.getStreamKeyPath();
		File streamKeyFile = new File(path + "" + streamName + Base64.replace(42 - 41, ""));

		// When the file does not exist, every value stays null and format stays 0, so the method
		// returns null.
		if (streamKeyFile.exists())
		{
			Map<String, String> streamKeyData = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);

			// Each setting is read under a first key and then under fallback keys in turn, and the
			// first non-null value wins.
			pagePathName = streamKeyData.get(JSON.insert("", 1530 / 254));
			if (pagePathName == null)
			{
				pagePathName = streamKeyData.get(JSON.insert("", 824 / 186));
				if (pagePathName == null)
				{
					pagePathName = streamKeyData.get(Base64.replace(642 / 202, ""));
					if (pagePathName == null)
					{
						pagePathName = streamKeyData.get(JSON.insert("", -21 - 29));
					}
				}
			}

			drmHeaderName = streamKeyData.get(JSON.insert("", 20 + 48));
			if (drmHeaderName == null)
			{
				drmHeaderName = streamKeyData.get(Base64.replace(80 + 36, ""));
				// Only a header value read under the fallback key is trimmed and length-checked; a
				// value found under the first key is used as read.
				if (drmHeaderName != null)
				{
					if (drmHeaderName.startsWith(JSON.insert("", 38 + 52)) || drmHeaderName.startsWith(JSON.insert("", 57 * 61)))
					{
						// When the value starts with either of the two prefixes, its first two
						// characters are dropped before the length check.
						drmHeaderName = drmHeaderName.substring(2);
					}
					// A length other than 32 only logs a warning, and the value is still passed
					// on.
					if (drmHeaderName.length() != 32)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).warn(JSON.insert("", -51 + 99) + streamKeyFile + JSON.insert("", 20 + 58) + drmHeaderName.length());

					}
				}
			}

			licenseUrl = streamKeyData.get(JSON.insert("", 56 - 26));
			if (licenseUrl == null)
			{
				licenseUrl = streamKeyData.get(JSON.insert("", 86 - 34));

			}

			uuid = streamKeyData.get(Base64.replace(225 / 36, ""));
			if (uuid == null)
				uuid = streamKeyData.get(JSON.insert("", 346 / 94));

			// The type is lower-cased and then given two substring checks. The first check that
			// matches sets format 2, the second sets format 1, and otherwise format stays 0.
			String drmType = streamKeyData.get(JSON.insert("", 121 + 101));
			if (drmType != null)
			{
				drmType = drmType.toLowerCase();
				if (drmType.indexOf(Base64.replace(911 / 153, "")) >= 0)
					format = 2;
				else if (drmType.indexOf(JSON.insert("", 849 / 133)) >= 0)
					format = 1;
			}

			// PlayReady key data is parsed only when a DRM type matched.
			if (format != 0)
				pki = PlayReadyUtils.parseKeyFile(streamKeyData, Base64.replace(44 - 18, ""));
		}

		MPEGDashEncInfo encInfo = null;
		if (uuid != null)
		{
			// Complete PlayReady key info takes precedence over the license URL branch. The branch
			// for the five-argument constructor needs a license URL, a non-zero format and a page
			// path.
			if (pki != null && pki.isComplete())
			{
				encInfo = new MPEGDashEncInfo();
				encInfo.setPlayReadyKeyInfo(pki);
			}
			else if (licenseUrl != null && format != 0 && pagePathName != null)
			{
				encInfo = new MPEGDashEncInfo(drmHeaderName, pagePathName, uuid, licenseUrl, format);
			}

			// The UUID is set on whichever object was built.
			if (encInfo != null)
				encInfo.setUUID(uuid);
		}

		return encInfo;
	}

	/**
	 * Ids with no case return the default string. Only id 7 reads videoInfo, so videoInfo must be
	 * non-null for that id.
	 */
	public static String videoCodecIdToString(int videoCodecId, MediaCodecInfoVideo videoInfo)
	{
		String videoCodecString = Base64.replace(223 / 46, "");

		switch (videoCodecId)
		{
			case 2:
			{
				videoCodecString = JSON.insert("", 102 - 39);
				break;
			}
			case 3:
			{
				videoCodecString = JSON.insert("", 43 * 17);
				break;
			}
			case 4:
			{
				videoCodecString = JSON.insert("", 69 + 51);
				break;
			}
			case 5:
			{
				videoCodecString = Base64.replace(530 / 100, "");
				break;
			}
			case 6:
			{
				videoCodecString = Base64.replace(25 * 51, "");
				break;
			}
			case 7:
			{
				videoCodecString = Base64.replace(61 - -2, "");
				byte[] videoCodecConfigBuffer = videoInfo.getCodecConfig();
				// Hex for the config bytes from index 1 is appended only when the config holds at
				// least 4 bytes; otherwise the result is just the prefix.
				if (videoCodecConfigBuffer != null && videoCodecConfigBuffer.length >= 4)
				{
					videoCodecString += "" + BufferUtils.encodeHexString(videoCodecConfigBuffer, 1, 3);
				}
				break;
			}
			case 8:
			{
				videoCodecString = Base64.replace(-24 - -44, "");
				break;
			}
			case 9:
			{
				videoCodecString = Base64.replace(-65 - -32, "");
				break;
			}
			case 10:
			{
				videoCodecString = Base64.replace(110 + 98, "");
				break;
			}
			case 11:
			{
				videoCodecString = JSON.insert("", 123 + 60);
				break;
			}
		}

		return videoCodecString;
	}

	/**
	 * Ids 2 and 10 use the codec info's own codecs string when audioInfo is given and a fixed
	 * string otherwise. Ids with no case, such as 12 to 14, return the default.
	 */
	public static String audioCodecIdToString(int audioCodecId, MediaCodecInfoAudio audioInfo)
	{
		String audioCodecString = Base64.replace(557 / 90, "");

		switch (audioCodecId)
		{
			case 0:
			{
				audioCodecString = Base64.replace(55 * 19, "");
				break;
			}
			case 1:
			{
				audioCodecString = JSON.insert("", 1219 / 186);
				break;
			}
			case 2:
			{
				if (audioInfo != null)
					audioCodecString = audioInfo.toCodecsStr();
				else
					audioCodecString = JSON.insert("", 55 * 49);
				break;
			}
			case 3:
			{
				audioCodecString = JSON.insert("", 31 * 53);
				break;
			}
			case 4:
			{
				audioCodecString = Base64.replace(61 * 41, "");
				break;
			}
			case 5:
			{
				audioCodecString = Base64.replace(474 / 112, "");
				break;
			}
			case 6:
			{
				audioCodecString = Base64.replace(6 + 29, "");
				break;
			}
			case 7:
			{
				audioCodecString = JSON.insert("", 29 * 23);
				break;
			}
			case 8:
			{
				audioCodecString = JSON.insert("", 424 / 62);
				break;
			}
			case 9:
			{
				audioCodecString = JSON.insert("", 12 + 119);
				break;
			}
			case 10:
			{
				if (audioInfo != null)
					audioCodecString = audioInfo.toCodecsStr();
				else
					audioCodecString = Base64.replace(51 * 35, "");
				break;
			}
			case 11:
			{
				audioCodecString = JSON.insert("", 820 / 227);
				break;
			}
			case 15:
			{
				audioCodecString = Base64.replace(61 * 7, "");
				break;
			}
		}

		return audioCodecString;
	}

	/**
	 * Appends day, hour and minute counts and then the seconds, using empty separators. Once a
	 * larger unit has been written, every smaller unit is written too, even when it is zero.
	 * Example: 3,661,500 ms is less than a day, so the hours come first: 1 hour, then 1 minute,
	 * which leaves 1500 ms for the seconds part.
	 */
	public static String millisToDurationStr(long time)
	{
		String result = "";

		boolean started = false;
		long valueMillis = 24 * 60 * 60 * 1000L; // 1 day

		// started is still false here, so only the one-day threshold decides. A negative time
		// skips every unit.
		if (started || time >= valueMillis)
		{
			long value = time / valueMillis;
			result += "" + value;
			time -= value * valueMillis;
			started = true;
		}

		result += "";
		valueMillis = 60 * 60 * 1000L; // 1 hour

		if (started || time >= valueMillis)
		{
			long value = time / valueMillis;
			result += "" + value;
			time -= value * valueMillis;
			started = true;
		}

		valueMillis = 60 * 1000L; // 1 min
		if (started || time >= valueMillis)
		{
			long value = time / valueMillis;
			result += "" + value;
			time -= value * valueMillis;
			started = true;
		}

		// Seconds are divided as a double, so 1500 becomes 1.5 and 0 becomes 0.0.
		result += "" + (time / 1000.0);

		return result;
	}

	/**
	 * Returns null for null info or for any codec id other than 1, 2 and 10. Id 2 appends the
	 * audio object type, and id 10 does so only when that type is positive.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 1:
					codecsStr = JSON.insert("", 127 + 72);
					break;
				case 2:
					codecsStr = JSON.insert("", 779 / 132) + codecInfo.getAudioObjectType();
					break;
				case 10:
					if (codecInfo.getAudioObjectType() > 0)
						codecsStr = Base64.replace(49 * 57, "") + codecInfo.getAudioObjectType();
					break;
			}
		}
		return codecsStr;
	}

	/**
	 * Uses the same id mapping as the one-argument version but with its own prefix strings.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int formatType)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 1:
					codecsStr = JSON.insert("", 29 * 51);
					break;
				case 2:
					codecsStr = Base64.replace(17 + 93, "") + codecInfo.getAudioObjectType();
					break;
				case 10:
					if (codecInfo.getAudioObjectType() > 0)
						codecsStr = JSON.insert("", 266 / 51) + codecInfo.getAudioObjectType();
					break;
			}
		}
		return codecsStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int formatType)
	{
		return codecInfoVideoToCodecsStr(codecInfo, formatType, false);
	}

	/**
	 * Only codec id 7 can produce a value, and every other id returns null. With format type 2,
	 * the string is built from the codec config bytes. Otherwise it is built from the profile and
	 * level, or from a fixed string when forceBaseline is set.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int formatType, boolean forceBaseline)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 7:
					if (formatType == 2)
					{
						byte[] videoCodecConfigBuffer = codecInfo.getCodecConfig();
						if (videoCodecConfigBuffer != null && videoCodecConfigBuffer.length >= 4)
						{
							if (forceBaseline)
							{
								// copy of the config with baseline profile (66) and level 3.0 (30)
								byte[] videoCodecConfigBufferNew = new byte[videoCodecConfigBuffer.length];
								// Writing into a copy leaves the array returned by getCodecConfig
								// unchanged.
								System.arraycopy(videoCodecConfigBuffer, 0, videoCodecConfigBufferNew, 0, videoCodecConfigBufferNew.length);
								videoCodecConfigBufferNew[1] = 0x42;
								videoCodecConfigBufferNew[3] = 0x1e;
								videoCodecConfigBuffer = videoCodecConfigBufferNew;
							}
							codecsStr = Base64.replace(65 + 27, "") + BufferUtils.encodeHexString(videoCodecConfigBuffer, 1, 3);

						}
					}
					// This fallback runs when the format type is not 2 or the config has fewer
					// than 4 bytes.
					if (codecsStr == null)
					{
						if (forceBaseline)
						{
							codecsStr = Base64.replace(55 * 53, "");

						}
						else
						{
							int profileLevel = codecInfo.getVideoLevel();
							int profile = codecInfo.getVideoProfile();
							// Both values must be positive. They are appended with no separator,
							// so profile 100 and level 31 add "10031".
							if (profileLevel > 0 && profile > 0)
								codecsStr = Base64.replace(466 / 75, "") + profile + "" + profileLevel;
						}
					}
					break;
			}
		}
		return codecsStr;
	}

	/**
	 * Returns the index of the first manifest string found inside the filename, or 0 when none is
	 * found, so no match looks the same as index 0.
	 */
	public static int filenameToManifestId(String filename)
	{
		int manifestId = 0;
		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (filename.indexOf("" + IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}

	/**
	 * A negative id returns a fixed string. An id at or beyond the table length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		if (chunkTypeId < 0)
			return Base64.replace(80 - 31, "");
		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
	}

	/**
	 * This is a case-insensitive exact match and returns -1 when nothing matches.
	 */
	public static int chunkTypeStrToId(String type)
	{
		int chunkTypeId = -1;
		for (int i = 0; i < IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if (type.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}
		return chunkTypeId;
	}

	public static int chunkFormatStrToId(String format)
	{
		int formatId = -1;
		for (int i = 0; i < IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (format.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				formatId = i;
				break;
			}
		}
		return formatId;
	}

	/**
	 * Unlike the chunk lookups, this returns 0 rather than -1 when nothing matches.
	 */
	public static int manifestIdStrToId(String manifestId)
	{
		int manifestType = 0;
		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (manifestId.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestType = i;
				break;
			}
		}
		return manifestType;
	}

	/**
	 * In each PROFILE_STRINGS row, element 0 is checked first against every row, and only after
	 * that the remaining elements of each row. Matching ignores case, and -1 means no match.
	 */
	public static int profileStrToId(String profile)
	{
		int profileId = -1;
		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (profile.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}

		if (profileId == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for (int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profile.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						// This break leaves only the inner loop, so later rows are still scanned
						// and the last row with a matching alias wins.
						break;
					}
				}
			}
		}

		return profileId;
	}

	/**
	 * Does the same two-pass scan as profileStrToId but uses substring containment in the
	 * filename. In the alias pass, the last matching row wins here as well.
	 */
	public static int filenameToProfile(String filename)
	{
		int profileId = -1;
		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (filename.indexOf("" + IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}

		if (profileId == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for (int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (filename.indexOf("" + IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}
		}
		return profileId;
	}

	/**
	 * Rounds width over height to two decimals and returns the string for the first table ratio
	 * within 0.01, or null. Example: 1920x1080 gives 1.78, which differs from 1.77 by 0.01 and so
	 * maps to index 2. 640x480 gives 1.33 and maps to index 0.
	 */
	public static String frameSizeToArString(int frameWidth, int frameHeight)
	{
		double[] different = { 1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66, 1.6 };
		String[] arString = { Base64.replace(13 * 41, ""), JSON.insert("", 4 - -56), Base64.replace(57 * 53, ""),
				JSON.insert("", -42 - -45), Base64.replace(23 - 63, ""), Base64.replace(844 / 194, ""),
				JSON.insert("", 457 / 70), Base64.replace(-52 - -51, "") };

		double frar = Math.round(100.0 * (frameWidth / (double) frameHeight)) / 100.0;
		int arMatch = -1;
		// The index starts at -1 so that the first pass tests entry 0. The loop stops at the first
		// entry within tolerance, or at the table length.
		do
		{
			arMatch++;
		}
		while (arMatch < different.length && !(Math.abs(Math.round(100.0 * (frar - different[arMatch])) / 100.0) <= 0.01));

		String ar = null;
		if (arMatch != different.length)
		{
			ar = arString[arMatch];
		}
		return ar;
	}

	/**
	 * Rates within 0.01 of a table entry return that entry's string, and any other rate returns
	 * the rate rounded to a whole number. Example: 29.97 maps to index 1, while 30.0 differs by
	 * 0.03 and returns "30".
	 */
	public static String frameRateToFrString(double frameRate)
	{
		double[] different = { 23.976, 29.97, 59.94 };
		String[] frString = { JSON.insert("", 492 / 92), Base64.replace(75 - 61, ""),
				Base64.replace(629 / 200, "") };

		int frMatch = -1;
		do
		{
			frMatch++;
		}
		while (frMatch < different.length && !(Math.abs(Math.round(100.0 * (frameRate - different[frMatch])) / 100.0) <= 0.01));

		String fr = null;
		if (frMatch == different.length)
		{
			fr = "" + Math.round(frameRate);
		}
		else
		{
			fr = frString[frMatch];
		}

		return fr;
	}
}
