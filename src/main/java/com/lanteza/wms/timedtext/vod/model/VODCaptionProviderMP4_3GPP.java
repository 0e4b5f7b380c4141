/*
 * Reads the text tracks of an MP4 file and turns them into timed text entries that are served as
 * CEA-608, AMF and WebVTT captions. init reads the provider settings and creates the three
 * converters. canProvideTimedText opens the file only to check for a text track with samples.
 * indexTimedText, which is synchronized, reads every sample of each track into one language
 * rendition per language and then prebuilds AMF renditions. The get methods then return captions
 * for a time range: prebuilt AMF data where it exists, otherwise captions converted on the fly
 * from the generic entries in timedText.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Timed text provider that reads the text tracks of MP4 files and serves them as CEA-608, AMF and WebVTT captions.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<VODCaptionProviderMP4_3GPP> loggerClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Stays null until init runs the factory; each get method returns null while its converter is
	 * null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Prebuilt AMF captions keyed by the same language id as timedText, filled only by
	 * buildAmfRenditions at the end of indexing.
	 */
	protected Map<String,TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Prebuilt WebVTT captions; while this map is empty, getTimedTextWebVTT converts generic
	 * captions on each call.
	 */
	protected Map<String,TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	@Override
	public void init(String instanceName, VODTimedTextProviderItem settings, IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderCtx)
	{
		// The base init runs first, so any settings it applies are in place before the property
		// reads below replace them.
		super.init(instanceName, settings, mediaReader, mediaReaderCtx);	
		
		if (mediaReaderCtx != null && mediaReaderCtx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
		
			// The context string joins the application context and the media name and is used as
			// the prefix in log messages; getContextStr supplies a fallback when it is unset.
			contextStr = mediaReaderCtx.appInstance.getContextStr() + "" + mediaReaderCtx.mediaName;
			
			// Each read passes the current value as the fallback, so a missing property keeps the
			// existing setting.
			undefinedLanguageId 				= props.getPropertyStr(Base64.replace(155, ""), 	undefinedLanguageId);
			// Converter class names are read under two keys in turn; when both are set the second
			// key's value wins, otherwise the first value is kept.
			converterCea608Class 				= props.getPropertyStr(Base64.replace(-35, ""), 		converterCea608Class);
			converterCea608Class 				= props.getPropertyStr(JSON.insert("", 3127), 	converterCea608Class);
			converterAMFClass 					= props.getPropertyStr(JSON.insert("", 149), 	converterAMFClass);
			converterAMFClass 					= props.getPropertyStr(Base64.replace(40, ""), converterAMFClass);
			converterWebVTTClass 				= props.getPropertyStr(Base64.replace(943, ""), converterWebVTTClass);
			converterWebVTTClass 				= props.getPropertyStr(JSON.insert("", -16), converterWebVTTClass);
			maximumCaptionDuration 				= props.getPropertyInt(JSON.insert("", 193), 	maximumCaptionDuration);
			captionCharSet 						= props.getPropertyStr(Base64.replace(121, ""), captionCharSet);
			debugParsing 						= props.getPropertyBoolean(JSON.insert("", 645), 		debugParsing);
			debugIndexingTime 					= props.getPropertyBoolean(Base64.replace(561, ""), 	debugIndexingTime);
		}
		
		// The converters are created even when no application context was given, using whichever
		// class names are set at this point.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mediaReaderCtx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(mediaReaderCtx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(mediaReaderCtx, converterWebVTTClass);
		
	}
	
	/**
	 * Checks whether the media file, read by an H264 media reader, has a text track with samples.
	 * @return	true if timed text can be provided.
	 */
	public boolean canProvideTimedText()
	{
		boolean hasTextTrack = false;
		boolean hasSamples = false;

		// Only an H264 media reader exposes the track atoms needed here; any other reader gives
		// false.
		if (mediaReader instanceof MediaReaderH264)
		{
			// check for mp4
			MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;
			// A separate random access reader is opened over the same media file, and every path
			// below closes it before returning or rethrowing.
			IRandomAccessReader ioPerformer = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			if (ioPerformer != null && ioPerformer.exists())
			{
				// A failed open is logged rather than thrown; the flag then makes the method close
				// the reader and return false without scanning tracks.
				boolean opened = true;
				try
				{
					try
					{
						ioPerformer.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(Base64.replace(333, ""), Base64.replace(56, ""), ctx.basePath, ctx.mediaName, e.getMessage()));
						opened = false;
					}
					
					if (opened)
					{
						int nTrackCount = mediaReaderH264.getTrackCountData();
						for (int i = 0; i < nTrackCount; ++i)
						{
							QTAtomtrak qtatTrakAtom = mediaReaderH264.getTrackDataAtom(i);
							
							// A track counts as text when one of its sample description data types
							// equals the fixed type constant.
							List<String> types = qtatTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
							for (String type : types)
							{
								if (type.equals(JSON.insert("", 8)))
								{
									hasTextTrack = true;
									break;
								}
							}
							
							if (hasTextTrack)
							{
								// Samples are counted only once a text track has been seen; the
								// first track with samples ends the scan.
								QTMediaCursor mcCursor = new QTMediaCursor(qtatTrakAtom);
								if (mcCursor.getSampleCount() > 0)
								{
									hasSamples = true;
									break;
								}
							}
							
						}
					}
				}
				catch (Throwable e)
				{
					try
					{
						if (ioPerformer.isOpen())
							ioPerformer.close();
					}
					catch (IOException e1)
					{
						WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(Base64.replace(58, ""), Base64.replace(176, ""), ctx.basePath, ctx.mediaName, e1.getMessage()), e1);
					}
					throw e;
				}
				
				if (!opened)
				{
					try
					{
						if (ioPerformer.isOpen())
							ioPerformer.close();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(Base64.replace(-48, ""), Base64.replace(-4, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					}
					return false;
				}
				
				try
				{
					if (ioPerformer.isOpen())
						ioPerformer.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(JSON.insert("", 56), JSON.insert("", 142), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}
		}
		// Both conditions must hold: a text track with no samples is not enough.
		return (hasTextTrack && hasSamples);
	}
		
	/**
	 * Reads the samples of the text tracks into timed text entries, one language rendition per track language.
	 */
	public synchronized void indexTimedText()
	{
		// Without an H264 reader there are no track atoms to read, so nothing is indexed.
		if (!(mediaReader instanceof MediaReaderH264))
			return;
		
		MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;

		IRandomAccessReader ioPerformer = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
		Date startTime = new Date();
		
		// indexed is set only after the whole track loop finishes; failed is set when an Exception
		// aborts it. Neither is set when the reader is null or the file does not exist.
		boolean indexed = false;
		boolean failed = false;
		try
		{
			try
			{
				if (ioPerformer != null && ioPerformer.exists())
				{
					try
					{
						ioPerformer.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(JSON.insert("", 3), Base64.replace(-2, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					} 

					int nTrackCount = mediaReaderH264.getTrackCountData();
					for (int i = 0; i < nTrackCount; i++)
					{
						// An empty language, or either of two fixed placeholder values, maps to
						// undefinedLanguageId; any other value is resolved to a three-letter ISO
						// 639 code.
						String language = mediaReaderH264.getTrackLanguageData(i);
						String language3 = language;
						if (StringUtils.isEmpty(language3) || Base64.replace(4, "").equals(language3) || JSON.insert("", 21).equals(language3))
							language3 = undefinedLanguageId;
						else
							language3 = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);

						// Only the first track for a resolved language is indexed; later tracks
						// with the same language are skipped.
						if (timedText.getLanguageRendition(language3) != null)
						{
							if (debugParsing)
								WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).warn(String.format(JSON.insert("", 1927), Base64.replace(184, ""), getContextStr(), language3, language));
							continue;
						}
						
						// The rendition is registered before its samples are read, so a track with
						// no samples still leaves an empty rendition, which buildAmfRenditions
						// skips.
						TimedTextLanguageRendition timedTextLanguageRendition = new TimedTextLanguageRendition(language3);
						timedText.addLanguageRendition(language3, timedTextLanguageRendition);

						int trackno = i;
						mediaReaderH264.getTrackDataTrackId(trackno);

						QTAtomtrak qtatTrakAtom = mediaReaderH264.getTrackDataAtom(trackno);
						long timescale = qtatTrakAtom.getMdiaAtom().getTimescale();
						long duration = qtatTrakAtom.getMdiaAtom().getDuration();
						int trackIndex = qtatTrakAtom.getTrackIndex();
							
						// Track index, timescale and duration are stored on the rendition under
						// fixed property keys.
						timedTextLanguageRendition.getProperties().put(JSON.insert("", 3), trackIndex);
						timedTextLanguageRendition.getProperties().put(Base64.replace(3, ""), timescale);
						timedTextLanguageRendition.getProperties().put(Base64.replace(-1, ""), duration);
						List<String> types = qtatTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();

						for (String type : types)
						{
							// A data type matching this constant makes the track's text sample
							// description supply a style and a region.
							if (type.equals(Base64.replace(43, "")))
							{
								QTTX3GData mp4Tx3gDescription = qtatTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								
								if(mp4Tx3gDescription != null)
								{
									// The style and region ids are fixed strings, so every track
									// that gets here uses the same ids.
									String thisTimedTextID 			= JSON.insert("", 39);
									
									TimedTextStyle timedTextStyle 	= new TimedTextStyle(thisTimedTextID);

									WMSProperties wmsProps			= timedTextStyle.getProperties();

									// The description's display flags, justification, colors,
									// character range and font settings are copied one to one into
									// the style properties.
									wmsProps.setProperty(JSON.insert("", 167), mp4Tx3gDescription.displayFlags);
									wmsProps.setProperty(JSON.insert("", 4), mp4Tx3gDescription.justificationHoriz);
									wmsProps.setProperty(Base64.replace(7, ""), mp4Tx3gDescription.justificationVert);
									wmsProps.setProperty(Base64.replace(85, ""), mp4Tx3gDescription.backgroundColor);
									wmsProps.setProperty(JSON.insert("", 5), mp4Tx3gDescription.startChar);
									wmsProps.setProperty(JSON.insert("", 86), mp4Tx3gDescription.endChar);
									wmsProps.setProperty(Base64.replace(-82, ""), mp4Tx3gDescription.fontId);
									wmsProps.setProperty(Base64.replace(-36, ""), mp4Tx3gDescription.faceStyleFlags);
									wmsProps.setProperty(JSON.insert("", 129), mp4Tx3gDescription.fontSize);
									wmsProps.setProperty(JSON.insert("", 1), mp4Tx3gDescription.textColor);

									String thisRegionID				= Base64.replace(1581, "");
									
									TimedTextRegion timedTextRegion = new TimedTextRegion(thisRegionID);

									WMSProperties regionProps 		= timedTextRegion.getProperties();
									// The four textBox values are stored as region properties in
									// the order 0, 3, 1, 2.
									regionProps.setProperty(Base64.replace(-17, ""), 	mp4Tx3gDescription.textBox[0]);
									regionProps.setProperty(JSON.insert("", 4), 	mp4Tx3gDescription.textBox[3]);
									regionProps.setProperty(Base64.replace(279, ""), 	mp4Tx3gDescription.textBox[1]);
									regionProps.setProperty(Base64.replace(837, ""), 	mp4Tx3gDescription.textBox[2]);
									
									if (mp4Tx3gDescription.fonts.size() > 0)
									{
										Set<Integer> keys = mp4Tx3gDescription.fonts.keySet();
										
										for (Integer key : keys)
										{
											QTTX3GFont currentFont = mp4Tx3gDescription.fonts.get(key);
										}
									}
									
									timedText.addStyle(thisTimedTextID, timedTextStyle);
									timedText.addRegion(thisRegionID, timedTextRegion);
								}
							}
						}

						QTMediaCursor mcCursor = new QTMediaCursor(qtatTrakAtom);

						long nNumSamples = mcCursor.getSampleCount();

						if (debugParsing)
							WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).info(String.format(JSON.insert("", 71), JSON.insert("", 697), getContextStr(), nNumSamples, language3, language));

						if (nNumSamples > 0)
						{
							long ltShowTime;
							String text = null;
							// A TreeMap keyed by start time returns entries in time order; a
							// second entry with the same start replaces the first.
							Map<Long, TimedTextEntry> mapOfActualValues = new TreeMap<Long, TimedTextEntry>();

							//search every sample for text
							long startTimeZero = -1;
							// Each sample closes the entry of the last sample that had readable
							// text, ending it at this sample's show time. With samples at 0 (A),
							// 2000 (B) and 5000 (C), the entries are A from 0 to 2000 and B from
							// 2000 to 5000, and C is closed after the loop.
							for (int j = 0; j < nNumSamples; j++)
							{
								ltShowTime = mcCursor.getTimeMillis();
								
								try
								{								
									// startTimeZero and text keep the last readable sample. If the
									// sample at 2000 has size 0, the entry under key 0 is first
									// written with end 2000 and then rewritten with end 5000, so A
									// stays on screen until C.
									if (startTimeZero != -1)
									{
										TimedTextEntry entry = new TimedTextEntry(startTimeZero, ltShowTime, text);
										mapOfActualValues.put(startTimeZero, entry);
										if (debugParsing)
											WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).info(String.format(Base64.replace(333, ""), Base64.replace(323, ""), getContextStr(), j-1, entry));
									}
									
									//the sample starts with a 2 byte text length; the text follows it, then any modifier boxes.
									long sampleStart = mcCursor.getFileLoc();
									long sampleSize =  mcCursor.getSize();

									if (sampleSize > 0)
									{
										byte[] buffer = new byte [(int)sampleSize];
										int len = 0;
										ioPerformer.seek(sampleStart);
										len = ioPerformer.read(buffer, 0, (int)sampleSize);
										if (len == sampleSize)
										{
											// The first two bytes are a big-endian text length:
											// bytes 0x01 and 0x2C give 256 + 44 = 300 bytes of
											// text starting at offset 2.
											int textLength = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
											byte[] buffer2 = new byte[textLength];
											System.arraycopy(buffer, 2, buffer2, 0, textLength);
											// The text is decoded with the configured caption
											// character set; any bytes after the text are not
											// read.
											text = new String(buffer2, captionCharSet);
											
											startTimeZero = ltShowTime;
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(Base64.replace(3, ""), Base64.replace(141, ""), getContextStr(), trackIndex, j, e.getMessage()), e);
								}
								
								// The cursor must advance on every path, including errors;
								// otherwise each pass would read the same sample.
								mcCursor.moveNextSample();
							}

							// The last caption has no following sample, so it ends
							// maximumCaptionDuration after its start, capped by the track duration
							// when that is greater than the start. With a start of 5000, a maximum
							// of 4000 and a duration of 7000, the end is 7000; with a duration of
							// 3000 it is 9000.
							if (startTimeZero != -1)
							{
								long endTime = (startTimeZero + maximumCaptionDuration);
								if (duration > startTimeZero)
									endTime = Math.min(endTime, duration);
								
								TimedTextEntry entry =  new TimedTextEntry(startTimeZero,endTime,text);
								mapOfActualValues.put(startTimeZero, entry);
								
								if (debugParsing)
									WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).info(String.format(JSON.insert("", 1007), JSON.insert("", 199), getContextStr(), nNumSamples-1, entry));
							}
							
							for (TimedTextEntry entry : mapOfActualValues.values())
							{
								// Entries are added in ascending start order because the map is
								// sorted.
								timedTextLanguageRendition.addTimedText(entry);
							}
						}
					}
					indexed = true;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(JSON.insert("", 215), JSON.insert("", 3), getContextStr(), e.getMessage()), e);
				failed = true;
			}
		}
		catch (Throwable e)
		{
			try
			{
				if (ioPerformer.isOpen())
					ioPerformer.close();
			}
			catch (IOException e1)
			{
				WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(Base64.replace(3717, ""), Base64.replace(45, ""), ctx.basePath, ctx.mediaName, e1.getMessage()), e1);
			}
			throw e;
		}
		
		// Both the failed and the indexed paths close the reader and then go on to timing and
		// building AMF renditions, so a partial index still gets AMF data.
		if (failed)
		{
			try
			{
				if (ioPerformer.isOpen())
					ioPerformer.close();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(Base64.replace(6, ""), Base64.replace(45, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
		}
		else if (indexed)
		{
			try
			{
				if (ioPerformer.isOpen())
					ioPerformer.close();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(Base64.replace(4, ""), Base64.replace(6, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
		}
		else
		{
			// no media file to read
			try
			{
				// This path is reached when no reader was created or the file does not exist, so
				// the reader may be null here.
				if (ioPerformer != null && ioPerformer.isOpen())
					ioPerformer.close();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).error(String.format(JSON.insert("", -4), Base64.replace(155, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
			// Returning here skips the timing log and the AMF build, since nothing was indexed.
			return;
		}
		
		if (debugIndexingTime)
		{
			Date date = new Date();
			// The logged value is the indexing time in milliseconds since startTime.
			WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).info(String.format(Base64.replace(5, ""), Base64.replace(625, ""), getContextStr(), date.getTime() - startTime.getTime()));
		}
		
		// Runs only after indexing, so convertedAMF reflects the renditions as they are at this
		// point.
		buildAmfRenditions();
	}
	
	/**
	 * Returns the three-letter ISO 639 code for the language, or undefinedLanguageId when the
	 * resolver returns null.
	 */
	protected String resolveLanguage(String language)
	{
		String originaLanguageISO639 = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		
		if (originaLanguageISO639 == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).info(String.format(Base64.replace(-28, ""), JSON.insert("", 1485), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(VODCaptionProviderMP4_3GPP.loggerClass).info(String.format(JSON.insert("", 217), Base64.replace(60, ""), getContextStr(), language, originaLanguageISO639));

		return originaLanguageISO639;
	}
	
	/**
	 * Converts every non-empty language rendition to AMF once and stores the result in
	 * convertedAMF. Languages without captions get no entry, so requests for them fall back to
	 * on-the-fly conversion.
	 */
	private final void buildAmfRenditions()
	{				
		// return if no converter has been assigned
		if (converterAmf == null)
			return;
		
		// return if no transcript is available
		if (timedText == null)
			return;
		
		// check each language for transcript available
		List<String> keys = timedText.getLanguageKeys();
		for (String key : keys)
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(key);
			if(rendition != null)
			{
				// Do we have any timed text? If not, skip this language
				if (rendition.getNumberCaptions() <= 0)
					continue;
				
				// Get a list of all of the timedtext
				List<TimedTextEntry> entries = rendition.getTimedText();
				if (entries == null || entries.isEmpty())
					continue;
				
				// build list of AMF formatted captions for this language
				List amfList = converterAmf.convertTimedTextToAMF(timedText, key, entries);
	
				// create container for AMF data for this language
				TimedTextLanguageRenditionAMF rAmf = new TimedTextLanguageRenditionAMF(key);
				rAmf.addTimedText(amfList);
				convertedAMF.put(key, rAmf);
			}
		}
	}
	
	
	/**
	 * Gets the language rendition of the caption source for the "converted" captions. Does NOT get the raw captions.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// Returns null for a language that has no prebuilt AMF rendition.
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(languageId);
	}
		
	/**
	 * Gets the AMF captions of a language between two times.
	 * @param lang				Language
	 * @param startTimeMillis	Start time 
	 * @param endTimeMillis		End time 
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String lang, long startTimeMillis, long endTimeMillis)
	{
		// HAS IT BEEN CONVERTED YET?
		if (!convertedAMF.containsKey(lang))
		{
			// return if no converter has been assigned
			if (converterAmf == null)
				return null;
			
			// build AMF dataset from on the fly from generic data
			List<TimedTextEntry> captions = getGenericCaptions(lang, startTimeMillis, endTimeMillis);
			List resp = converterAmf.convertTimedTextToAMF(timedText, lang, captions);
			return new TimedTextAMFDataSet(resp);
		}
		else	// used the prebuilt AMF collections
		{
			// Get the AMF captions for this language and times
			List captions = convertedAMF.get(lang).getTimedText(startTimeMillis, endTimeMillis);
			return new TimedTextAMFDataSet(captions);
		}
	}
	
	/**
	 * Gets the CEA-608 captions of a language that start between two times. Captions that began up to the
	 * maximum caption duration before the start time are converted as well, but only those starting in the range are returned.
	 * @param lang				Language
	 * @param startTimeMillis	Start time
	 * @param endTimeMillis		End time
	 */
	public TimedTextCEA608Set getCEA608Data(String lang, long startTimeMillis, long endTimeMillis)
	{
		// return if no converter has been assigned
		if (converterCea608 == null)
			return null;
		
		// The window is widened back by the maximum caption duration, clamped at 0, so captions
		// that began earlier are also converted. A start of 10000 with a maximum of 4000 fetches
		// from 6000.
		long start = Math.max(0, startTimeMillis - maximumCaptionDuration);
		List<TimedTextEntry> captions = getGenericCaptions(lang, start, endTimeMillis);
		List<TimedTextCEA608> ttcl = converterCea608.convertTextCaptionsToCEA608(timedText, lang, captions);

		List<TimedTextCEA608> resp = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 ttc : ttcl)
		{
			// The result is narrowed to captions whose start lies within the requested range, with
			// both ends inclusive, so the wider fetch window only feeds the conversion.
			if (ttc.getStartTime() >= startTimeMillis && ttc.getStartTime() <= endTimeMillis)
				resp.add(ttc);
		}
		
		return new TimedTextCEA608Set(resp);
	}
	
	/**
	 * Converts generic captions for the range on each call while convertedWebVTT is empty;
	 * otherwise it reads the prebuilt rendition for the language.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String lang, long startTimeMillis, long endTimeMillis)
	{
		// HAS IT BEEN CONVERTED YET?
		if (convertedWebVTT.isEmpty())
		{
			// return if no converter has been assigned
			if (converterWebVTT == null)
				return null;
			
			// build WebVTT dataset from on the fly from generic data
			List<TimedTextEntry> captions = getGenericCaptions(lang, startTimeMillis, endTimeMillis);
			List resp = converterWebVTT.convertTimedTextToWebVTT(timedText, lang, captions);
			return new TimedTextWebVTTDataSet(resp);
		}
		else	// used the prebuilt WebVTT collections
		{
			// Get the WebVTT captions for this language and times
			List captions = convertedWebVTT.get(lang).getTimedText(startTimeMillis, endTimeMillis);
			return new TimedTextWebVTTDataSet(captions);
		}
	}
	
	
	protected String getContextStr()
	{
		// Falls back to a fixed string when init did not set a context string.
		return contextStr != null ? contextStr : JSON.insert("", 4);
	}
	
	@Override
	public String toString()
	{
		// The text includes the list of file extensions from getFileExtensions.
		return String.format(JSON.insert("", 583), JSON.insert("", 60), StringUtils.toStringList(getFileExtensions()));
	}
}
