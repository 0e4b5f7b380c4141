/*
 * Reads bytes in order across a list of fragments as if they were one stream. Each fragment
 * supplies a backing array, a start offset and a length. getByte moves lazily to the next
 * non-empty fragment, and skip and get are built on it. bytesRead counts what has been consumed,
 * so remaining() is measured against the totalLength given to the constructor. The static trim
 * cuts a list down to a byte length before it is read.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader {

	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte call loads fragment 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;

	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;

	private int totalLength = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength) {
		this.fragments = fragments;
		this.totalLength = totalLength;
	}

	/**
	 * For lengths 3,4,5 and len 5, the first fragment is kept, the second is shortened to 2, and
	 * the third is removed.
	 */
	public static void trim(List<IPacketFragment> fragments, int len) {
		int currLen = 0;
		List<IPacketFragment> removeQueue = null;
		for (IPacketFragment fragment : fragments) 
		{
			if(currLen >= len) 
			{
				if(removeQueue==null)
					removeQueue = new ArrayList<IPacketFragment>();
				removeQueue.add(fragment);
			} 
			else 
			{
				int fragmentLen = fragment.getLen();
				
				if(currLen + fragmentLen <= len) 
				{
					currLen += fragmentLen;
				} 
				else 
				{
					fragment.setLen(len - currLen);
					currLen += len - currLen; 
				}
			}

		}
		
		// Removal is deferred to this point, because removing from the list inside the for-each
		// loop would break the iteration.
		if(removeQueue != null)
			fragments.removeAll(removeQueue);  
	}

	public int remaining() {
		return totalLength - bytesRead;
	}

	public int count() {
		return bytesRead;
	}

	public int getByte() {
		int rb = 0;

		// The loop skips fragments with a length of zero or less; once past the last fragment,
		// buffer stays null and the call returns 0 without counting.
		if (fragmentIndex == -1 || fragmentPos >= fragmentLen) {
			// advance to the next fragment, skipping empty ones
			do {
				fragmentIndex++;
				buffer = null;
				if (fragmentIndex < fragments.size()) {
					IPacketFragment packetFragment = fragments.get(fragmentIndex);
					buffer = packetFragment.getBuffer();
					bufferOffset = packetFragment.getOffset();
					fragmentLen = packetFragment.getLen();
				}
				fragmentPos = 0;
			} while (buffer != null && fragmentLen <= 0);
		}

		if (buffer != null) {
			rb = buffer[bufferOffset + fragmentPos] & 0xff;
			fragmentPos++;
			bytesRead++;
		}
		return rb;
	}

	public void skip() {
		getByte();
	}

	public void skip(int len) {
		int lenRead = 0;

		if (len > 0) {
			// This first byte makes sure a fragment is loaded before the position is advanced
			// directly.
			getByte();
			lenRead++;

			while (true) {
				int remainingLen = len - lenRead;
				if (remainingLen == 0)
					break;

				// When the skip runs past this fragment, it jumps to the fragment's end, and
				// getByte loads the next one and consumes one more byte. For lengths 3,4 and
				// skip(5), this leaves position 2 of the second fragment with bytesRead at 5.
				if (remainingLen > fragmentLen - fragmentPos) {
					remainingLen = fragmentLen - fragmentPos;
					lenRead += remainingLen;
					fragmentPos += remainingLen;
					bytesRead += remainingLen;
					getByte();
					lenRead++;
				}
				else {
					lenRead += remainingLen;
					fragmentPos += remainingLen;
					bytesRead += remainingLen;
				}

				if (lenRead == len)
					break;
			}
		}
		else if (len < 0) {
			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.replace(5 * 39, "")+len);
		}
	}

	public void get(byte[] buff) {
		get(buff, 0, buff.length);
	}

	public void get(byte[] buff, int offset, int len) {
		for (int i = 0; i < len; i++) {
			buff[offset + i] = (byte)getByte();
		}
	}
}
