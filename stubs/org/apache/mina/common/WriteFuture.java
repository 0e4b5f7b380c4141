// Stands in for the network library's WriteFuture (org.apache.mina.common.WriteFuture).
package org.apache.mina.common;

public interface WriteFuture extends IoFuture
{
}
