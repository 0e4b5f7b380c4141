// Stands in for WMSReentrantReadWriteLock of this project's modified copy of the concurrency backport library
// (edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock): the JDK's reentrant read/write lock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
