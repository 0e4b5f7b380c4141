/*
 * Tests two behaviours of the VOD caption providers. Each of the five provider types returns an
 * empty set when asked for a language it never converted to AMF. The 3GPP MP4 provider reads a
 * text sample only up to its stated text length. For the second check, the test builds a
 * fragmented movie in memory with one text track holding one sample, serves the sample bytes from
 * an array through SampleBytes, then indexes the track and checks the decoded text.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class VODCaptionProviderTest
{
	// one language was converted to AMF at indexing; another is asked for
	private static void assertOtherLanguageIsEmpty(ITimedTextProviderAMF provider, Map<String, TimedTextLanguageRenditionAMF> convertedAMF)
	{
		// Seeding "eng" leaves the map non-empty, so the check covers a language missing from a
		// populated map; 0 to 10000 is the time range asked for.
		convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(provider.getTimedTextAMF("fra", 0, 10000).getTimedTextMap().isEmpty());
	}

	@Test
	public void languageNotConvertedGivesAnEmptyAMFSet()
	{
		VODCaptionProviderSCC scc = new VODCaptionProviderSCC();
		// Each provider is given a converter directly before the lookup, and the same check then
		// runs on all five types.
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

	// the file the text track's samples are read from
	public static class SampleBytes extends RandomAccessReaderBase
	{
		/**
		 * Static so that any instance created from the class name handed to the reader context
		 * reads the array the test sets.
		 */
		static byte[] bytes;
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		public boolean exists() { return true; }
		public long lastModified() { return 0; }
		public long length() { return bytes.length; }
		public int read(byte[] buf, int off, int size)
		{
			// Copies size bytes starting at the base reader's position pos and always reports a
			// full read.
			System.arraycopy(bytes, (int)pos, buf, off, size);
			return size;
		}
	}

	@Test
	public void textSampleEndsAtItsTextLength()
	{
		// a 3GPP text sample: text length, text, then a style box
		SampleBytes.bytes = new byte[] {0, 5, 'H', 'e', 'l', 'l', 'o', 0, 0, 0, 10, 's', 't', 'y', 'l', 0, 0};
		// Builds the moov, trak, mdia, minf, stbl chain that the fragment data hangs from; a
		// timescale of 1000 makes the sample duration of 1000 one second.
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		container.setMoovAtom(moov);
		container.setFragmented(true);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(new QTAtomstbl("stbl", 0, 0, 8));
		mdia.setMinfAtom(minf);
		mdia.setTimescale(1000);
		trak.setMdiaAtom(mdia);
		moov.putTrack(1, trak);
		QTFragmentTrakData data = container.getFragmentTrakData(1);
		// Records one sample for track 1 sized to the whole 17-byte array, so the sample spans
		// both the text and the style box; it sits in one chunk at file offset 0.
		data.incCurrentSample(1);
		data.addTimeToSample(1000);
		data.addSampleSize(SampleBytes.bytes.length);
		data.addCTTS(0);
		data.addChunk(1, 1);
		data.addChunkFileOffset(0);
		container.flush();

		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP();
		// The anonymous reader reports one data track with an empty language and returns the
		// hand-built trak, so indexing needs no real file.
		provider.mediaReader = new MediaReaderH264()
		{
			public int getTrackCountData() { return 1; }
			public String getTrackLanguageData(int trackIndex) { return ""; }
			public QTAtomtrak getTrackDataAtom(int trackIndex) { return trak; }
		};
		// Passing SampleBytes' class name as the reader type makes the sample reads come from the
		// static array.
		provider.ctx = new TimedTextMediaReaderContext(provider.mediaReader, SampleBytes.class.getName(), null, "", "", "", null, null);
		provider.captionCharSet = "UTF-8";
		provider.indexTimedText();
		// With an empty track language the text lands under undefinedLanguageId; a single "Hello"
		// entry shows that the style box bytes were not taken as text.
		assertEquals(Arrays.asList("Hello"), provider.getLanguageRendition(provider.undefinedLanguageId).getTimedText().stream().map(entry -> entry.getText()).toList());
	}
}
