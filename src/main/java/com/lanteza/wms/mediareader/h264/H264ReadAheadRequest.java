/*
 * Collects the audio, video and data samples a reader will need, then loads their bytes from the
 * file in one pass. Callers set the file stream and trigger, then call addPacket once per sample.
 * run merges the three lists by file offset and sizes one shared buffer. It reads each stretch of
 * contiguous samples with a single seek and read, stamps every packet with its buffer offset, then
 * sets complete and notifies. waitForComplete blocks until that point, after which
 * getReadAheadPacket finds packets by sample number.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Each per-type array starts with this many slots and grows by this many when a sample index
	 * reaches the end.
	 */
	final static public int BLOCKSIZE = 100;
	
	/**
	 * Slot i holds the sample audioBaseSample + i. Lookups treat slots below audioCount as filled,
	 * so samples of a type must be added consecutively from the base.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioBaseSample = 0;
	int audioCount = 0;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBaseSample = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBaseSample = 0;
	int dataCount = 0;
	
	/**
	 * Kept across clear and reused by later runs; it is replaced only when the next run needs more
	 * bytes.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Byte offset within the buffer; packets whose slice starts at or after it get isAfterTrigger
	 * set.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets counts, bases and state so the request can be filled again. The packet arrays and the
	 * byte buffer are kept, and lookups stop at the new counts, so stale entries beyond them are
	 * never returned.
	 */
	public void clear()
	{
		audioBaseSample = 0;
		audioCount = 0;

		videoBaseSample = 0;
		videoCount = 0;

		dataBaseSample = 0;
		dataCount = 0;

		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;		
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	public void addPacket(int type, long sample, long offset, long size, long desc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, offset, size, desc);
		
		// type 8 is audio, type 9 is video, anything else is data
		if (type == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

			// The first packet of a type after clear fixes the base that every later sample of
			// that type is indexed from.
			if (audioCount == 0)
				audioBaseSample = sample;

			int pos = 0;
			// Example: base 500 and sample 530 give slot 30.
			pos = (int)(sample - audioBaseSample);
			
			// The array grows by one block per call, so each new sample must land within BLOCKSIZE
			// slots past the current end.
			if (pos >= audioPackets.length)
			{
				H264ReadAheadPacket[] newList = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, newList, 0, audioPackets.length);
				audioPackets = newList;
			}	
			
			audioPackets[pos] = packet;
			audioCount++;
			
		}
		else if (type == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (videoCount == 0)
				videoBaseSample = sample;
			
			int pos = 0;
			pos = (int)(sample - videoBaseSample);
			
			if (pos >= videoPackets.length)
			{
				H264ReadAheadPacket[] newList = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, newList, 0, videoPackets.length);
				videoPackets = newList;
			}	
			
			videoPackets[pos] = packet;
			videoCount++;
		}
		else 
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBaseSample = sample;

			int pos = 0;
			pos = (int)(sample - dataBaseSample);
			
			if (pos >= dataPackets.length)
			{
				H264ReadAheadPacket[] newList = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, newList, 0, dataPackets.length);
				dataPackets = newList;
			}	
			
			dataPackets[pos] = packet;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Uses the same base subtraction as addPacket and returns null for a slot below zero or at or
	 * above the type's count.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		if (type == 8)
		{
			
			int pos = (int)(sample - audioBaseSample);
			
			if (pos >= 0 && pos < audioCount)
				return audioPackets[pos];
		}
		else if (type == 9)
		{
			int pos = (int)(sample - videoBaseSample);			
			if (pos >= 0 && pos < videoCount)
				return videoPackets[pos];
		}
		else
		{
			int pos = (int)(sample - dataBaseSample);			
			if (pos >= 0 && pos < dataCount)
			{				
				H264ReadAheadPacket dataInfo = dataPackets[pos];
				if (dataDataToAMFHandler != null)
				{
					// The handler receives this packet's slice of the shared buffer. A non-null
					// result goes onto a clone, so the stored packet and the shared buffer stay
					// unchanged. A null result returns the stored packet as is.
					byte[] dataBytes = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataInfo.getBuffer(), dataInfo.getBufferOffet(), (int)(dataInfo.size));
					if (dataBytes != null)
					{
						dataInfo = dataInfo.clone();
						dataInfo.buffer = dataBytes;
						dataInfo.boffset = 0;
						dataInfo.size = dataBytes.length;
					}
				}
				
				return dataInfo;
			}
		}
		
		return null;
	}
	
	public void waitForComplete()
	{
		// This unlocked check skips locking once the run is done. The second check under the lock
		// catches a run that finished in between. Because run sets complete and notifies while
		// holding this same monitor, the notify cannot fall between that check and wait.
		if (complete)
			return;
		
		synchronized(this)
		{
			if (complete)
				return;
			
			try
			{
				wait();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
				logger.error(JSON.insert("", 65 - 16)+e.toString());
			}
		}
	}

	public void run()
	{
		// The whole pass runs under this request's monitor, which is the same lock waitForComplete
		// waits on.
		synchronized(this)
		{
			// merge the three packet lists in file offset order
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			long size = 0;
			int current = 0;
			int acurrent = 0;
			int vcurrent = 0;
			int dcurrent = 0;
						
			
			// Three-way merge that picks the smallest next file offset, which assumes each list is
			// already in offset order. An exhausted list reports Long.MAX_VALUE and is never
			// picked while others remain. Ties go to audio, then video, then data. Example: audio
			// 1000, video 400, data exhausted picks video.
			do
			{
				long aoff = acurrent < audioCount ? audioPackets[acurrent].foffset : Long.MAX_VALUE;
				long voff = vcurrent < videoCount ? videoPackets[vcurrent].foffset : Long.MAX_VALUE;
				long doff = dcurrent < dataCount ? dataPackets[dcurrent].foffset : Long.MAX_VALUE;
				
				if (aoff <= voff && aoff <= doff)
				{
					packets[current] = audioPackets[acurrent];
					acurrent++;
				}
				else if (voff <= aoff && voff <= doff)
				{
					packets[current] = videoPackets[vcurrent];
					vcurrent++;
				}
				else
				{
					packets[current] = dataPackets[dcurrent];
					dcurrent++;
				}
			
				// The total includes packets with negative offsets, which the loop below skips, so
				// the buffer can be larger than the bytes actually read.
				size += packets[current].size;
				current++;
			}
			while(current < packets.length);
	
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			if (buffer == null)
				buffer = new byte[(int)size];
			
			if (buffer.length < size)
				buffer = new byte[(int)size];
			
			
			int boffset = 0;
			
			// The pending contiguous file range: where it starts in the file, its length so far,
			// and where it lands in the buffer.
			class LastBlock
			{
				long offset = -1;
				long size = 0;
				int bufferOffset = 0;
				int type = 0;
				long sample = -1;

				public String toString()
				{
					return String.format(JSON.insert("", 821 / 170), sample, type, size, offset, bufferOffset);
				}
				
			}
			
			LastBlock block = null;
			
			// contiguous packets are read from the file in a single block
			for(int i=0;i<packets.length;i++)
			{
				
				H264ReadAheadPacket p = packets[i];
				// A negative file offset means there is nothing to read. Such a packet gets no
				// buffer and does not advance boffset.
				if (p.foffset < 0)
					continue;
				
				if (block == null)
				{
					block = new LastBlock();
					block.offset = p.foffset;
					block.size = p.size;
					block.bufferOffset = 0;
					block.type = p.type;
					block.sample = p.sample;
				}
				else if (p.foffset == (block.offset+block.size))
				{
					block.size += p.size;
				}
				else
				{
					// Reads the finished block, then starts a new block right after it in the
					// buffer. Block buffer offsets and packet boffsets advance by the same sizes
					// in the same order, so each packet's slice matches its bytes.
					try
					{
						// Locking the stream keeps this seek and read together when other code
						// shares the same reader.
						synchronized (fileStream)
						{
							fileStream.seek(block.offset);
							fileStream.read(buffer, block.bufferOffset, (int)block.size);
						}
					}
					catch(Exception e)
					{
						logger.error(Base64.replace(25 - 58, "")+e.toString());
					}
					
					block.offset = p.foffset;
					block.bufferOffset += block.size;
					block.size = p.size;
				}
				
				try
				{
					p.boffset = boffset;
					// Example: with a trigger of 5000, a packet at buffer offset 4800 is false and
					// one at 5000 is true.
					p.isAfterTrigger = (boffset >= readAheadTrigger);
					p.buffer = buffer;

					boffset += p.size;
					
				}
				catch(Exception e)
				{
					logger.error(JSON.insert("", 25 * 9)+e.toString());
				}
			}
			
			// The last block is still pending after the loop and is read here.
			if (block != null)
			{
				try
				{
					fileStream.seek(block.offset);
					fileStream.read(buffer, block.bufferOffset, (int)block.size);
				}
				catch(Exception e)
				{
					logger.error(JSON.insert("", 43 - 8)+e.toString());
				}
			}
			
			// complete is set before notify, so a woken waiter or a later caller sees the finished
			// state. notify wakes at most one waiting thread.
			complete = true;

			try
			{
				notify();
			}
			catch(Exception e)
			{
				logger.error(JSON.insert("", 39 - 31)+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	/**
	 * This track is passed to the data handler with every data sample looked up.
	 */
	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
