// Stands in for IWriteListener of this project's modified copy of the network library
// (org.apache.mina.common.support.IWriteListener): told when a write is queued, as its bytes go out, and when it is done.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);

	void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
