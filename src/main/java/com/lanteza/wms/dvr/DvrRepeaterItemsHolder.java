package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class;

	public long repeaterSeq = 0L;
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>(); // maps repeater sequence to repeater item
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>(); // maps chunk index to repeater sequence
	private Object lock = new Object(); // lock to manage adding and purging
	
	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;
	
	
	public DvrRepeaterItemsHolder()
	{
	}
	
	public long getRepeaterLastSequence()
	{
		long repeaterLastSequence = -1;
		synchronized(lock)
		{
			if (!repeaterItems.isEmpty())
			{
				Long repeaterChunk = repeaterItems.lastKey();
				long lastKey = repeaterChunk != null ? repeaterChunk.longValue() : -1L;
				repeaterLastSequence = lastKey;
			}
		}
		return repeaterLastSequence;
	}
	
	/**
	 * Adds an item to the repeater list, keeps a running count in the holder for debugging.
	 * Adds an item to the map
	 * 
	 * @param index - chunk index
	 * @param repeaterHolder - repeater holder to add
	 */
	public void addItem(long index, DvrRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			long repeaterSequence = repeaterHolder.getSequence();
			repeaterItems.put(repeaterSequence, repeaterHolder);
			if (index >= 0)
			{
				chunkToRepeaterMap.put(index, repeaterSequence);
			}
		}
	}
	
	/**
	 * Purge cached repeater list based on chunk index
	 * 
	 * @param limitChunk - the limit for chunks to purge, defines less than (not less than equals)
	 */
	public void purgeItems(long limitChunk)
	{
		if (limitChunk < 0)
			return; // invalid limit chunk

		synchronized(lock)
		{
			TreeMap<Long, Long> chunksToRemoveAsMap = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, limitChunk, false);

			// only need to remove if we haven't emptied it yet
			if (!chunksToRemoveAsMap.isEmpty())
			{
				// find maximum repeater to purge; should be largest chunk map
				Long largestChunkToPurge = chunksToRemoveAsMap.lastKey();
				Long largestRepeaterToPurge = chunkToRepeaterMap.get(largestChunkToPurge);
				
				// remove repeater items in list
				TreeMap<Long, DvrRepeaterHolder> repeaterTree = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, largestRepeaterToPurge, true);
				Iterator<Long> repeatersToRemoveItr = repeaterTree.keySet().iterator();
				while (repeatersToRemoveItr.hasNext())
				{
					repeaterItems.remove(repeatersToRemoveItr.next());
				}

				// remove the chunk map
				Iterator<Long> chunkToRemoveItr = chunksToRemoveAsMap.keySet().iterator();
				while (chunkToRemoveItr.hasNext())
				{
					chunkToRepeaterMap.remove(chunkToRemoveItr.next());
				}
			}
		}

		return;
	}
	
	/**
	 * Determine list of repeater items not yet returned to client
	 * @param resultsList - resulting list of repeater items previously identified
	 * @param afterSeqNum - repeater item sequence to start collecting
	 */
	public void getRepeaterItems(List<DvrRepeaterHolder> resultsList, long afterSeqNum)
	{
		synchronized (lock)
		{
			if (afterSeqNum < 0)
			{
				if (debug)
				{
					for (DvrRepeaterHolder repeaterHolder : repeaterItems.values())
					{
						log(String.format(Base64.replace(59 * 7, ""), loggingContext, repeaterHolder));
					}
				}
				
				resultsList.addAll(repeaterItems.values());
			}
			else if (repeaterItems.size() > 0)
			{
				// need to add from the tail up to last
				for (Long repeaterKey : repeaterItems.tailMap(afterSeqNum).keySet())
				{
					DvrRepeaterHolder repeaterHolder = repeaterItems.get(repeaterKey);
					if (debug)
					{
						log(String.format(Base64.replace(-3 - -6, ""), loggingContext, repeaterKey, repeaterHolder));
					}
					resultsList.add(repeaterHolder);
				}
			}
		}
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout = logToSysout;
	}
	

	/**
	 * get the next repeator sequence number
	 * @return
	 */
	public long getNextRepeaterSequence()
	{
		synchronized(lock)
		{
			long nextRepeaterSeq = repeaterSeq;
			repeaterSeq++;
			return nextRepeaterSeq;
		}
	}
	
	/**
	 * Gets the first index for the passed in chunk holder for audio or video index
	 * 
	 * @param chunkRangeGroup
	 * @return
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup chunkRangeGroup)
	{
		if (chunkRangeGroup == null || chunkRangeGroup.isEmpty())
			return -1;
		
		long firstIndex = Long.MAX_VALUE;
		for (DvrManifestEntryRange chunkRange : chunkRangeGroup.ranges)
		{
			// only audio (8) and video (9) ranges are considered
			if (chunkRange.getType() == 8 || chunkRange.getType() == 9)
			{
				firstIndex = Math.min(firstIndex, chunkRange.getStartIndex());
			}
		}
		if (firstIndex == Long.MAX_VALUE)
			return -1;
		
		return firstIndex;
	}
	
	/**
	 * Gets the first index for the passed in chunk holder for audio or video index
	 * 
	 * @param chunks
	 * @return
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> chunks)
	{
		if (chunks == null || chunks.isEmpty())
			return -1;
		
		long firstIndex = Long.MAX_VALUE;
		for (DvrManifestEntry manifestEntry : chunks)
		{
			// only audio (8) and video (9) entries are considered
			if (manifestEntry.getType() == 8 || manifestEntry.getType() == 9)
			{
				firstIndex = Math.min(firstIndex, manifestEntry.index);
			}
		}
		if (firstIndex == Long.MAX_VALUE)
			return -1;
		
		return firstIndex;
	}
	
	private final void log(String value)
	{
		if (logToSysout)
			System.out.println(value);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(value);
	}	
}
