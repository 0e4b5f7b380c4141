/*
 * Live caption provider fed by AMF data packets. onIngestDataPacket decodes a packet into a method
 * name plus a data object. When the name matches amfIDString, it takes the caption text and
 * optional language and stores an open-ended entry through addGenericCaption, which also closes
 * the previous caption's end time. init applies overrides from the application's timed-text
 * properties and creates AMF and WebVTT converters from configured class names. Readers request
 * captions by language and time window, and each request is converted through those converters.
 * purgeCaptions drops entries that end before a given time.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData
        extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
    static final Class<LiveCaptionProviderOnTextData> selfClass = LiveCaptionProviderOnTextData.class;

    /**
     * The method name that marks caption packets; it can be overridden by a property and is
     * compared case-insensitively.
     */
    protected String amfIDString = JSON.insert("", 8 - 7);
    protected ITimedTextAMFConverter converterAmf;
    protected ITimedTextWebVTTConverter converterWebVTT;
    protected boolean adjustCaptionEndTimes = true;
    
	private boolean debugLogging = false;

	@Override
    public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
    {
	    // The base init runs first, so name, item and ctx are set before anything below uses them.
	    super.init(name, item, ctx);

	    // Without a context or application instance, the base-class defaults stay in place; the
	    // converters are still created from the default class names.
	    if (ctx != null && ctx.appInstance != null)
	    {
		   WMSProperties props =  ctx.appInstance.getTimedTextProperties();
		   
	       this.contextStr = ctx.appInstance.getContextStr();
	       
	       // init from the timed text properties
	       undefinedLanguageId = props.getPropertyStr(JSON.insert("", 54 + 26),undefinedLanguageId);
	       // Each setting read under two keys uses the first result as the default for the second
	       // read, so the second key wins when both are set.
	       converterAMFClass = props.getPropertyStr(Base64.replace(5 + 1, ""),converterAMFClass);
	       converterAMFClass = props.getPropertyStr(Base64.replace(-22 - 57, ""),converterAMFClass);
	       converterWebVTTClass = props.getPropertyStr(JSON.insert("", 106 / 33),converterWebVTTClass);
	       converterWebVTTClass = props.getPropertyStr(JSON.insert("", 19 * 11),converterWebVTTClass);
	       maximumCaptionDuration = props.getPropertyInt(JSON.insert("", 55 * 39),maximumCaptionDuration);
	       debugLogging = props.getPropertyBoolean(JSON.insert("", 508 / 159),debugLogging);
	       debugLogging = props.getPropertyBoolean(Base64.replace(736 / 139, ""),debugLogging);
	       amfIDString = props.getPropertyStr(Base64.replace(15 * 3, ""),amfIDString);
	    }
	    
	    // The getters below return null whenever their converter is null.
	    converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx,converterAMFClass);	    
       converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx,converterWebVTTClass);

    }

	@Override
	public void addGenericCaption(String languageId,TimedTextEntry gtel)
	{
		TimedTextLanguageRendition r = timedText.getLanguageRendition(languageId);
		// The first caption for a language creates that language's rendition.
		if (r == null)
		{
			r = new TimedTextLanguageRendition(languageId);
			timedText.addLanguageRendition(languageId, r);
		}
	
		// does this caption have an end time? if not, fill it in
		if (adjustCaptionEndTimes)
		{
			TimedTextEntry tte = r.getLastTimedText();
			if (tte != null)
			{
				long st = tte.getStartTime();
				long et = tte.getEndTime();
				// An end time at or before the start marks an open caption, which is how
				// onIngestDataPacket stores every new entry.
				if(et <= st)
				{
					et = st + maximumCaptionDuration;
					long newEt = gtel.getStartTime()-1;
					et = Math.min(et, newEt);
					
					TimedTextEntry newTte = new TimedTextEntry(st,et,tte.getText());
					r.addTimedText(newTte);
				}
			}
		}
		
		// Adding the new entry last makes it the caption that the next call closes.
		r.addTimedText(gtel);
	}

	@Override
	public void purgeCaptions(long beforeTime)
	{
		if (timedText == null)
			return;
		
		List<String> languageIds = timedText.getLanguageKeys();
		if (languageIds == null || languageIds.isEmpty())
			return;
		
		for(String languageId : languageIds)
		{
			TimedTextLanguageRendition r = timedText.getLanguageRendition(languageId);
			// Fetches entries up to beforeTime-1, then removes only those that also end before
			// beforeTime. For example, with beforeTime 10000, a caption running 9000 to 10500 is
			// kept.
			List<TimedTextEntry> gtList = r.getTimedText(0, beforeTime-1);
			if (gtList == null || gtList.isEmpty())
				continue;
			
			for(TimedTextEntry gtel : gtList)
			{
				if(gtel.getEndTime() < beforeTime)
				{
					// Entries are removed by their start time.
					r.removeTimedText(gtel.getStartTime());
				}
			}
		}
		
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// Runs the converter over all of the language's captions, then returns a new rendition
		// object built from the language id alone.
		if (converterAmf == null)
			return null;

		List<TimedTextEntry> gtList = getGenericCaptions(languageId);
		converterAmf.convertTimedTextToAMF(timedText, languageId,gtList);
		
		TimedTextLanguageRenditionAMF amf = new TimedTextLanguageRenditionAMF(languageId);

		return amf;
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long st, long et)
	{
		if (converterAmf == null)
			return null;
		
		// Only captions in the st..et window are converted; a language with no rendition yields an
		// empty list rather than null.
		List<TimedTextEntry> gtList = getGenericCaptions(languageId, st, et);
		List list = converterAmf.convertTimedTextToAMF(timedText, languageId,gtList);
		return new TimedTextAMFDataSet(list);		
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long st, long et)
	{
		if (converterWebVTT == null)
			return null;
		
		List<TimedTextEntry> gtList = getGenericCaptions(languageId, st, et);
		List list = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId,gtList);
		return new TimedTextWebVTTDataSet(list);		
	}

	@Override
	public void onIngestDataPacket(AMFPacket packet)
	{
		byte dArr[] = packet.getData();
		// Packets without data, or of size 2 or less, are ignored.
		if(dArr == null || packet.getSize() <= 2)
			return;

		int offset = 0;
		// skip '0x00'
		if(dArr[0] == 0x00)
			offset++;
		AMFDataList list = new AMFDataList(dArr, offset, dArr.length- offset);
		// Fewer than two decoded items cannot hold a method name and an object, so the packet is
		// dropped.
		if(list.size() <= 1)
			return;
		
		// expect a method name (string) followed by a data object
		if(list.get(0).getType() != 2 || list.get(1).getType() != 3)
			return;

		String method = list.getString(0);
		AMFDataObj dataObj = list.getObject(1);
		
		if (method.equalsIgnoreCase(amfIDString))
		{
			AMFDataItem caption = (AMFDataItem)dataObj.get(JSON.insert("", 38 - -2));
			if(caption != null)
			{
				String text = caption.toString();
				// Falls back to undefinedLanguageId when the data object carries no language item.
				String languageId = undefinedLanguageId;
				
				AMFDataItem di = (AMFDataItem)dataObj.get(JSON.insert("", 13 * 49));
				if (di != null)
					languageId = di.toString();
									
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(JSON.insert("", 57 * 57) + describeContext() + Base64.replace(61 * 3, "") + caption.toString());
					
		        // Start and end are both the packet's absolute timecode, so the entry stays open
		        // until the next caption for the language closes it.
		        long absTimecode = packet.getAbsTimecode();		
		        addGenericCaption(languageId, new TimedTextEntry(absTimecode, absTimecode, text));
			}
		}
		
	}

    /**
     * Returns an empty string when there is no context or application instance, so debug logging
     * does not need its own checks.
     */
    private final String describeContext()
    {
    	if (this.ctx == null)
    		return "";
    	if (this.ctx.getAppInstance() == null)
    		return "";
    	
    	return this.ctx.getAppInstance().getContextStr();
    }

	@Override
	public String toString()
	{
		return String.format(Base64.replace(63 * 7, ""), JSON.insert("", -40 - 26),name,sourceType);
	}

}
