/*
 * Checks that ModuleCore.getStreamLength, given an array of stream names, answers with an array
 * holding each stream's length in seconds. A real Client and Application run on a proxied vhost
 * whose reader list gives TwoSecondReader for every name. The result is read back from the
 * client's first response function.
 */
package com.lanteza.wms.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class ModuleCoreStreamLengthTest
{
	/**
	 * This reader skips initialization and closing and always reports a duration of 2000 ms.
	 */
	public static class TwoSecondReader extends MediaReaderMP3
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
		{
		}

		public long getDuration()
		{
			return 2000;
		}

		public void close()
		{
		}
	}

	@Test
	public void arrayOfNamesGetsTheLengthOfEachStream() throws Exception
	{
		MediaReaderList readers = new MediaReaderList()
		{
			public MediaReaderItem getMediaReaderDef(String name)
			{
				return new MediaReaderItem(name, TwoSecondReader.class.getName());
			}
		};
		StreamList streamTypes = new StreamList();
		// The vhost proxy returns the lock, the reader list and the stream types for their
		// getters. Any other method returns the zero value of its primitive return type, read from
		// a new one-element array, or null if it returns an object or void.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IVHost.class}, (proxy, method, args) -> {
			if (method.getName().equals("getApplicationLock"))
				return new WMSReentrantReadWriteLock();
			if (method.getName().equals("getMediaReaders"))
				return readers;
			if (method.getName().equals("getStreamTypes"))
				return streamTypes;
			Class<?> type = method.getReturnType();
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		});
		Client client = new Client(vhost, 7);
		client.init(new Application("app", vhost).getAppInstance(""));

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "first.mp3");
		names.put("1", "second.mp3");
		// The names array is added as the fourth parameter, after the command name, 1.0 and an
		// empty item.
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(names);
		ModuleCore.getStreamLength(client, null, params);

		// The response body is parsed back into a list, and its item at index 3 is the lengths
		// array: two entries, each 2000 / 1000 = 2.0.
		AMFDataArray lengths = (AMFDataArray)new AMFDataList(client.getRespFunctions().get(0).getBodyBytes()).get(3);
		assertEquals(2, lengths.size());
		assertEquals(2.0, lengths.get(0).getValue());
		assertEquals(2.0, lengths.get(1).getValue());
	}
}
