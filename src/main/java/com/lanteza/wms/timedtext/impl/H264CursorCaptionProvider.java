/*
 * Extends the H264 cursor so that its data track is fed by a timed-text provider instead of file
 * samples. When a provider is given, the data cursor is a QTDataCursorCaptionProvider for one
 * language; otherwise the base data cursor is used. For each data sample, dataDataToAMF maps the
 * sample to its timecode and asks the provider for captions at that single instant. The caption
 * starting exactly there is serialized as an AMF list: its text type, then an info object with
 * text, track index and language.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{

	private String languageId = "";
	private ITimedTextProviderAMF provider;
	private int trackIndex = -1;

	
	/**
	 * Both constructors store the language and provider before initCursors, because initCursors
	 * reads them to decide which data cursor to build.
	 */
	public H264CursorCaptionProvider(ITimedTextProviderAMF provider,String languageId, QTAtomtrak vTrak, QTAtomtrak aTrak)
	{
		super(vTrak, aTrak, null);

		this.languageId = languageId;
		this.provider = provider;
		
		initCursors();
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider,String languageId, QTAtomtrak vTrak, QTAtomtrak aTrak, int cursorType)
	{
		super(vTrak, aTrak, null, cursorType);
		
		this.languageId = languageId;
		this.provider = provider;
		
		initCursors();
	}

	private final void initCursors()
	{
		// Without a provider the default data cursor is used; video and audio cursors are set up
		// afterwards in either case.
		if (provider == null)
			initDataCursor();
		else
		{
			dCursor = new QTDataCursorCaptionProvider(languageId,provider);
			if (this.dCursor != null)
				this.dCursor.setCursorType(cursorType);
			if (this.dCursor == null)
				this.dAtEnd = true;
		}

		initVideoCursor();
		initAudioCursor();	
	}
	

	
	/**
	 * Resolves the index once and caches it, with -1 meaning not looked up yet. It becomes the
	 * rendition's track index, or 99 when the provider has no rendition for this language.
	 */
	protected int getTrackIndex()
	{
		if (trackIndex == -1)
		{
			trackIndex = 99;
			
			TimedTextLanguageRenditionAMF r = provider.getLanguageRenditionAMF(languageId);
			if (r != null)
				trackIndex = r.getTrackIndex();
		}
		return trackIndex;
	}

	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak dTrak, byte[] data, int offset, int size)
	{
		byte[] dAMF = null;
		AMFDataList sampleList = null;
		
		
		long st = dCursor.sampleToTimecode(sample);
		// Start and end are equal, so the provider is queried for the single instant of this
		// sample.
		long et = st;
		
		TreeMap<Long, TimedTextAMF> teDataMap = new TreeMap<Long, TimedTextAMF>();

		TimedTextAMFDataSet dataSet = provider.getTimedTextAMF(languageId, st, et);
		if (dataSet != null)
		{
			teDataMap.putAll(dataSet.getTimedTextMap());

			if (!teDataMap.isEmpty())
			{
				// Only the entry keyed by exactly the sample's start timecode is used. For
				// example, a sample at timecode 4000 picks the caption stored under 4000.
				TimedTextAMF teAMF = teDataMap.get(Long.valueOf(st));
				sampleList = buildAMFList(teAMF,getTrackIndex());
				if (sampleList != null)
					dAMF = sampleList.serialize(0);
			}		
		}		

		return dAMF;
	}

	/**
	 * Builds [textType, info], where info holds the caption text, the track index and the language
	 * id under three keys produced by Base64.replace.
	 */
	private final AMFDataList buildAMFList(TimedTextAMF r,int trackIndex)
	{
		AMFDataList c2List = new AMFDataList();
		AMFDataObj info = new AMFDataObj();
		c2List.add(new AMFDataItem(r.getTextType()));
		c2List.add(info);
		info.put(Base64.replace(-26 - -29, ""), new AMFDataItem(r.getText()));
		info.put(Base64.replace(783 / 132, ""), new AMFDataItem(trackIndex));
		info.put(Base64.replace(124 + 37, ""), new AMFDataItem(r.getLanguageId()));
		
		return c2List;
	}

}
