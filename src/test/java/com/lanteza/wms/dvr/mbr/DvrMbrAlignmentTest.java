/*
 * Checks that DvrMbrAlignmentManager gives two concurrent requests for the same store list one
 * shared alignment. It also checks that an alignment over a store with nothing recorded can be
 * recalculated. The stores are proxies over empty manifests, and one of them can stall its first
 * hasVideo call on a pair of latches so that a second thread arrives mid-computation.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class DvrMbrAlignmentTest
{
	// a store with nothing recorded yet; the first hasVideo call waits on the latches when they are given
	private static IDvrStreamStore emptyStore(String context, CountDownLatch entered, CountDownLatch release)
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		// Only the first hasVideo call can block; later calls return at once.
		AtomicBoolean first = new AtomicBoolean(true);
		IDvrStreamManager manager = (IDvrStreamManager) Proxy.newProxyInstance(DvrMbrAlignmentTest.class.getClassLoader(), new Class<?>[] { IDvrStreamManager.class }, (p, m, args) -> null);
		return (IDvrStreamStore) Proxy.newProxyInstance(DvrMbrAlignmentTest.class.getClassLoader(), new Class<?>[] { IDvrStreamStore.class }, (p, m, args) -> {
			switch (m.getName())
			{
			case "hasVideo":
				if (entered != null && first.getAndSet(false))
				{
					entered.countDown();
					release.await();
				}
				return true;
			case "getManifest":
				return manifest;
			case "getDvrManager":
				return manager;
			case "getContextStr":
			case "getStreamName":
				return context;
			default:
				return null;
			}
		});
	}

	@Test
	void concurrentRequestsForSameStoresShareOneAlignment() throws Exception
	{
		CountDownLatch entered = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// A context unique to each run keeps this store list from matching an alignment the shared
		// manager may already hold.
		List<IDvrStreamStore> stores = Collections.singletonList(emptyStore("race/" + System.nanoTime(), entered, release));
		List<Long> bitrates = Arrays.asList(1000L);
		AtomicReference<IDvrMbrPlaylistAlignment> first = new AtomicReference<IDvrMbrPlaylistAlignment>();
		AtomicReference<IDvrMbrPlaylistAlignment> second = new AtomicReference<IDvrMbrPlaylistAlignment>();
		Thread a = new Thread(() -> first.set(DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, bitrates, stores)));
		Thread b = new Thread(() -> second.set(DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, bitrates, stores)));
		a.start();
		// Thread a is now inside the manager, stalled in hasVideo.
		entered.await();
		b.start();
		// Waits until b is BLOCKED on a monitor or has finished, so that b's request is in flight
		// while a is still working.
		while (b.getState() != Thread.State.BLOCKED && b.getState() != Thread.State.TERMINATED)
			Thread.sleep(1);
		release.countDown();
		a.join();
		b.join();
		// Both threads must end up with the very same instance.
		assertSame(first.get(), second.get());
	}

	@Test
	void updateWithNothingRecordedYet()
	{
		// One bitrate paired with one store that has nothing recorded.
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(1000L), Collections.singletonList(emptyStore("empty", null, null)));
		// The test passes if neither recalculation throws on the empty manifest.
		alignment.recalculateAlignment(true);
		alignment.recalculateAlignment(false);
	}
}
