package com.lanteza.wms.timedtext.vod.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class VODCaptionProviderTest
{
	// one language was converted to AMF at indexing; another is asked for
	private static void assertOtherLanguageIsEmpty(ITimedTextProviderAMF provider, Map<String, TimedTextLanguageRenditionAMF> convertedAMF)
	{
		convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(provider.getTimedTextAMF("fra", 0, 10000).getTimedTextMap().isEmpty());
	}

	@Test
	public void languageNotConvertedGivesAnEmptyAMFSet()
	{
		VODCaptionProviderSCC scc = new VODCaptionProviderSCC();
		scc.converterAmf = new TimedTextToAMFConverter();
		assertOtherLanguageIsEmpty(scc, scc.convertedAMF);
		VODCaptionProviderSRT srt = new VODCaptionProviderSRT();
		srt.converterAmf = new TimedTextToAMFConverter();
		assertOtherLanguageIsEmpty(srt, srt.convertedAMF);
		VODCaptionProviderWebVTT webVTT = new VODCaptionProviderWebVTT();
		webVTT.converterAmf = new TimedTextToAMFConverter();
		assertOtherLanguageIsEmpty(webVTT, webVTT.convertedAMF);
		VODCaptionProviderMP4_3GPP mp4 = new VODCaptionProviderMP4_3GPP();
		mp4.converterAmf = new TimedTextToAMFConverter();
		assertOtherLanguageIsEmpty(mp4, mp4.convertedAMF);
		VODCaptionProviderTTML ttml = new VODCaptionProviderTTML();
		ttml.converterAmf = new TimedTextToAMFConverter();
		assertOtherLanguageIsEmpty(ttml, ttml.convertedAMF);
	}
}
