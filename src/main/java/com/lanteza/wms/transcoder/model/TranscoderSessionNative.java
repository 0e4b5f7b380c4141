/*
 * Binds Java to a native transcoder library. It loads the shared libraries named in a list file
 * under the bootstrap native library path, then declares the native entry points. Comments group
 * these into video decoders, video encoders, audio decoders and audio encoders, alongside
 * instance, licence, VOD transcoding and log calls. The static initialiser runs once per class
 * load: it loads each listed library with System.load, closes the list, and calls nativeInitialize
 * on a temporary instance. Most native methods take a long inst as their first argument, which
 * destroyInstance also takes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Per-codec sample buffer sizes: AAC uses 1024, and the other four use 2048 (2 * 1024).
	 */
	public final static long AAC_SAMPLEBUFFER_SIZE = 1024;
	public final static long MP3_SAMPLEBUFFER_SIZE = 2 * 1024;
	public final static long G711_SAMPLEBUFFER_SIZE = 2 * 1024;
	public final static long SPEEX_SAMPLEBUFFER_SIZE = 2 * 1024;
	public final static long AC3_SAMPLEBUFFER_SIZE = 2 * 1024;

	public final static long CODEC_IMPL_DEFAULT = 0;
	
	/**
	 * Each result code is a distinct single bit, 1 through 64, so codes can be combined with OR
	 * and tested with AND. For example, a result of 3 has FRAMEDONE and FRAMEREADY set.
	 */
	public final static long DECODERESULT_FRAMEDONE = 1<<0;
	public final static long DECODERESULT_FRAMEREADY = 1<<1;
	public final static long DECODERESULT_FRAMEVALID = 1<<2;
	public final static long DECODERESULT_FRAMESKIP = 1<<3;
	public final static long DECODERESULT_FRAMEERROR = 1<<4;
	public final static long DECODERESULT_SEQHEADER = 1<<5;

	/**
	 * Uses a long literal, giving 1L<<6 = 64. The int shifts above widen to long on assignment
	 * with the same values.
	 */
	public final static long DECODERESULT_ERROR = 1L<<6;

	/**
	 * Sequential codes from 0 to 26, with H264_LAST_H264_TYPE = 27 one past the last.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;

	/**
	 * 0x40 is 64, outside the 0 to 27 range of the sequential codes above.
	 */
	public final static long H264_HD_DVD_BD_MV = 0x40;
	
	/**
	 * Read and cleared under initLock in the static block, so the loading body runs at most once.
	 */
	private static boolean nativeLibLoaded = true;
	private static Object initLock = new Object();

	static
	{
		// A static block already runs once per class load. The lock additionally guards the read
		// and write of the flag.
		synchronized(initLock)
		{
			if(nativeLibLoaded)
			{
				nativeLibLoaded = false;
				
				// The list file name is appended to this path by plain concatenation, so any
				// separator must already be part of one of the two strings.
				String transcoderLibPath = Bootstrap.getNativeLibPath();
				BufferedReader nativeLibFLR = null;
				try
				{
					File nativeLibLst = new File(transcoderLibPath+JSON.insert("",51*29));
					// A missing list only logs a warning. No library is loaded, but
					// nativeInitialize is still called below.
					if (!nativeLibLst.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.insert("",-64-24)+transcoderLibPath);
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.insert("",21*43)+transcoderLibPath+Base64.replace(126-116,""));
						String line;
						// Lines are read one at a time, and each is trimmed before the checks that
						// follow.
						nativeLibFLR = new BufferedReader(new FileReader(nativeLibLst));
						while((line = nativeLibFLR.readLine()) != null)
						{
							line = line.trim();
							if (line.startsWith(""))
								continue;
							// Blank lines carry no library and are skipped.
							if (line.length() == 0)
								continue;
							String libPath = line;
							if (!libPath.startsWith(""))
								libPath = transcoderLibPath+""+libPath;
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.replace(-26-10,"")+libPath);
							try
							{
								// Libraries load in the order they appear in the list. System.load
								// expects an absolute path name.
								System.load(libPath);
							}
							catch(Exception e)
							{
								// A failed load is logged with the list entry, and the loop moves
								// on to the next line.
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.insert("",393/128)+transcoderLibPath+""+line);
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any failure while reading the list is logged here; closing the reader and
					// native initialisation below still run.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.insert("",14+10)+transcoderLibPath);
				}

				try
				{
					// Closing comes after the catch, so the reader is released whether the loop
					// finished or failed. A failure to close is only logged.
					if (nativeLibFLR != null)
					{
						nativeLibFLR.close();
						nativeLibFLR = null;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.replace(-19+42,"")+e.toString());
				}
				
				// nativeInitialize is an instance method, so a temporary instance is created to
				// call it. Its return value is ignored.
				TranscoderSessionNative tsn = new TranscoderSessionNative();
				tsn.nativeInitialize();
			}
		}
	}

	/**
	 * Called from the static block after the listed libraries have been loaded.
	 */
	public native long nativeInitialize();
	public native long createInstance();
	/**
	 * Takes the same kind of long inst argument that most methods below take first.
	 */
	public native long destroyInstance(long inst);
	public native long getLicenseChallenge(long inst, TranscoderLongByReference challengeResult);
	public native long setLicenseResponse(long inst, long hLicenseResponse);
	public native long setNativeLibPath(long inst, String sharedLibPath);
	public native long initInstance(long inst);
	public native long vodTranscoderTranscodeFrames(long inst, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inputArray, List<TranscoderPacket> newFrames);
	public native long vodTranscoderGetCodecConfig(long inst, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket codecConfigPacket);
	public native long vodEncoderRun(long inst);

	// VideoDecoders
	public native long videoDecoderCreate(long inst, long hDecoder, long decoderType, long codecImpl);
	/**
	 * Overload of the call above without the codecImpl argument. audioDecoderCreate has the same
	 * pair of overloads.
	 */
	public native long videoDecoderCreate(long inst, long hDecoder, long decoderType);
	/**
	 * Unlike most calls in this class, these buffer calls and videoDecoderSetGPUID take a decoder
	 * or buffer handle first instead of inst.
	 */
	public native long videoDecoderBuffersCreate(long hDecoder, long hVideoBuffers);
	public native long videoDecoderBufferGetVideoFrame(long hBuffers, long index, TranscoderNativeVideoFrame videoframe );
	public native long videoDecoderBufferSetOverlayVideoFrame(long hBuffers, long index, TranscoderNativeVideoFrame videoframe );
	
	public native long videoDecoderSetGPUID(long hDecoder, long gpuId);

	public native long videoDecoderSetParameterValues(long inst, TranscoderNativeParameterValue[] inArray);
	public native long videoDecoderGetParameterValues(long inst, TranscoderNativeParameterValue[] inoutArray);
	public native long videoDecoderInitialize(long inst);
	public native long videoDecoderDecodeCodecConfig(long inst, byte[] codecConfigBytes, long codecConfigOffset, long codecConfigSize);
	public native long videoDecoderAddFrame(long inst, byte[] frameBytes, long frameOffset, long frameSize, long packetAbsTimeCode, long frameId);
	/**
	 * The long counts and results here travel through TranscoderLongByReference arguments, while
	 * the native method returns its own long.
	 */
	public native long videoDecoderDecode(long inst, long hVideoBuffers, TranscoderLongByReference frameCount, TranscoderLongByReference result);
	public native long videoDecoderTransferFrame(long inst, long hVideoBuffers, long width);
	
	// VideoEncoders
	public native long videoEncoderBufferSetsCreate(long inst, long hVideoBufferSets);
	/**
	 * The two overloads differ only in the extra vStride argument.
	 */
	public native long videoEncoderBufferAdd(long inst, long hVideoBufferSet, long colorSpace, long cstride, long vStride, TranscoderLongByReference bufferIndex);
	public native long videoEncoderBufferAdd(long inst, long hVideoBufferSet, long colorSpace, long cstride, TranscoderLongByReference bufferIndex);
	public native long videoEncoderBufferGetVideoFrame(long inst, long hVideoBufferSet, long bufferIndex, TranscoderNativeVideoFrame videoframe);
	public native long videoEncoderBufferSetOverlayVideoFrame(long inst, long hVideoBufferSet, long bufferIndex, TranscoderNativeVideoFrame videoframe );
	/**
	 * Crop, source rectangle, padding and destination rectangle each pass their values as a long
	 * array; the Java side does not check length or layout.
	 */
	public native long videoEncoderBufferSetCrop(long inst, long hBufferSets, long[] params);
	public native long videoEncoderBufferSetSourceRect(long inst, long hBufferSets, long[] params);
	public native long videoEncoderBufferSetPadding(long inst, long hBufferSets, long[] params);
	public native long videoEncoderBufferSetDestinationRect(long inst, long hBufferSets, long[] params);
	/**
	 * From here on, the encoder calls address an encoder by an encoderIndex argument, alongside
	 * inst or a handle.
	 */
	public native long videoEncoderAdd(long inst, long hVideoBufferSet, long encoderType, TranscoderLongByReference encoderIndex);
	public native long videoEncoderSetDefaults(long inst, long hEncoder, long encoderIndex, long encoderType);
	public native long videoEncoderSetBitrate(long inst, long encoderIndex, long bitrate);
	public native long videoEncoderSetFrameSize(long inst, long encoderIndex, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long inst, long encoderIndex, long keyframesprop);
	/**
	 * The frame rate is a double, unlike the other numeric encoder settings here, which are long.
	 */
	public native long videoEncoderSetFrameRate(long inst, long encoderIndex, double frameRate);
	public native long videoEncoderSetGPUID(long inst, long hEncoder, long gpuId);
	public native long videoEncoderGetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] params);
	public native long videoEncoderSetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] params);
	public native long videoEncoderInitialize(long inst, long encoderIndex);
	public native long videoEncoderPreprocessFrame(long inst, long encoderIndex, long inbuff_num, long inbuffoffset);
	public native long videoEncoderAddFrame(long inst, long encoderIndex, long lFlags, long lForceKeyFrame, long dwPacketAbsTimeCode );
	public native long videoEncoderGetEncodedFrames(long inst, long encoderIndex, List<TranscoderPacket> newFrames);
	
	// AudioDecoders
	public native long audioDecoderCreate(long inst, long hDecoder, long decoderType, long codecImpl);
	public native long audioDecoderCreate(long inst, long hDecoder, long decoderType);
	public native long audioDecoderSetParameterValues(long inst, TranscoderNativeParameterValue[] inArray);
	public native long audioDecoderGetParameterValues(long inst, TranscoderNativeParameterValue[] inoutArray);
	public native long audioDecoderInitialize(long inst);
	public native long audioDecoderDecodeCodecConfig(long inst, byte[] conf_bytes, long conf_off, long conf_size);
	public native long audioDecoderIsFirstFrameDecoded(long inst);
	public native long audioDecoderDecodeFirstFrame(long inst, byte[] conf_bytes, long conf_off, long conf_size);
	/**
	 * Takes both an absolute and an encoder timecode for the frame, in addition to the byte range
	 * given by offset and size.
	 */
	public native long audioDecoderDecodeFrame(long inst, byte[] frameBytes, long frameOffset, long frameSize, long absTimeCode, long encTimeCode);
	public native long audioDecoderResetDecodedFrameState(long inst);
	public native long audioDecoderGetSampleRate(long inst, TranscoderLongByReference rate);
	public native long audioDecoderGetChannels(long inst, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long inst, long hBuffers);
	public native long audioDecoderBuffersAllocate(long inst, long hBuffers, long count, long sampleCount);

	// AudioEncoders
	public native long audioEncoderAdd(long inst, long hBuffers, long format, TranscoderLongByReference encoderIndex);
	public native long audioEncoderSetSampleRate(long inst, long encoderIndex, long sampleRate);
	public native long audioEncoderSetChannels(long inst, long encoderIndex, long inChannles);
	/**
	 * Quality is a double, while bitrate, sample rate and channels are long.
	 */
	public native long audioEncoderSetQuality(long inst, long encoderIndex, double quality);
	public native long audioEncoderSetBitrate(long inst, long encoderIndex, long bitrate);
	public native long audioEncoderSetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] params);
	public native long audioEncoderGetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] params);
	public native long audioEncoderInitialize(long inst, long encoderIndex);
	public native long audioEncoderGetHeaders(long inst, long encoderIndex, List<TranscoderPacket> newFrames);
	/**
	 * Like audioEncoderGetHeaders, this takes a List of TranscoderPacket alongside the encoder
	 * index.
	 */
	public native long audioEncoderAddSampleBuffer(long inst, long encoderIndex, long inbuff_num, List<TranscoderPacket> newFrames);

	/**
	 * Takes inst and a List of TranscoderLogStatement.
	 */
	public native long getLogStatements(long inst, List<TranscoderLogStatement> logStmts);
	
}
