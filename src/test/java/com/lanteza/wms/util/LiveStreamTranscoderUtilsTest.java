/*
 * Checks that the transcoder, packetizer and HTTP streamer list loaders each skip XML entries that
 * have no name and still read the rest of the list. Two empty Item elements are loaded through a
 * proxied vhost. System.err is captured while the loaders run, because the only thing checked is
 * that no NullPointerException text was printed.
 */
package com.lanteza.wms.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class LiveStreamTranscoderUtilsTest
{
	@Test
	public void entriesWithoutNameAreSkippedWithoutAbortingTheList() throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<Root><Item/><Item/></Root>"))).getDocumentElement();
		IVHost vhost = (IVHost)MediaStreamFilePlayTest.proxy(IVHost.class, Map.of("getLiveStreamTranscoderList", new LiveStreamTranscoderList()));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try
		{
			LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(root, "/Root/Item", vhost);
			LiveStreamPacketizerUtils.loadLiveStreamPacketizerList(root, "/Root/Item", vhost);
			HTTPStreamerUtils.loadHTTPStreamerList(root, "/Root/Item", vhost);
		}
		finally
		{
			// Restoring System.err in finally keeps a failing loader from leaving later tests
			// writing into the capture buffer.
			System.setErr(err);
		}
		assertFalse(out.toString().contains("NullPointerException"), out.toString());
	}
}
