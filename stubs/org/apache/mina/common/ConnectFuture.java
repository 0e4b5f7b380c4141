// Stands in for the network library's ConnectFuture (org.apache.mina.common.ConnectFuture).
package org.apache.mina.common;

/**
 * Adds nothing to IoFuture, unlike the library's ConnectFuture, which declares getSession(),
 * isConnected() and setters for the session and an exception.
 */
public interface ConnectFuture extends IoFuture
{
}
