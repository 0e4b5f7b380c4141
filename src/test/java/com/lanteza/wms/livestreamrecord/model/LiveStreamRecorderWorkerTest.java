package com.lanteza.wms.livestreamrecord.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class LiveStreamRecorderWorkerTest
{
	@Test
	public void workerWritesUntilQuitThenClosesOnce() throws Exception
	{
		AtomicInteger works = new AtomicInteger();
		AtomicInteger stops = new AtomicInteger();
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
		worker.setDaemon(true);
		worker.start();
		assertTrue(worker.running());
		long deadline = System.currentTimeMillis() + 5000;
		while (works.get() < 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(5);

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
		for (String name : new String[] {"filePathPrefix", "filePathPropertySet"})
		{
			Field field = LiveStreamRecorderBase.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(recorder, name.endsWith("Set") ? (Object)Boolean.TRUE : "rec");
		}

		recorder.setFilePath("content" + File.separator + "a.mp4");
		assertEquals("rec" + File.separator + "a.mp4", recorder.getFilePath());
		recorder.setFilePath("b.mp4");
		assertEquals("rec" + File.separator + "b.mp4", recorder.getFilePath());
	}
}
