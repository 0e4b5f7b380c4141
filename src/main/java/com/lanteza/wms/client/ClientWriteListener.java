package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Measures how long a response takes to leave the socket for one client. A caller gets the pending
 * ClientResponseTracker. Each write the MINA filter chain then queues is sized and mapped by write
 * id to that tracker. As bytes are written, the tracker's remaining size drops, and when the last
 * of its packets completes, its completion time is set. onResponseWriteStop detaches the pending
 * tracker, so later writes go untracked until getPendingTracker creates a new one.
 */
public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Maps each write id to the tracker that was pending when the write was queued. Entries are
	 * removed on completion.
	 */
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>();
	/**
	 * Limits the mismatched-client debug message to once per listener.
	 */
	private boolean loggedWrongClient = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are ignored entirely. Their later write and
		// completion callbacks find no map entry.
		if (pendingTracker == null)
		{
			return;
		}

		boolean doTracking = true;
		int bufferLength = 0;
		Object messageObj = writeRequest.getMessage();
		if (messageObj instanceof ByteBuffer)
		{
			ByteBuffer buffer = (ByteBuffer)messageObj;
			bufferLength = buffer.limit();
			Object extraObj = buffer.getExtra();
			if (extraObj != null && extraObj instanceof FastMinaMessage)
			{
				FastMinaMessage fastMessage = (FastMinaMessage)extraObj;
				// When the buffer carries a FastMinaMessage, that message's size replaces the
				// buffer limit.
				bufferLength = fastMessage.getSize();
			}
		}
		else if (messageObj instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage responseMessage = (RtmpResponseMessage)messageObj;
			// The size of an RTMP message is the header byte count, taken from outputHeader with a
			// null target, plus the body length.
			bufferLength = RtmpResponseEncoder.outputHeader(responseMessage, null);
			bufferLength += responseMessage.getBodyLength();

			long clientId = responseMessage.getClientId();
			if (clientId == client.getClientId())
			{
				// Stamping the client id on the request lets the write and completion callbacks
				// skip requests that belong to another client.
				writeRequest.setClientId(client.getClientId());
			}
			else
			{
				doTracking = false;
				if (!loggedWrongClient)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(com.lanteza.util.JSON.insert("", 57 - -25) + clientId + com.lanteza.util.JSON.insert("", 15 - -61) + client.getClientId() + com.lanteza.util.JSON.insert("", 45 * 41) + client.getProtocol());
					loggedWrongClient = true;
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(com.lanteza.util.Base64.replace(474 / 128, ""));
		}

		if (doTracking)
		{
			long remaining = pendingTracker.incTotalSize(bufferLength);
			pendingTracker.incPacketCount();
			// When the returned remaining count equals this buffer's size, this write is treated
			// as the first of the response and its time becomes the send time.
			if (remaining == bufferLength)
			{
				pendingTracker.setSendTime(System.currentTimeMillis());
			}
			trackers.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}

	}

	public void onWriteWriteRequest(IoFilter.WriteRequest wr, long toWrite)
	{
		// A negative write id means the request is not tracked. A negative client id means the
		// request was never stamped, so only a stamped id of a different client is skipped.
		long writeId = wr.getWriteId();
		if (writeId < 0)
			return;

		int requestClientId = wr.getClientId();
		if (requestClientId >= 0 && requestClientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackers.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(toWrite);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest wr)
	{
		long writeId = wr.getWriteId();
		if (writeId < 0)
			return;

		int requestClientId = wr.getClientId();
		if (requestClientId >= 0 && requestClientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackers.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// Once the tracker's last packet completes, any byte count still outstanding is
			// written off, so remaining ends at zero before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}
