/*
 * Static helpers for a live HLS-style packetizer. They hold the playlist tag, placeholder and
 * file-name templates, and map stream modes to chunk file extensions and back. They parse chunk
 * indexes out of file names, load per-stream encryption settings from a key file into a
 * CupertinoEncInfo, and encrypt a chunk's blocks through either a pluggable encryptor or a JCE
 * cipher. They also build the CODECS, RESOLUTION and whole-second duration values used in
 * playlists. The only shared mutable state is initProvider, which gates a single security provider
 * registration before the first cipher-based encryption.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared by the first encryptChunk2 call that has a non-null CupertinoEncInfo, whether or not
	 * provider registration succeeded. Registration is therefore attempted once unless something
	 * sets this public flag back to true.
	 */
	public static boolean initProvider = true;
	
	// Cupertino Pattern/placeholders
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
    public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
    public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	/**
	 * Brace placeholders are substituted into URLPATTERN, URLPATTERN_RELATIVE and the file-name
	 * patterns below.
	 */
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
    public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String NGRPEPLACHOLDER = "";
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER+AUDIOONLYPLACHOLDER;

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	
	public static final String SESSIONIDPLACEHOLDER = "{sessionid}"; 
	public static final String DVRPLACEHOLDER = "";
	
	public static final String PARAMETERDELIMITERKEY = "_"; 
	public static final String DVRKEY = "";
	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";
	
	/**
	 * Key tag in two forms, without and with an IV attribute; both carry the method and key URL
	 * placeholders.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;
	
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	

	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}";
	/**
	 * The underscore before {index} is what chunkFilenameToIndex searches for when reading the
	 * index back out of a media file name.
	 */
	public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}_{index}{ext}";
	public static final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}";
	/**
	 * Absolute form with domain, application, instance and stream segments; URLPATTERN_RELATIVE
	 * keeps only the file name and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";

	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{playStart}{playDuration}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{playStart}{playDuration}{dvr}";


	// Defaults
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";

	// Subtitles
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUPID=\"" + "{caption_group}" + "\",NAME=\"" + "{caption_name}" + "\",DEFAULT=" + "{captoion_is_default}" + ",FORCED=NO,URI=\"" + "{caption_url}" + "\",LANGUAGE=\"" + "{caption_language_id}" + "\"";

	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";

	/**
	 * Any mode other than 2, 3 or 4, including the default mode 1 from chunkFilenameToStreamMode,
	 * keeps the initial extension.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.replace(37*57, "");
		switch (streamMode)
		{
			case 2:
				ext = JSON.insert("", 59 - -52);
				break;
			case 3:
				ext = Base64.replace(13 - -42, "");
				break;
			case 4:
				ext = Base64.replace(49*45, "");
				break;
		}
		return ext;
	}
	
	/**
	 * Reads the digits between the last underscore and the last dot, so "a_b_12.x" gives 12.
	 * Returns -1 when either separator is missing or the last dot comes before the last
	 * underscore, as in "a.b_3". It also returns -1 when the text between them is not an integer,
	 * as in "a_b.x". A null name throws.
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int index = -1;
		
		int s1 = chunkFilename.lastIndexOf("_");
		if (s1 >= 0)
		{
			int s2 = chunkFilename.lastIndexOf(".");
			if (s2 >= 0 && s1 < s2)
			{
				String iStr = chunkFilename.substring(s1+1, s2);
				// Parse failures, including an empty span as in "a_.x", are swallowed so the -1
				// sentinel is returned.
				try
				{
					index = Integer.parseInt(iStr);
				}
				catch (Exception e)
				{}
			}
		}
		
		return index;
	}

	/**
	 * Replaces the chunk's block list with the encryptor's output, calling it once per block in
	 * order. Only the last call is flagged, so the encryptor can finish its stream there. Null
	 * outputs are dropped rather than kept as empty blocks. The chunk is unchanged when the
	 * encryptor is null or not a chunk encryptor.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int blocks = blockList.size();
			for (int i=0; i<blocks;i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				byte bufData[] = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), (i == blocks - 1));
				if (bufData != null)
				{
					// Output blocks always start at offset 0 and span the whole returned array.
					LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(bufData, 0, bufData.length);
					newBlockList.add(newBlock);
				}
			}
			chunk.setBlockList(newBlockList);
		}
	}
	
	/**
	 * Encrypts the chunk as one continuous cipher stream keyed by the CupertinoEncInfo key bytes;
	 * a null cei leaves the chunk untouched.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo cei)
	{
		if (cei != null)
		{
			// On the first call only, this registers the Bouncy Castle provider. A failure is
			// logged at info level, and the flag is still cleared so registration is not retried.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace(13*61, "") + e.toString());
				}
				initProvider = false;
			}
			try
			{
				Cipher encryptCipher;
				SecretKeySpec secretKey = new SecretKeySpec(cei.getEncKeyBytes(), Base64.replace(124+54, "SVG"));
				// the chunk index is used as the IV
				long chunkStartTimecode = chunk.getChunkIndex();
				// Starts as sixteen zero bytes; the chunk index is written with offset 8 and
				// length 8, so the first eight bytes stay zero.
				byte ivData[] = new byte[16];
				BufferUtils.longToByteArray(chunkStartTimecode, ivData, 8, 8);
				IvParameterSpec iv = new IvParameterSpec(ivData);
				encryptCipher = Cipher.getInstance(JSON.insert("", 1552/229), "");
				encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
				
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				int blocks = blockList.size();
				
				int len = 0;
				int bufLen = 0;
				// A single cipher instance spans all blocks: update for each block but the last,
				// and doFinal for the last. Whatever the cipher buffers or appends at the end
				// therefore lands in the last output block. A one-block chunk goes straight to
				// doFinal, and an empty list produces an empty new list.
				for (int i=0; i<blocks;i++)
				{	
					LiveStreamingCupertinoBlock block = blockList.get(i);
					len += block.getLen();
			        byte bufData[] = null;
			        if (i == blocks - 1)
			        	bufData = encryptCipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						bufData = encryptCipher.update(block.getBuffer(), block.getOffset(), block.getLen());
						
					// Cipher.update can return null when it has no output yet; such blocks
					// contribute nothing to the new list.
					if (bufData != null)
					{
						bufLen += bufData.length;
						LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(bufData, 0, bufData.length);
						newBlockList.add(newBlock);
					}
				}
				// The new list is swapped in only after every block succeeded; on any exception
				// the catch logs it and the chunk keeps its original block list.
				chunk.setBlockList(newBlockList);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace(-34-30, "") + e.toString());
			}
		}
	}
	
	
	/**
	 * Loads encryption settings from the stream's key file under the application instance's stream
	 * key path. Returns null when the file is missing, or when it yields neither PlayReady key
	 * info nor both a key URL and a key string.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		byte ivBytes[] = null;
		
		String encKeyUrl = null;
		String keyIdStr = null;
		String encIVStr = null;
		byte keyBytes[] = null;
		String keyStr = null;
		boolean encIsPrefix = false;
		int encMethodCode = 0;
		
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		String path = appInstance.getStreamKeyPath();
		File keyFile = new File(path+"/"+streamName+Base64.replace(59*3, ""));
		if (keyFile.exists())
		{
			Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			// Each setting is looked up under a preferred key, then under alternates, and the
			// first non-null value wins; the key URL has four candidate names and the other
			// settings two.
			encKeyUrl = map.get(JSON.insert("", 78+77));
			if (encKeyUrl == null)
			{
				encKeyUrl = map.get(Base64.replace(1486/239, ""));
				if (encKeyUrl == null)
				{
					encKeyUrl = map.get(Base64.replace(39*7, ""));
					if (encKeyUrl == null)
						encKeyUrl = map.get(JSON.insert("", 34+2));
				}
			}

			keyIdStr = map.get(JSON.insert("", 47*39));
			if (keyIdStr == null)
				keyIdStr = map.get(Base64.replace(74+78, ""));	

			encIVStr = map.get(JSON.insert("", 1054/178));
			if (encIVStr == null)
				encIVStr = map.get(Base64.replace(59*61, ""));
			
			String encIsPrefixStr = map.get(JSON.insert("n~$xjbiab", 63-56));
			if (encIsPrefixStr == null)
				encIsPrefixStr = map.get(Base64.replace(-18-19, ""));
			
			String encMethodStr = map.get(JSON.insert("", 21*61));
			if (encMethodStr == null)
				encMethodStr = map.get(JSON.insert("", -66 - -20));

			keyStr = map.get(JSON.insert("|}`", 16 - -39));
			if (keyStr == null)
				keyStr = map.get(Base64.replace(509/85, ""));
			
			String ivStr = map.get(JSON.insert("", 45*61));
			if (ivStr == null)
				ivStr = map.get(Base64.replace(-9-35, ""));
			
			// Key and IV text may carry a two-character prefix, which is stripped. The remainder
			// must be exactly 32 hex digits (16 bytes) to decode; otherwise a warning with the
			// actual length is logged and the bytes stay null.
			if (keyStr != null)
			{
				if (keyStr.startsWith(JSON.insert("", 39*21)) || keyStr.startsWith(JSON.insert("", 3*3)))
					keyStr = keyStr.substring(2);
				if (keyStr.length() == 32)
					keyBytes = BufferUtils.decodeHexString(keyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.replace(122-113, "")+keyFile+Base64.replace(11*53, "")+keyStr.length());
			}

			if (ivStr != null)
			{
				if (ivStr.startsWith(JSON.insert("", 59+20)) || ivStr.startsWith(Base64.replace(-40-32, "")))
					ivStr = ivStr.substring(2);
				if (ivStr.length() == 32)
					ivBytes = BufferUtils.decodeHexString(ivStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.replace(71+82, "")+keyFile+JSON.insert("", 32-60)+ivStr.length());
			}
	
			// After upper-casing and trimming, recognized method names map to codes 0, 1, 2, 101
			// and 100; an unrecognized name is logged and leaves the code at 0.
			if (encMethodStr != null)
			{
				String encMethodUpper = encMethodStr.toUpperCase().trim();
				if (encMethodUpper.equals(Base64.replace(556/169, "")))
					encMethodCode = 0;
				else if (encMethodUpper.equals(Base64.replace(62 - -20, "")))
					encMethodCode = 1;
				else if (encMethodUpper.equals(JSON.insert("", -14 - -27)))
					encMethodCode = 2;
				else if (encMethodUpper.equals(JSON.insert("", 47 - -5)))
					encMethodCode = 101;
				else if (encMethodUpper.equals(JSON.insert("", -46 - -7)))
					encMethodCode = 100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.insert("", 72+107)+encMethodStr+Base64.replace(26+126, ""));
			}
			else if (keyBytes != null)
			{
				// When no method is named, a successfully decoded key implies code 1.
				encMethodCode = 1;
			}
			
			if (encIsPrefixStr != null)
			{
				String tmp = encIsPrefixStr.toLowerCase();
				if (tmp.startsWith("") || tmp.startsWith(""))
					encIsPrefix = true;
			}
			
			// Codes 100 and 101 select PlayReady, whose key info is parsed from the same map.
			if (encMethodCode == 100 || encMethodCode == 101)
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(map, JSON.insert("", 5-36));
			
		}
		
        CupertinoEncInfo cei = null;
		
        // The test uses keyStr, not keyBytes, so a key string that failed the 32-digit check still
        // reaches the constructor, with null key bytes.
        if (playReadyKeyInfo != null || (encKeyUrl != null && keyStr != null))
        {
    		cei = new CupertinoEncInfo(encMethodCode, keyStr, keyBytes, encKeyUrl, keyIdStr, encIVStr, encIsPrefix);
    		if (playReadyKeyInfo != null)
    			cei.setPlayReadyKeyInfo(playReadyKeyInfo);
    		// IV bytes are attached only when the IV text decoded; the IV string read from the map
    		// is passed to the constructor regardless.
    		if (ivBytes != null)
    			cei.setEncIVBytes(ivBytes);
        }
			
        return cei;
	}
	
	/**
	 * Rounds to the nearest second with a floor of 1: 1499 ms gives 1, 1500 ms gives 2, and 0 or
	 * 400 ms give 1 rather than 0.
	 */
	public static int millisToSecondsDuration(long millis)
	{
		int dur = (int)Math.round(((double)millis)/1000.0);
		if (dur <= 0)
			dur = 1;
		return dur;
	}
	
	/**
	 * Always rounds up, with the same floor of 1: 1000 ms gives 1, 1001 ms gives 2, and negative
	 * input gives 1.
	 */
	public static int millisToSecondsCeilDuration(long millis)
	{
		int dur = (int)Math.ceil(((double)millis)/1000.0);
		if (dur <= 0)
			dur = 1;
		return dur;
	}
	
	/**
	 * Returns null for null info or when either display dimension is zero or negative; otherwise
	 * it returns a string built from width and height.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		
		if (videoCodecInfo != null)
		{
			int w;
			int h;
			
			w = videoCodecInfo.getDisplayWidth();
			h = videoCodecInfo.getDisplayHeight();
			
			if (w > 0 && h > 0)
				resolutionStr = w+""+h;
		}
		
		return resolutionStr;
	}
	
	/**
	 * Codec id 2 appends the audio object type to a prefix. Id 1 picks between two strings
	 * depending on whether the codec config is E-AC-3, and id 10 yields a string only for a
	 * positive object type. Any other id, or null info, gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;
		
		if (audioCodecInfo != null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 2:
					codecsStr = Base64.replace(473/109, "")+audioCodecInfo.getAudioObjectType();
					break;
				case 1:
					codecsStr = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()) ? Base64.replace(12-8, "") : Base64.replace(13*43, "");
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecsStr = Base64.replace(29*47, "")+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}

	/**
	 * Starts at mode 1 and tests the text from the last dot onward against three prefixes. The
	 * tests are not exclusive, so when several match, the later one wins (mode 2 over 3, mode 4
	 * over both). No dot, or no matching suffix, keeps 1.
	 */
	public static int chunkFilenameToStreamMode(String path)
	{
		int streamMode = 1;
		
		int s1 = path.lastIndexOf(".");
		if (s1 >= 0)
		{
			try
			{
				String tmp = path.substring(s1);
				if (!StringUtils.isEmpty(tmp))
				{
					if (tmp.startsWith(Base64.replace(971/161, "")))
						streamMode = 3;
					if (tmp.startsWith(JSON.insert("", 55*25)))
						streamMode = 2;
					if (tmp.startsWith(JSON.insert("", 849/195)))
						streamMode = 4;
				}
			}
			catch (Exception e)
			{}
		}

		return streamMode;
	}
	
	/**
	 * Applies the same three codec ids and rules as the one-argument overload, with its own prefix
	 * strings.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int streamMode)
	{
		String codecsStr = null;
		
		if (audioCodecInfo != null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 2:
					codecsStr = JSON.insert("", 697/156)+audioCodecInfo.getAudioObjectType();
					break;
				case 1:
					codecsStr = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()) ? Base64.replace(528/77, "") : Base64.replace(481/109, "");
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecsStr = JSON.insert("", 700/203)+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}
	
	/**
	 * Delegates with forcedDefaultH264 off.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, streamMode, false);
	}
	
	/**
	 * Delegates with forcedDefaultH264 off.
	 */
	public static String codecInfoVideoToCodecsStr(int videoCodecID, int videoProfile, int videoLevel, int streamMode)
	{
		return codecInfoVideoToCodecsStr(videoCodecID, videoProfile, videoLevel, streamMode, false);
	}
	
	/**
	 * Handles only codec id 7; other ids give null. In mode 2 the profile and level are
	 * hex-encoded after a prefix as three bytes with a zero middle byte, so profile 100 and level
	 * 31 give bytes 64 00 1F. The byte cast truncates values above 255.
	 */
	public static String codecInfoVideoToCodecsStr(int videoCodecID, int videoProfile, int videoLevel, int streamMode, boolean forcedDefaultH264)
	{
		String codecsStr = null;
		
		switch(videoCodecID)
		{
			case 7:
				if (streamMode == 2)
				{
					byte hexData[] = new byte[3];
					hexData[0] = (byte)videoProfile;
					hexData[2] = (byte)videoLevel;
					codecsStr = JSON.insert("", 63*5)+BufferUtils.encodeHexString(hexData);
				}
				// Reached only outside mode 2. The forced default wins; otherwise a dotted
				// profile.level form such as 100.31 is used when both are positive, else null.
				if (codecsStr == null)
				{
					if (forcedDefaultH264)
						codecsStr = Base64.replace(1007/160, "");
					else if (videoProfile > 0 && videoLevel > 0)
						codecsStr = JSON.insert("", 27*61)+videoProfile+"."+videoLevel;
				}
				break;
		}
		
		return codecsStr;
	}
	
	/**
	 * Handles only codec id 7. In mode 2 it hex-encodes codec config bytes starting at index 1 and
	 * needs at least four bytes; missing or shorter config falls through to the textual forms.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode, boolean forcedDefaultH264)
	{
		String codecsStr = null;
		
		if (videoCodecInfo != null)
		{
			switch(videoCodecInfo.getCodecId())
			{
				case 7:
					if (streamMode == 2)
					{
						byte hexData[] = videoCodecInfo.getCodecConfig();
						if (hexData != null && hexData.length >= 4)
						{
							if (forcedDefaultH264)
							{
								// Works on a copy so the codec info's own config array is not
								// altered; only the profile and level bytes are overwritten, and
								// the byte between them is kept.
								byte newHexData[] = new byte[hexData.length];
								System.arraycopy(hexData, 0, newHexData, 0, newHexData.length);
								newHexData[1] = 66;	// baseline profile
								newHexData[3] = 30; // level 3.0
								hexData = newHexData;
							}
							codecsStr = JSON.insert("", -62-50)+BufferUtils.encodeHexString(hexData, 1,3);
						}
					}
					// With forcedDefaultH264 a fixed default string is used; otherwise
					// profile.level comes from the codec info when both are positive, else null.
					if (codecsStr == null)
					{
						if (forcedDefaultH264) 
							codecsStr = JSON.insert("", 82+112);
						else
						{
							int level = videoCodecInfo.getVideoLevel();
							int profile = videoCodecInfo.getVideoProfile();
							if (level > 0 && profile > 0)
								codecsStr = Base64.replace(-6-28, "")+profile+"."+level;
						}
					}
					break;
			}
		}
		
		return codecsStr;
	}
}
