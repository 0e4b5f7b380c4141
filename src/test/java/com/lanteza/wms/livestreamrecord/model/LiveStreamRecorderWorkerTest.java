/*
 * Tests three parts of live stream recording: the worker thread's loop and shutdown, the path
 * prefix that setFilePath applies, and when LiveStreamRecorderMediaWriter first hands packets to
 * its writer. Recorder subclasses and dynamic proxies count or record calls instead of writing
 * files, and reflection sets the private fields the tests depend on.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

public class LiveStreamRecorderWorkerTest
{
	@Test
	public void workerWritesUntilQuitThenClosesOnce() throws Exception
	{
		AtomicInteger works = new AtomicInteger();
		AtomicInteger stops = new AtomicInteger();
		// work and workStop only count their calls, so the test can see how often the worker loops
		// and how many times it stops.
		LiveStreamRecorderBase recorder = new LiveStreamRecorderBase()
		{
			@Override
			public void work()
			{
				works.incrementAndGet();
			}

			@Override
			public void workStop()
			{
				stops.incrementAndGet();
			}
		};

		LiveStreamRecorderWorker worker = new LiveStreamRecorderWorker(recorder);
		// The worker runs as a daemon so that, if it never quits, it cannot keep the test JVM
		// alive.
		worker.setDaemon(true);
		worker.start();
		assertTrue(worker.running());
		// Waits up to five seconds, polling every 5 ms, until work has been called at least twice,
		// so the loop has run more than once before quit.
		long deadline = System.currentTimeMillis() + 5000;
		while (works.get() < 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(5);

		// After quit and join, workStop must have run exactly once. A work count that is unchanged
		// 100 ms later shows the loop has stopped calling work.
		worker.quit();
		worker.join(5000);
		int worksAtStop = works.get();
		assertFalse(worker.running());
		assertTrue(worksAtStop >= 2);
		assertEquals(1, stops.get());
		Thread.sleep(100);
		assertEquals(worksAtStop, works.get());
	}

	@Test
	public void pathPropertyPrefixesFileNameWithOrWithoutFolder() throws Exception
	{
		LiveStreamRecorderBase recorder = new LiveStreamRecorderBase();
		// Sets the private filePathPrefix to "rec" and filePathPropertySet to true.
		for (String name : new String[] {"filePathPrefix", "filePathPropertySet"})
		{
			Field field = LiveStreamRecorderBase.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(recorder, name.endsWith("Set") ? (Object)Boolean.TRUE : "rec");
		}

		// With the prefix set, the folder part of the given path is replaced: content/a.mp4
		// becomes rec/a.mp4, and a bare b.mp4 becomes rec/b.mp4.
		recorder.setFilePath("content" + File.separator + "a.mp4");
		assertEquals("rec" + File.separator + "a.mp4", recorder.getFilePath());
		recorder.setFilePath("b.mp4");
		assertEquals("rec" + File.separator + "b.mp4", recorder.getFilePath());
	}

	@Test
	public void mediaWriterRecorderWritesFirstKeyFrameWithHeader() throws Exception
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		List<String> writes = new ArrayList<String>();
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter()
		{
			@Override
			protected List<AMFPacket> getPlayPackets()
			{
				return packets;
			}
		};
		// The stream proxy answers null to every call.
		recorder.stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (p, m, a) -> null);
		Field field = LiveStreamRecorderMediaWriter.class.getDeclaredField("mediaWriter");
		field.setAccessible(true);
		// Records each writePackets call as the size of the list in its second argument followed
		// by its eighth argument.
		field.set(recorder, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaWriter.class}, (p, m, a) -> {
			if (m.getName().equals("writePackets"))
				writes.add(((List<?>)a[1]).size() + " " + a[7]);
			return null;
		}));

		// audio before the first video key frame: nothing is written yet
		for (int i = 0; i < 2; i++)
		{
			// The first packet has type 8 at 1000 ms and the second has type 9 at 1020 ms, each
			// with its own sequence number. work runs after each packet is added, so the first
			// call sees only the first packet.
			AMFPacket packet = new AMFPacket(i == 0 ? 8 : 9, 1, 2);
			packet.addData(new byte[] { (byte)(i == 0 ? 0x22 : 0x12), 0 }, 0, 2);
			packet.setSeq(i + 1);
			packet.setAbsTimecode(1000 + i * 20);
			packets.add(packet);
			recorder.work();
		}
		// Only one write happens, after the second work call, carrying one packet and true.
		assertEquals("[1 true]", writes.toString());
	}
}
