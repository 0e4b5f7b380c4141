/*
 * Contract for a component that takes positioned read requests into caller buffers, with a flush
 * call, a context string, a buffer size and the reader it uses.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void addRequest(long position, int length, byte[] buffer, int offset);

	public void flushReads();

	public String getContextStr();

	public void setContextStr(String contextStr);

	public int getBufferSize();

	public void setBufferSize(int bufferSize);

	public IRandomAccessReader getReader();

	public void setReader(IRandomAccessReader reader);
}
