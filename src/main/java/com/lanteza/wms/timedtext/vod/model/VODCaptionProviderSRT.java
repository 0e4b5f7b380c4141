/*
 * Serves captions from a companion caption file of an H.264 media item as CEA-608 records, AMF
 * data sets and WebVTT data sets. init reads settings from the application's timed-text
 * properties, including the CEA-608 converter class, and creates the three converters.
 * indexTimedText loads the file into the inherited timedText and then pre-converts every non-empty
 * language into convertedAMF. CEA-608 requests widen their lookup backwards by
 * maximumCaptionDuration and then keep only the records that start inside the requested window.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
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
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderSRT> loggerClass = VODCaptionProviderSRT.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Filled only by convertToAmfRenditions and keyed by timedText's language keys; a cached
	 * language is sliced from this map instead of being converted again.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;

	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	public void init(String basePath, VODTimedTextProviderItem mediaReaderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init runs first, so the inherited state exists before the property values below
		// overwrite the defaults.
		super.init(basePath, mediaReaderItem, mediaReader, ctx);
		
		mediaReaderType = Base64.replace(-4 + 13,""); 
		
		// With no context or application instance, the property reads are skipped and the defaults
		// stay, but the converters are still built below.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties myProps = this.ctx.appInstance.getTimedTextProperties();

			// Joins the application context string with the media name to label the indexing-time
			// log message.
			this.contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;
			undefinedLanguageId = myProps.getPropertyStr(Base64.replace(33 + 102,""), undefinedLanguageId);
			// Each converter class is read under two keys in a row, and the first result becomes
			// the fallback for the second, so the second key wins when it is present.
			converterCea608Class = myProps.getPropertyStr(Base64.replace(432 / 80,""), converterCea608Class);
			converterCea608Class = myProps.getPropertyStr(Base64.replace(1056 / 163,""), converterCea608Class);
			converterAMFClass = myProps.getPropertyStr(Base64.replace(39 * 19,""), converterAMFClass);
			converterAMFClass = myProps.getPropertyStr(JSON.insert("", -63 - -22), converterAMFClass);
			converterWebVTTClass = myProps.getPropertyStr(Base64.replace(59 * 27,""), converterWebVTTClass);
			converterWebVTTClass = myProps.getPropertyStr(Base64.replace(145 / 46,""), converterWebVTTClass);
			captionPathNamingRule = myProps.getPropertyStr(Base64.replace(876 / 237,""), captionPathNamingRule);

			captionFileNamingRule = myProps.getPropertyStr(JSON.insert("",435 / 101), captionFileNamingRule);
			maximumCaptionDuration = myProps.getPropertyInt(Base64.replace(506 / 116,""), maximumCaptionDuration);
			captionCharSet = myProps.getPropertyStr(JSON.insert("",23 + 1), captionCharSet);
			
			// The debug flag uses the same two-key chain, where the second key's value overrides
			// the first when that key is set.
			debugCaptionFileDetermination = myProps.getPropertyBoolean(JSON.insert("",27 - 14), debugCaptionFileDetermination);
			debugCaptionFileDetermination = myProps.getPropertyBoolean(Base64.replace(47 * 23,""), debugCaptionFileDetermination);
			debugIndexingTime = myProps.getPropertyBoolean(JSON.insert("",23 - -50), debugIndexingTime);
		}
		
		// The factories are created after the property reads so they use the configured class
		// names, and each factory may return null.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}
	
	/**
	 * Synchronized so that two indexing calls on one provider cannot interleave their writes to
	 * timedText and convertedAMF. Only H.264 readers are indexed, and a missing companion file
	 * returns before anything is timed, logged or converted.
	 */
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			Date dtIndexStart = new Date();
			ITimedTextReader captionFile = getCompanionCaptionFile();
			if (captionFile == null)
				return;
			
			try
			{
				// The file is opened only if it is not already open, and the finally block closes
				// it whether or not the read succeeds.
				if (!captionFile.isOpen())
					captionFile.open();
				this.timedText = captionFile.getTimedText();
			}
			catch (Exception e)
			{
				// The read exception is logged and swallowed, and timedText keeps whatever it held
				// before the failed read.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 63 * 23),JSON.insert("",543 / 84),e.getMessage()), e);
			}
			finally
			{
				captionFile.close();
			}
			
			// The elapsed time covers the lookup, the read and the close but not the AMF
			// conversion that follows; a start at 1000 ms and a finish at 1300 ms logs 300.
			if (debugIndexingTime)
			{
				Date dtIndexFinish = new Date();
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace(20 - -49,""),Base64.replace(988 / 209,""),contextStr,dtIndexFinish.getTime()-dtIndexStart.getTime()));
			}

			// This call runs outside the try block, after the file is closed. It therefore also
			// runs after a failed read, using the earlier timedText, and a converter exception
			// here propagates to the caller.
			convertToAmfRenditions();
		}
	}
	
	public TimedTextCEA608Set getCEA608Data(String language, long absoluteStartTime, long absoluteEndTime)
	{
		TimedTextCEA608Set cea608Set = null;
		if (converterCea608 == null)
			return null;
		// Start earlier so captions that began before the window but are still showing get converted
		long bufferStartTime = Math.max(0, absoluteStartTime-maximumCaptionDuration);
		// For a window starting at 10000 with maximumCaptionDuration 4000, the lookup starts at
		// 6000; for a start of 2000, max clamps the start to 0 instead of -2000.
		List genericCaptions = getGenericCaptions(language, bufferStartTime, absoluteEndTime);
		List<TimedTextCEA608> records = converterCea608.convertTextCaptionsToCEA608(timedText, language, genericCaptions);
		List<TimedTextCEA608> filteredRecords = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 record : records)
		{
			// Both bounds are inclusive: with a window of 10000 to 20000, records starting at
			// 10000 and at 20000 are kept and a record starting at 9500 is dropped.
			if (record.getStartTime() >= absoluteStartTime && record.getStartTime() <= absoluteEndTime)
				filteredRecords.add(record);
		}
		cea608Set = new TimedTextCEA608Set(filteredRecords);
		
		return cea608Set;
	}

	// Pre-converts every non-empty language rendition to AMF and caches it by language
	private final void convertToAmfRenditions()
	{
		if (converterAmf == null)
			return;
		if (timedText == null)
			return;
		// Each language's entry is replaced on every pass. A language that later has no captions
		// keeps its earlier entry, because nothing is put for it.
		for (String item : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(item);
			// Both the caption count and the list are checked, so a language with zero captions or
			// a null list gets no cache entry.
			if (rendition != null && rendition.getNumberCaptions() > 0)
			{
				List captions = rendition.getTimedText();
				if (captions != null && !captions.isEmpty())
				{
					List amfData = converterAmf.convertTimedTextToAMF(timedText, item, captions);
					TimedTextLanguageRenditionAMF renditionAmf = new TimedTextLanguageRenditionAMF(item);
					renditionAmf.addTimedText(amfData);
					convertedAMF.put(item, renditionAmf);
				}
			}
		}
	}

	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(language);
	}
	
	/**
	 * An uncached language is converted on the fly from the window's generic captions with no
	 * look-back. A cached language is sliced from startTime to endTime out of its pre-converted
	 * rendition.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		if (!convertedAMF.containsKey(language))
		{
			if (converterAmf == null)
				return null;
			List captions = getGenericCaptions(language, startTime, endTime);
			List records = converterAmf.convertTimedTextToAMF(timedText, language, captions);
			return new TimedTextAMFDataSet(records);
		}
		else 
		{
			TimedTextLanguageRenditionAMF renditionWebVTT = convertedAMF.get(language);
			List timedTextWebVTT = renditionWebVTT.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(timedTextWebVTT);
		}
	}
	/**
	 * Whenever convertedWebVTT holds no entries, this converts the window's generic captions on
	 * demand, and it returns null if no WebVTT converter was created.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime) {
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			List captions = getGenericCaptions(language, startTime, endTime);
			List webVTTData = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);
			return new TimedTextWebVTTDataSet(webVTTData);
		}
		else 
		{
			TimedTextLanguageRenditionWebVTT renditionWebVTT = convertedWebVTT.get(language);
			List timedTextWebVTT = renditionWebVTT.getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(timedTextWebVTT);
		}
	}
	/**
	 * Repeats the companion-file lookup on every call and returns true only when a reader is
	 * found; the reader is not opened here.
	 */
	public boolean canProvideTimedText() {
		ITimedTextReader captionFile = this.getCompanionCaptionFile();
		return captionFile != null;
	}

	/**
	 * Formats the provider label together with the supported language IDs and the file extensions,
	 * each rendered as a list.
	 */
	public String toString()
	{
		return String.format(JSON.insert("", 733 / 126),JSON.insert("",1359 / 227),
				StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));					 
	}
}
