/*
 * Checks that a holder counts a connection only on its first grab. Release reports what the holder
 * had and then clears it, for both LicenseHolder and ConnectionHolder.
 */
package com.lanteza.wms.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class LicenseHolderTest
{
	@Test
	public void holderCountsOnceAndReleasesWhatItHeld()
	{
		LicenseHolder holder = new LicenseHolder();
		assertFalse(holder.isValid());
		assertTrue(holder.grabConnection(true));
		assertFalse(holder.grabConnection(false));
		assertTrue(holder.isValid());
		// The first flag shows a connection was held and the second that it was accepted. A second
		// release finds nothing held and returns two false flags.
		assertArrayEquals(new boolean[]{true, true}, holder.releaseConnection());
		assertFalse(holder.isValid());
		assertArrayEquals(new boolean[]{false, false}, holder.releaseConnection());
	}

	@Test
	public void rejectedConnectionIsReleasedAsNotAccepted()
	{
		// A grab with false still takes the slot, and the following grab with true is refused
		// because one is already held. Release then reports held but not accepted, and after that
		// the holder can be grabbed again.
		ConnectionHolder holder = new ConnectionHolder(null);
		assertTrue(holder.grabConnection(false));
		assertFalse(holder.grabConnection(true));
		assertArrayEquals(new boolean[]{true, false}, holder.releaseConnection());
		assertTrue(holder.grabConnection(true));
	}
}
