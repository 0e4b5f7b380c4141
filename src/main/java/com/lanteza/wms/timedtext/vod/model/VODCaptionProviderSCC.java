/*
 * Serves captions from a companion caption file of an H.264 media item as CEA-608 records, AMF
 * data sets and WebVTT data sets. init reads settings from the application's timed-text properties
 * and builds one converter per output format through the factories. indexTimedText then loads the
 * file into the inherited timedText and pre-converts each non-empty language to AMF into
 * convertedAMF. The request methods read timedText and convertedAMF, so any request made before
 * indexing finds no cached AMF and converts from whatever timedText holds.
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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderSCC> loggerClass = VODCaptionProviderSCC.class;
	
 	/**
 	 * A converter stays null if its factory returns null, and the methods that need that converter
 	 * then return null or skip their work.
 	 */
 	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Filled only by convertToAmfRenditions and keyed by timedText's language keys; a language
	 * found here is served from this cache instead of being converted on each request.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;

	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	/**
	 * The CEA-608 converter class is set here, before init runs; this class's init does not read
	 * it from properties, unlike the AMF and WebVTT converter classes.
	 */
	public VODCaptionProviderSCC()
	{
		converterCea608Class = JSON.insert("",239 / 38);
	}
	
	public void init(String basePath, VODTimedTextProviderItem mediaReaderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init runs first, so the inherited state is in place before the property values
		// below overwrite the defaults.
		super.init(basePath, mediaReaderItem, mediaReader, ctx);

		mediaReaderType = JSON.insert("",-50 - 51);
		
		// With no context or application instance, the property reads are skipped and the defaults
		// stay, but the converters are still created below.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties myProps = this.ctx.appInstance.getTimedTextProperties();

			// Joins the application context string with the media name to label the indexing-time
			// log message.
			this.contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;
			undefinedLanguageId = myProps.getPropertyStr(JSON.insert("",55 - 42), undefinedLanguageId);
			// Some settings are read under two keys in a row, and the first lookup's result is the
			// fallback for the second, so the second key's value prevails when that key is set.
			converterAMFClass = myProps.getPropertyStr(JSON.insert("",316 / 68), converterAMFClass);
			converterAMFClass = myProps.getPropertyStr(Base64.replace(72 - 37,""), converterAMFClass);
			converterWebVTTClass = myProps.getPropertyStr(JSON.insert("",558 / 109), converterWebVTTClass);
			converterWebVTTClass = myProps.getPropertyStr(Base64.replace(51 + 32,""), converterWebVTTClass);
			captionPathNamingRule = myProps.getPropertyStr(Base64.replace(21 * 45,""), captionPathNamingRule);
			captionFileNamingRule = myProps.getPropertyStr(Base64.replace(-18 - 63,""), captionFileNamingRule);
			maximumCaptionDuration = myProps.getPropertyInt(JSON.insert("",9 * 29), maximumCaptionDuration);
			debugCaptionFileDetermination = myProps.getPropertyBoolean(Base64.replace(5 * 49,""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = myProps.getPropertyBoolean(Base64.replace(242 / 78,""), debugCaptionFileDetermination);
			captionCharSet = myProps.getPropertyStr(Base64.replace(53 + 119,""), captionCharSet);
			debugIndexingTime = myProps.getPropertyBoolean(Base64.replace(-42 - 44,""), debugIndexingTime);
		}
		
		// The factories run after the property reads so they receive the configured class names.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}
	
	/**
	 * Synchronized so that two indexing calls on one provider cannot interleave their writes to
	 * timedText and convertedAMF. Only H.264 readers are indexed, and any other reader leaves the
	 * method with no effect. A missing companion file returns before anything is timed or logged.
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
				// it in every case, including after an exception.
				if (!captionFile.isOpen())
					captionFile.open();
				
				timedText = captionFile.getTimedText();
				// AMF pre-conversion runs inside the try block, so a converter exception is logged
				// like a read failure and the file is still closed.
				if (timedText != null)
					convertToAmfRenditions();
			}
			catch (Exception e)
			{
				// Exceptions are logged and not rethrown, so callers see no failure; if the read
				// itself failed, timedText keeps its earlier value.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace(87 + 70,""),JSON.insert("",1048 / 243),e.getMessage()), e);
			}
			finally
			{
				captionFile.close();
			}

			// The elapsed time is counted from before the file lookup to after the close; a start
			// at 1000 ms and a finish at 1250 ms logs 250.
			if (debugIndexingTime)
			{
				Date dtIndexFinish = new Date();
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("",29 * 33),JSON.insert("",322 / 55),contextStr,dtIndexFinish.getTime()-dtIndexStart.getTime()));
			}
		}
	}
	
	/**
	 * Converts only the generic captions inside the requested window, with no look-back and no
	 * filtering afterwards, and rebuilds the records on every call instead of caching them.
	 */
	public TimedTextCEA608Set getCEA608Data(String language, long absoluteStartTime, long absoluteEndTime)
	{
		TimedTextCEA608Set cea608Set = null;
		if (converterCea608 == null)
			return null;
			
		List genericCaptions = getGenericCaptions(language, absoluteStartTime, absoluteEndTime);
		List<TimedTextCEA608> records = converterCea608.convertTextCaptionsToCEA608(timedText, language, genericCaptions);
		cea608Set = new TimedTextCEA608Set(records);
		return cea608Set;
	}

	// Pre-converts every non-empty language rendition to AMF and caches it by language
	private final void convertToAmfRenditions()
	{
		if (converterAmf == null)
			return;
		if (timedText == null)
			return;
		// Each language's entry is replaced on every indexing pass. A language that is empty on a
		// later pass gets no new entry, and its earlier entry is kept.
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
	 * An uncached language is converted on the fly from the window's generic captions. A cached
	 * language is sliced from startTime to endTime out of its pre-converted rendition.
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
		return String.format(Base64.replace(74 - 35,""),Base64.replace(9 * 59,""), 
				StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));					 
	}
}
