/*
 * Wraps an IRandomAccessReader with double-buffered read-ahead served by the virtual host's
 * IOScheduler. The caller reads from a current buffer, while one spare FileChunk is filled on a
 * pool thread through IORequest, which calls back executeIORequest. fillBuffer waits on the
 * request's monitor, checks that the filled chunk covers the wanted position and swaps byte arrays
 * with it. After each read or write, readAhead schedules the neighbouring chunk once the pointer
 * passes readAheadTrigger. open must run before reading, and a non-null media stream is needed
 * because the scheduler comes from it.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{

	public static final int DEFAULT_BUFFERSIZE = 64*1024;
	public static final int DEFAULT_READAHEADTRIGGER = 32*1024;
	
	public static final int BUFFERPADDING = 0;

	/**
	 * Logical position of this wrapper; the wrapped reader's own position is moved only by
	 * executeIORequest.
	 */
	private long filePointer = 0;
	
	private int bufferSize = DEFAULT_BUFFERSIZE; // 64K
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER; // 32K

	/**
	 * 1 means forward; any other value makes readAhead look backwards.
	 */
	private int direction = 1;
	
	private IRandomAccessReader reader = null;
	private IMediaStream mediaStream = null;
	/**
	 * Cached at construction and used by read and write for clamping, whereas length() asks the
	 * wrapped reader each time.
	 */
	private long length = 0;

	private IORequest request = null;
	private FileChunk spareChunk = null;
	
	private byte[] buffer = null;

	private int bufferLength = 0;
	private long bufferPos = -1;
	
	private boolean readAheadDone = false;
	
	/**
	 * pendingChunk is what the worker reads next, and readyChunk is published by the worker after
	 * a successful read and consumed by fillBuffer; both only ever refer to spareChunk.
	 */
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	
	private IOScheduler ioScheduler = null;
	private boolean open = false;
	
	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.mediaStream = mediaStream;
		this.length = reader.length();
		
		request = new IORequest(this);
		
		if (mediaStream != null)
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();

		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;

		spareChunk = new FileChunk(0,this.bufferSize);
		spareChunk.allocate();

		buffer = new byte[this.bufferSize + BUFFERPADDING];
	}

	public void open() throws IOException
	{
		open = true;
		
		// Waits out any request still in flight before the spare chunk is reused for the first
		// load at position 0.
		awaitChunk(-1);
		
		spareChunk.setPos(0);
		pendingChunk = spareChunk;
		ioScheduler.execute(request);
	}
	
	public void close()
	{
		boolean idle = false;
		synchronized(request)
		{
			// State 2 is treated as a read in progress. In any other state, closing at once under
			// the monitor makes a queued request return early from executeIORequest.
			if (request.getState() != 2)
			{
				open = false;
				idle = true;
			}
		}
	
		// a read is in progress: wait for it before closing
		if (!idle)
		{
			awaitChunk(-1);
	
			synchronized(request)
			{
				open = false;
			}
		}
	}
	
	public void executeIORequest() 
	{
		if (!open)
			return;
		
		IRandomAccessReader r = reader;
		if (r == null)
			return;
		
		FileChunk chunk = pendingChunk;
		if (chunk != null)
		{
			int n = 0;
			
			byte[] buffer = chunk.getBuffer();
			
			if (buffer != null)
			{
				int buffersize = buffer.length;

				try 
				{
					r.seek(chunk.getPos());
					// Fills the whole chunk buffer from the chunk position. The chunk is published
					// only when at least one byte arrived, so an exception or end of file leaves
					// readyChunk unchanged.
					n = r.read(buffer, 0, buffersize);

					chunk.setLength(n);
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.replace(-15 - 36, "") + e.toString());
					e.printStackTrace();
				}
			}
			
			if (n > 0)
				readyChunk = chunk;
		}
	}
	
	private final boolean awaitChunk(long pos) 
	{
		if (pos >= 0)
		{
			synchronized(request)
			{
				// A request still queued in state 1 is simply retargeted to pos and true is
				// returned, so no second request is scheduled. Otherwise the call falls through
				// and blocks while the state is not 0.
				if (request.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(pos);
					return true;
				}
			}
		}

		// wait for chunk to be filled    		
		try
		{
			synchronized(request)
			{
				if (request.getState() != 0)
				{
					Client client = null;	        
					if (mediaStream != null)
					{
						client = (Client) mediaStream.getClient();
					}
						
					// The client's waiting-for-I/O count is raised for the length of the wait and
					// lowered after it.
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						request.wait();
					}
					catch(Exception e1)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.replace(57 * 47, "") + e1.toString());
					}
					
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.insert("", 11 + 100) + e.toString());
			
		}

		return false;
	}

	private final boolean fillBuffer(long pos, int length) 
	{
		boolean isReload = false;
		
		FileChunk chunk = null;	
		
		// Runs at most twice: it takes the ready chunk if that chunk covers pos, otherwise it
		// schedules a load and tries once more, logging and returning false on a second miss.
		// readyChunk is cleared whether it matched or not.
		while(true)
		{
			awaitChunk(-1);
			
			chunk = readyChunk;
			
			if (chunk != null)
			{
				long chunkPos = chunk.getPos();
				long chunkLength = chunk.getLength();

				if (pos < chunkPos || pos >= chunkPos + chunkLength)
					chunk = null;
				
				readyChunk = null;
			}		
			
			if (chunk != null)
				break;
			
			if (isReload)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.replace(42 - 34, "") + reader.getMediaName() + Base64.replace(49 - 18, "") + pos + "" + length);
				return false;
			}
	
			long fileChunkPos;

			// Picks the chunk next to the current buffer on the side of pos, or starts at pos when
			// pos lies beyond that neighbour. With bufferSize 65536 and bufferPos 0, pos 70000
			// loads 65536 and pos 200000 loads 200000; in a 100000-byte file, clamping then moves
			// 200000 to 34464.
			if (pos < bufferPos)
			{
				fileChunkPos = bufferPos - bufferSize;
				if (pos < fileChunkPos)
					fileChunkPos = pos;
			}
			else
			{
				fileChunkPos = bufferPos + bufferSize;
				if (pos >= fileChunkPos + bufferSize)
					fileChunkPos = pos;
			}

			if (fileChunkPos < 0)
				fileChunkPos = 0; 

			if (fileChunkPos + bufferSize > this.length)
				fileChunkPos = this.length - bufferSize;
			
			spareChunk.setPos(fileChunkPos);
			pendingChunk = spareChunk;

			ioScheduler.execute(request);
			
			isReload = true;
		}
			
		bufferLength = chunk.getLength();	
		bufferPos = chunk.getPos();
		
		// Swapping hands the old current array to the spare chunk for its next load, so the two
		// arrays alternate and no bytes are copied.
		byte[] tmp = buffer;
		buffer = chunk.getBuffer();
		chunk.setBuffer(tmp);
		
		readAheadDone = false;

		return true;

	}
	
	public long getFilePointer() 
	{
		return filePointer;
	}

	private final void readAhead(long pos) 
	{
		long fileChunkPos = -1;
		
		if (direction == 1)
		{
			// With bufferPos 0 and a trigger of 32768, moving forward to pos 40000 prefetches the
			// chunk at 65536.
			if (pos > bufferPos + readAheadTrigger)
				fileChunkPos = bufferPos + bufferSize - BUFFERPADDING;
		}
		else
		{
			if (pos < bufferPos + readAheadTrigger)
				fileChunkPos = bufferPos - bufferSize + BUFFERPADDING;
		}
		
		if (fileChunkPos != -1)
		{
			if (fileChunkPos < 0)
				fileChunkPos = 0; 
			 
			if (fileChunkPos + bufferSize > this.length)
				fileChunkPos = this.length - bufferSize;
	
			if (fileChunkPos < 0)
				fileChunkPos = 0; 
	
			// Nothing is scheduled when clamping lands on the current buffer, but readAheadDone is
			// still set, so the check is not repeated until the next fillBuffer.
			if (fileChunkPos != bufferPos)
			{
				if (!awaitChunk(fileChunkPos))
				{			
					spareChunk.setPos(fileChunkPos);
					pendingChunk = spareChunk;
					ioScheduler.execute(request);
				}
			}

		    readAheadDone = true;
		}
	}
	
	public int getDirecton() 
	{
		return direction;
	}


	public void setDirecton(int value) 
	{
		boolean forceRefresh = false;
		
		if (direction != value)
		{
			forceRefresh = true;
		}

		direction = value;

		// A change of direction forces readAhead to be re-evaluated at the current pointer
		// straight away.
		if (forceRefresh)
		{
			readAheadDone = false;
		}
		
		if (!readAheadDone)
			readAhead(filePointer);
	}

	public void seek(long pos) 
	{
		filePointer = pos;
	}

	public int write(IFasterByteArrayOutputStream stream, int off, int len,int chunkBreak,int debugLevel)
	{
 		if (reader == null || length <= 0 || filePointer >= length)
 			return -1;
		
 		if (len == 0)
 			return 0;
 		
 		if (filePointer + len > length)
			len = (int)(length - filePointer);
		
		if (bufferPos < 0)
			awaitChunk(-1);
		
 		// Sums the values stream.write returns; the result is -1 only when nothing was written and
 		// no chunk could be loaded.
 		int nBuffered = 0;
		
		while(true)
		{ 						
			// If the whole request is inside the current buffer, it goes to the stream in one
			// call. Otherwise the next branch passes the buffer's tail and loops. With bufferPos
			// 0, bufferLength 65536, filePointer 65000 and len 1000, 536 bytes go first, then
			// fillBuffer brings in the chunk at 65536 and the remaining 464 follow.
			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer + len <= bufferPos + bufferLength)
			{
				int nRead = len;
				nBuffered += stream.write(buffer, (int)(filePointer - bufferPos), nRead, off,chunkBreak,debugLevel);
				filePointer += nRead;
				off += nRead;
				break;
			}
	
			
			if (filePointer >= bufferPos && filePointer + 1 <= bufferPos + bufferLength)
			{
				int chunkLength = bufferLength - (int)(filePointer - bufferPos); 
				nBuffered += stream.write(buffer, (int)(filePointer - bufferPos), chunkLength, off,chunkBreak,debugLevel);
				filePointer += chunkLength;
				len -= chunkLength;
				off += chunkLength;
			}
			else
			{
				if (fillBuffer(filePointer,len))
					continue;
				
				if (nBuffered == 0)
					nBuffered = -1;
				
				break;
			}				
		}

		
		if (!readAheadDone)
			readAhead(filePointer);

		return nBuffered;
	}
	
	public int read(byte[] out, int off, int len) 
	{
		if (reader == null || length <= 0 || filePointer >= length)
			return -1;
		
		if (len == 0)
			return 0;
		
		// A read past the end is shortened to the remaining bytes of the length cached at
		// construction.
		if (filePointer + len > length)
			len = (int)(length - filePointer);
		
		int originalLen = len;
		int nBuffered = 0;
		
		if (bufferPos < 0)
			awaitChunk(-1);
		
		while(true)
		{ 						
			// Walks the buffer the same way as write, but copies into out and returns the number
			// of bytes copied, or -1 if none could be loaded.
			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer + len <= bufferPos + bufferLength)
			{
				int nRead = len;
				System.arraycopy(buffer, (int)(filePointer - bufferPos), out, off, nRead);
				filePointer += nRead;
				nBuffered += nRead;
				break;
			}
	
			
			if (filePointer >= bufferPos && filePointer + 1 <= bufferPos + bufferLength)
			{
				int chunkLength = bufferLength - (int)(filePointer - bufferPos); 
				System.arraycopy(buffer, (int)(filePointer - bufferPos), out, off, chunkLength);
				filePointer += chunkLength;
				len -= chunkLength;
				off += chunkLength;
				nBuffered += chunkLength;
			}
			else
			{
				if (fillBuffer(filePointer,len))
					continue;
				
				if (nBuffered == 0)
					nBuffered = -1;
				
				break;
			}				
		}

		
		if (!readAheadDone)
			readAhead(filePointer);

		return nBuffered;
	}
	
    public boolean exists()
    {
       	return reader.exists();
    }
  
    public String getBasePath()
    {
    	return reader.getBasePath();
    }
    
    public String getMediaExtension()
    {
    	return reader.getMediaExtension();
    }
    
    public String getMediaName()
    {
    	return reader.getMediaName();
    }
    
    public String getPath()
    {
       	return reader.getPath();
    }
    
    public boolean isOpen()
    {
    	return reader.isOpen();
    }
    

    public long length()
    {
       return reader.length();
    }

    public long lastModified()
    {
    	return reader.lastModified();
    }
	
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String basePath, String mediaName, String mediaExt)
    {
		// nothing to do here, the wrapped reader is passed in ready to use
    }
}
