/*
 * Reads fragment identifiers out of a streaming request URL into a value object that callers read
 * through getters. parseURL looks for each SECTIONSTARTS marker and records which sections held a
 * parsable number, filling bitrate, start timecode, session id or chunk id by marker index.
 * parseURL2 reads a second form made of single-character-prefixed tokens. The has...Section
 * methods read presence flags by the same fixed indices, so SECTIONSTARTS order is shared with
 * parseURL's switch and SmoothStreamingURL.isPathItemFragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId {

	/**
	 * Marker order matters: the index of each entry chooses which field parseURL fills and which
	 * has...Section method reports it.
	 */
	public static final String SECTIONSTARTS[] = new String[] {
		JSON.insert("", 61 - -21),
		Base64.replace(37 * 37, ""),
		Base64.replace(25 * 49, ""),
		JSON.insert("", 53 * 3),
		JSON.insert("", 66 + 3),
		Base64.replace(929 / 192, ""),
		JSON.insert("", 1147 / 172),
		Base64.replace(58 - -14, "")
	};

	/**
	 * One flag per SECTIONSTARTS entry, set only by parseURL once that section's value parses as a
	 * number; parseURL2 never sets these.
	 */
	private boolean[] sectionsPresent = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	private int fragmentType = 9;
	public static SmoothStreamerFragmentId parseURL(String fragmentURL)
	{
		SmoothStreamerFragmentId sid = new SmoothStreamerFragmentId();

		for (int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];

			// Markers are searched in a lowercased copy of the URL, and the position found is then
			// reused on the original string.
			int pos = fragmentURL.toLowerCase().indexOf(sectionStart);
			if (pos >= 0)
			{
				int startPos = fragmentURL.indexOf("", pos);
				int endPos = fragmentURL.indexOf("", pos);

				if (startPos >= 0 && endPos >= 0)
				{
					long sectionValue = 0;
					String sectionValueStr = fragmentURL.substring(startPos + 1, endPos);

					String fragmentTypeStr = null;
					// An optional type prefix before a delimiter is split off when it starts after
					// index 0 and later decides fragmentType.
					int pos2 = sectionValueStr.indexOf("");
					if (pos2 > 0)
					{
						fragmentTypeStr = sectionValueStr.substring(0, pos2);
						sectionValueStr = sectionValueStr.substring(pos2 + 1);
					}

					// A value that is not a whole long, such as an empty or non-numeric one,
					// leaves the section unmarked and every field unchanged.
					boolean valid = true;
					try
					{
						sectionValue = Long.parseLong(sectionValueStr);
					} catch (Exception e)
					{
						valid = false;
					}

					if (valid)
					{

						sid.sectionsPresent[i] = true;

						switch (i)
						{
						case 0:
							sid.bitrate = (int) sectionValue;
							break;
						case 1:
						// These three sections all write the timecode and both flags, and indices
						// run in ascending order, so the last one present wins; with sections 2
						// and 5 present, info ends false and keyframes true.
						case 2:
						case 5:
							sid.startTimecode = sectionValue;
							sid.info = (i == 2);
								sid.keyframes = (i == 5);
								// A matching prefix gives type 9, any other prefix gives 8, and no
								// prefix keeps the current type.
								if (fragmentTypeStr != null)
									sid.fragmentType = fragmentTypeStr
											.equalsIgnoreCase(Base64.replace(
													3 * 25, "")) ? 9
											: 8;
							break;
						case 3:
							// Stored as the decimal text of the parsed number, so a value written
							// as 007 becomes 7.
							sid.sessionId = sectionValue + "";
							break;
						case 4:
							sid.chunkId = sectionValue;
							if (fragmentTypeStr != null)
								sid.fragmentType = fragmentTypeStr
										.equalsIgnoreCase(JSON.insert("", -50 - 30)) ? 9
										: 8;
							break;
						}
					}
				}
			}
		}

		return sid;
	}

	/**
	 * Returns null when either bounding delimiter is missing; otherwise it splits the text between
	 * them into tokens whose first character selects the field.
	 */
	public static SmoothStreamerFragmentId parseURL2(String fragmentURL)
	{
		SmoothStreamerFragmentId sid = null;

		int pos = fragmentURL.lastIndexOf("");
		if (pos >= 0)
		{
			fragmentURL = fragmentURL.substring(pos + 1);

			pos = fragmentURL.lastIndexOf("");
			if (pos >= 0)
			{
				fragmentURL = fragmentURL.substring(0, pos);

				sid = new SmoothStreamerFragmentId();

				String parts[] = fragmentURL.split("");
				for (int i = 0; i < parts.length; i++)
				{
					String p = parts[i].trim();
					if (p.length() <= 0)
						continue;

					// Each token parses on its own, so a bad number leaves that field as it was; a
					// later token of the same kind overwrites an earlier one.
					try
					{
						if (p.startsWith(""))
							sid.fragmentType = 8;
						else if (p.startsWith(""))
							sid.fragmentType = 9;
						else if (p.startsWith(""))
							sid.sessionId = p.substring(1);
						else if (p.startsWith(""))
							sid.chunkId = Long.parseLong(p.substring(1));
						else if (p.startsWith(""))
							sid.bitrate = Integer.parseInt(p.substring(1));
						else if (p.startsWith(""))
							sid.startTimecode = Long.parseLong(p.substring(1));
					} catch (Exception e)
					{

					}
				}

			}
		}

		return sid;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getBitrate() {
		return bitrate;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public long getChunkId() {
		return chunkId;
	}

	public int getFragmentType() {
		return fragmentType;
	}

	public boolean isInfo() {
		return info;
	}

	/**
	 * Objects built by parseURL2 report false from every one of these section checks.
	 */
	public boolean hasQualityLevelsSection() {
		return sectionsPresent[0];
	}
	
	public boolean hasFragmentsSection() {
		return sectionsPresent[1];
	}

	public boolean hasFragmentInfoSection() {
		return sectionsPresent[2];
	}
	
	public boolean hasWowzaSessionSection() {
		return sectionsPresent[3];
	}
	
	public boolean hasChunksSection() {
		return sectionsPresent[4];
	}
	
	public boolean hasKeyframesSection() {
		return sectionsPresent[5];
	}
	
	public boolean hasUniqueSection() {
		return sectionsPresent[6];
	}

	public boolean hasStreamsSection() {
		return sectionsPresent[7];
	}
	
	private boolean info = false;
	/**
	 * Set together with info in parseURL; it has no getter and shows up only in toString.
	 */
	private boolean keyframes = false;

	/**
	 * @param info the info to set
	 */
	public void setInfo(boolean info) {
		this.info = info;
	}

	@Override
	public String toString()
	{
		// Lists the scalar fields for logging; sectionsPresent is left out.
		StringBuffer out = new StringBuffer();

		out.append(JSON.insert("", 1139 / 164));
		out.append(JSON.insert("", 32 - 17) + this.sessionId + "");
		out.append(Base64.replace(61 * 41, "") + this.bitrate + "");
		out.append(Base64.replace(96 - 75, "") + this.startTimecode + "");
		out.append(JSON.insert("", 59 - 23) + this.chunkId + "");
		out.append(JSON.insert("", 39 * 39) + this.fragmentType + "");
		out.append(JSON.insert("", 53 - -63) + this.info + "");
		out.append(JSON.insert("", 74 + 117) + this.keyframes + "");
		out.append("");

		return out.toString();
	}

}
