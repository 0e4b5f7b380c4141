package com.lanteza.wms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ClientResponseTrackerTest
{
	@Test
	public void sentGrowsAsQueuedBytesAreWritten()
	{
		ClientResponseTracker tracker = new ClientResponseTracker();
		assertEquals(100, tracker.incTotalSize(100));
		assertEquals(150, tracker.incTotalSize(50));
		tracker.decRemaingSize(120);
		assertEquals(150, tracker.getSize());
		assertEquals(120, tracker.getSent());
		assertEquals(30, tracker.getRemaining());
	}
}
