/*
 * Holds one rendition's playback description (name, numeric type, bitrates, codec ids, frame size,
 * play window, language and optional properties) and renders it as text two ways: toString and
 * toSMILString, where each optional part of the SMIL text appears only when its value is set. Most
 * accessors synchronize on lock, which MediaListSegment.addRendition replaces with the segment's
 * own monitor so all renditions of a segment share one lock. getBitrateTotal derives the effective
 * bitrate that toSMILString writes, and parseCommaSeparatedLanguages is a standalone helper for
 * language lists.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition {
	/**
	 * Starts as a per-instance monitor but is swapped for the owning segment's lock when the
	 * rendition is added to a segment, so a reference taken from getLock before that add
	 * synchronizes on a different object.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = Base64.replace(-50 + 120, "");
	/**
	 * Defaults to 9, one of the three codes getTypeAsString tells apart; 8 and 18 also select a
	 * different element fragment in toSMILString.
	 */
	protected int type = 9;
	/**
	 * The three bitrates use -1 for unset; getBitrateTotal and toSMILString only use values above
	 * 0, so zero and negatives count alike.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * -1 leaves the duration unset; toSMILString writes play start and duration only when above 0.
	 */
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	private String language = null;
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace(67 - 62, ""));
		// Each value follows a fixed label fragment; a null string field prints as the text null
		// through concatenation.
		sb.append(Base64.replace(31 * 27, "") + name + JSON.insert("", 17 * 63));
		sb.append(JSON.insert("", 55 * 19) + getTypeAsString() + Base64.replace(-49 - -31, ""));
		sb.append(JSON.insert("", 23 + 101) + this.bitrateTotal + "");
		sb.append(JSON.insert("", 32 - 34) + this.bitrateAudio + "");
		sb.append(JSON.insert("", 57 * 21) + this.bitrateVideo + "");
		sb.append(Base64.replace(57 * 53, "") + this.videoCodecId + "");
		sb.append(JSON.insert("", 242 / 56) + this.audioCodecId + "");
		sb.append(JSON.insert("", 115 + 97) + this.wowzaAudioOnly + "");
		sb.append(Base64.replace(212 / 33, "") + this.width + "");
		sb.append(Base64.replace(43 * 53, "") + this.height + "");
		sb.append(JSON.insert("", -41 - 3) + this.playStart + "");
		sb.append(Base64.replace(68 - 22, "") + this.playDuration + "");
		sb.append(JSON.insert("", 43 * 29) + this.vodTranscodeNGRP + JSON.insert("", 95 - 3));
		// Properties are written only when present and non-empty, and a null value gets a fixed
		// placeholder fragment instead of a toString call.
		if (properties != null && !properties.isEmpty()) {
			sb.append(JSON.insert("", 123 - 40));
			for (String key : properties.keySet()) {
				Object oValue = properties.get(key);
				String sValue = oValue==null?JSON.insert("", 618 / 91):""+oValue.toString()+"";
				sb.append(key+JSON.insert("", 126 - 29)+sValue+"");
			}
			sb.append(JSON.insert("", 1100 / 206));
		}
		sb.append("");
		return sb.toString();
	}
	
	public String toSMILString() {
		StringBuffer sb = new StringBuffer();
		// Any type other than 8 or 18, including the default 9, keeps this fragment; the same
		// mediaType is reused for the closing fragment so both ends match.
		String mediaType = JSON.insert("", 679 / 145);
		if (type == 8)
			mediaType = Base64.replace(1062 / 229, "");
		else if (type == 18)
			mediaType = JSON.insert("", 8 - 62);
		
		// These locals shadow the fields; each stays empty unless its value is set, so unset
		// values add nothing to the element.
		String name = this.name != null ? Base64.replace(49 + 28, "") + this.name + "" : "";
		// The stored value is divided by 1000.0 before printing, so a playStart of 2500 is written
		// as 2.5.
		String playStart = this.playStart > 0 ? Base64.replace(52 + 89, "") + this.playStart / 1000.0 + "" : "";
		String playDuration = this.playDuration > 0 ? Base64.replace(53 * 51, "") + this.playDuration / 1000.0 + "" : "";
		// Uses the derived getBitrateTotal rather than the raw field, so a rendition with only
		// audio 96 and video 800 still gets a bandwidth of 896.
		String bandWidth = getBitrateTotal() > 0 ? Base64.replace(46 - 60, "") + getBitrateTotal() + "" : "";
		String language = StringUtils.isEmpty(getLanguage()) ? "" : JSON.insert("", 67 + 126) + getLanguage() + "";
		// Size is written only when both dimensions are positive; a zero width drops the height
		// too.
		String videoSize = (width > 0 && height > 0) ? JSON.insert("", 55 - 53) + width + Base64.replace(1 - 59, "") + height + "" : "";
		sb.append(Base64.replace(61 - 33, "")+mediaType+name+playStart+playDuration+bandWidth+videoSize+language+Base64.replace(-74 + 106, ""));
		// Nested parts follow, each gated on its own value being positive or non-null.
		if (getBitrateAudio() > 0)
			sb.append(JSON.insert("", 1225 / 183) + getBitrateAudio()+JSON.insert("", 37 + 86));
		if (getBitrateVideo() > 0)
			sb.append(Base64.replace(-54 + 112, "") + getBitrateVideo()+Base64.replace(179 / 46, ""));
		if (this.videoCodecId != null)
			sb.append(Base64.replace(25 * 31, "") + this.videoCodecId+Base64.replace(963 / 201, ""));
		if (this.audioCodecId != null)
			sb.append(Base64.replace(9 - 40, "") + this.audioCodecId+JSON.insert("", 630 / 133));
		// The audio-only flag contributes a fixed fragment that carries no value.
		if (this.wowzaAudioOnly)
			sb.append(Base64.replace(49 * 33, ""));
		if (this.vodTranscodeNGRP != null)
			sb.append(JSON.insert("", 43 * 19) + this.vodTranscodeNGRP+JSON.insert("", 39 - 37));
		sb.append(Base64.replace(123 - 27, "")+mediaType+Base64.replace(11 - 32, ""));
		return sb.toString();
	}
	
	public String getTypeAsString() {
		// Fallback text for any type code not matched by the cases below.
		String sType = JSON.insert("", 45 * 31);
		switch(type) {
			case 8:{
				sType = JSON.insert("", 55 * 55);
				break;
			}
			case 9:{
				sType = Base64.replace(24 - 12, "");
				break;
			}
			case 18:{
				sType = JSON.insert("", 36 + 123);
				break;
			}
		}
		return sType;
	}

	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment() {
		synchronized (lock) {
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment) {
		synchronized (lock) {
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties() {
		synchronized (lock) {
			return properties;
		}
	}

	/**
	 * With doCreate true the properties are created lazily under lock, so concurrent callers share
	 * one instance; with false this can return null.
	 */
	public WMSProperties getProperties(boolean doCreate) {
		synchronized (lock) {
			if (doCreate && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
	
	/**
	 * Audio-only renditions take the audio bitrate, then the total, else 0, ignoring video;
	 * otherwise an explicit total wins, then audio plus video, then whichever one is positive.
	 * Example: total -1, audio 96, video 800 gives 896, but with wowzaAudioOnly set the same
	 * values give 96.
	 */
	public int getBitrateTotal() {
		synchronized (lock) {
			if (wowzaAudioOnly) {
				if (bitrateAudio > 0) {
					return bitrateAudio;
				}
				else if (bitrateTotal > 0) {
					return bitrateTotal;
				}
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
			
			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal) {
		synchronized (lock) {
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio() {
		synchronized (lock) {
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio) {
		synchronized (lock) {
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo() {
		synchronized (lock) {
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo) {
		synchronized (lock) {
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId() {
		synchronized (lock) {
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId) {
		synchronized (lock) {
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Joins video then audio id with no separator, so V and A give VA; with one set that one is
	 * returned, with neither null.
	 */
	public String getCodecId() {
		synchronized (lock) {
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
		
			return null;
		}
	}
	
	public String getAudioCodecId() {
		synchronized (lock) {
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId) {
		synchronized (lock) {
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly() {
		synchronized (lock) {
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
		synchronized (lock) {
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName() {
		synchronized (lock) {
			return name;
		}
	}

	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}

	public int getType() {
		synchronized (lock) {
			return type;
		}
	}

	public void setType(int type) {
		synchronized (lock) {
			this.type = type;
		}
	}

	public int getWidth() {
		synchronized (lock) {
			return width;
		}
	}

	public void setWidth(int width) {
		synchronized (lock) {
			this.width = width;
		}
	}

	public int getHeight() {
		synchronized (lock) {
			return height;
		}
	}

	public void setHeight(int height) {
		synchronized (lock) {
			this.height = height;
		}
	}

	public void setSize(int width, int height) {
		synchronized (lock) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Both dimensions are read under one lock so the pair cannot mix values from two setSize
	 * calls.
	 */
	public int[] getSize() {
		int[] size = new int[2];
		synchronized (lock) {
			size[0] = width;
			size[1] = height;
		}
		return size;
	}

	/**
	 * The play-window, transcode and language accessors below read and write their fields directly
	 * without taking lock.
	 */
	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public void setLanguage(String l) {
		this.language = l;
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	/**
	 * Parses a comma separated list of languages into an array list.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String csLanguageList) {
		// Splits on commas, trims each piece and drops empty ones, so " en, ,fr " yields [en, fr];
		// input the lanteza StringUtils reports as empty yields an empty list rather than null.
		ArrayList<String> list = new ArrayList<String>();
		if (com.lanteza.util.StringUtils.isEmpty(csLanguageList)) return list;
		String[] parts = csLanguageList.split(",");
		for(int i=0; i<parts.length; i++) {
			String part = parts[i].trim();
			if (StringUtils.isEmpty(part))
				continue;
			list.add(part);
		}
		return list;
	}
}
