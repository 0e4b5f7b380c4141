// Stands in for the network library's CloseFuture (org.apache.mina.common.CloseFuture).
package org.apache.mina.common;

/**
 * Adds nothing to IoFuture, unlike the library's CloseFuture, which declares isClosed() and
 * setClosed().
 */
public interface CloseFuture extends IoFuture
{
}
