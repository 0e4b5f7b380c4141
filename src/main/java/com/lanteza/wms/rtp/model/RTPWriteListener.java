package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession rtpSession = null;
	private RTPResponseTracker processingTracker = null;
	private RTPResponseTracker returnTracker = null;

	private boolean trackResponses = false;

	private Map<Long, RTPResponseTracker> lookUpTable = new HashMap<Long, RTPResponseTracker>();

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	/**
	* Removes all references to sessions and trackers
	*/
	public synchronized void unhook()
	{
		rtpSession = null;
		processingTracker = null;
		returnTracker = null;
		lookUpTable.clear();
	}

	/**
	 * Adds a queued write to the pending tracker
	 * @param request
	 */
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		if (processingTracker != null)
		{
			boolean trackRequest = true;
			int requestLength = 0;

			Object message = request.getMessage();
			if (message instanceof ByteBuffer)
			{
				ByteBuffer messageData = (ByteBuffer)message;
				requestLength = messageData.limit();
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 47 - 24));
			}

			if (trackRequest)
			{
				long remaining = processingTracker.incTotalSize(requestLength);
				processingTracker.incPacketCount();

				if (remaining == requestLength)
					processingTracker.setSendTime(System.currentTimeMillis());

				lookUpTable.put(new Long(request.getWriteId()), processingTracker);
			}
		}
	}

	/**
	 * Counts the bytes written for a tracked write
	 * @param request
	 */
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest request, long bytes)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = lookUpTable.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytes);
			returnTracker = tracker;
		}
	}

	/**
	 * Completes the tracker once its last tracked write is done
	 * @param request
	 */
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = lookUpTable.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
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

	/**
	 * Ends the pending tracker once a response has been written
	 * @param responseMessage
	 */
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		processingTracker = null;
	}
	
	/**
	 * Gets the tracker that last had data written (thread safe)
	 */
	public synchronized RTPResponseTracker getLastTracker()
	{
		return returnTracker;
	}

	/**
	 * Gets a tracker to write with (thread safe)
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (processingTracker == null)
			processingTracker = new RTPResponseTracker();
		return processingTracker;
	}
	
}
