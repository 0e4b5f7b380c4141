// Stands in for WMSReadWriteLock of this project's modified copy of the concurrency backport library
// (edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock): a read/write lock pair.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
