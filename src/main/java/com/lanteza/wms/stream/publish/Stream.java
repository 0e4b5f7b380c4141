/*
 * Runs a server-side published stream that plays a list of media items one after another on its
 * own thread. The factory methods obtain a Publisher and publish the stream name. The first play
 * or addToPlaylist call starts the thread. Its run loop picks the item to start, builds a
 * publishing provider for it and calls that provider's play until it returns false, then moves to
 * the next index. Callers and the loop share the playlist, current and pending items, provider,
 * publisher and closed flag under one lock object, while listeners have their own monitor and are
 * notified outside the lock.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	private boolean switchLog = true;
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean threadRunning = false;
	/**
	 * Ordered items whose stored index must match their list position; every insert or removal
	 * renumbers from the changed position onward, because the run loop advances by
	 * currentItem.getIndex() + 1.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * Item requested by play(int), next or previous; the run loop takes it ahead of anything else
	 * on its next pass and then clears it.
	 */
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the loop sleeps between provider play calls and while idle; init may override
	 * it from the application's stream properties.
	 */
	private int pollingInterval = 75;
	/**
	 * Guards the playlist, current and next items, provider, publisher, closed and threadRunning,
	 * which callers and the playback thread share.
	 */
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * True until the first item has started, and reset when a playlist is replaced, so the first
	 * item plays once even when repeat is off.
	 */
	private boolean firstStart = true;
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	private long startLiveOnPreviousBufferTime = 4100L;
	private boolean startLiveOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's maximum timecode before it is handed to the next provider, when
	 * that maximum is positive.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	/**
	 * When true, reaching the end of the playlist without repeat sets closed, so the loop exits
	 * and unpublishes.
	 */
	private boolean unpublishOnEnd = false;
	private double vodSpeed = 1.0;

	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		// Delegates to the four-argument factory with a fixed application instance name.
		return createInstance(vhost, appName, JSON.insert("", 120 - 17), streamName);
	}

	public static Stream createInstance(IVHost vhost, String appName, String appInstance, String streamName)
	{
		Stream stream = null;
		// When no Publisher can be made, no Stream is created and null is returned.
		Publisher publisher = Publisher.createInstance(vhost, appName, appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			// init publishes the stream name right away, so the stream exists before any item is
			// queued.
			stream.init(publisher, streamName);
		}

		return stream;
	}

	/**
	 * Exposes the internal lock so callers can group several calls atomically against the playback
	 * thread.
	 */
	public Object getLock()
	{
	    return this.lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.init(publisher, streamName);
		}

		return stream;
	}

	private final void init(Publisher publisher, String streamName)
	{
		// The property lookup keeps the current 75 ms default when the key is absent.
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.replace(14 + 86, ""), pollingInterval);
	    
		this.streamName = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.streamName);
	}

	/**
	 * Playback loop on the thread created by play or addToPlaylist; it ends when closed is seen or
	 * the thread is interrupted, and then tears everything down.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				PlaylistItem newItem = null;
				PlaylistItem oldItem = null;
				// False means there is nothing to start on this pass, so the loop only sleeps and
				// polls again.
				boolean isStartItem = true;

				synchronized (lock)
				{
					// A pending jump wins over everything and replaces the current item whatever
					// its state.
					if (nextItem != null)
					{
						newItem = nextItem;
						oldItem = currentItem;
						currentItem = newItem;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							// With repeat off, the first item is started only on the very first
							// start or after the playlist was replaced; otherwise an ended
							// playlist stays idle.
							if (firstStart || repeat)
							{
								newItem = playlist.get(0);
								oldItem = currentItem;
								currentItem = newItem;
							}
							else
							{
								isStartItem = false;
							}
						}
						else
						{
							isStartItem = false;
						}
					}
				}

				// Listeners hear about the outgoing item before the new one starts, and outside
				// the lock so they may call back into this object.
				if (oldItem != null)
				{
					notifyItemStop(oldItem);
				}

				// Once closed, no new item starts, but the loop still falls through to the locked
				// check below, which breaks out.
				if (!closed)
				{
					if (!isStartItem)
					{
						Thread.sleep(pollingInterval);
						continue;
					}

					if (newItem != null)
					{
						startItem(newItem);
					}

					// Cleared after the first pass that reaches here, so a repeat-off playlist
					// that later ends does not restart from the top.
					firstStart = false;
				}

				IPublishingProvider theProvider = null;
				Publisher thePublisher = null;
				// Provider and publisher are copied under the lock and used outside it, so long
				// play calls do not block callers.
				synchronized (lock)
				{
					if (closed)
						break;

					theProvider = provider;
					thePublisher = publisher;
				}

				if (thePublisher != null && theProvider != null)
				{
					// True means the item is still running; false means it ended and the next
					// index is chosen.
					if (theProvider.play(thePublisher))
					{
						Thread.sleep(pollingInterval);
					}
					else
					{
						// the current item has ended, move on to the following entry
						PlaylistItem switchToItem = null;
						PlaylistItem switchFromItem = null;

						synchronized (lock)
						{
							if (currentItem != null)
							{
								// Example: with three items and the current one at index 2,
								// nextIndex is 3, so repeat wraps to index 0; otherwise
								// currentItem becomes null and the loop idles or closes.
								int nextIndex = currentItem.getIndex() + 1;
								if (nextIndex >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										switchToItem = playlist.get(0);
										switchFromItem = currentItem;
										currentItem = switchToItem;
									}
									else
									{
										switchFromItem = currentItem;
										currentItem = null;
										if (unpublishOnEnd)
										{
											closed = true;
										}
									}
								}
								else
								{
									switchToItem = playlist.get(nextIndex);
									switchFromItem = currentItem;
									currentItem = switchToItem;
								}
							}
						}

						// Stop and start are sent outside the lock; startItem swaps in the new
						// provider and closes the old one itself.
						if (switchFromItem != null)
						{
							notifyItemStop(switchFromItem);
						}
						if (switchToItem != null)
						{
							startItem(switchToItem);
						}
					}
				}					
				else
				{
					// No provider or publisher is available, so the loop just waits for the next
					// pass.
					Thread.sleep(pollingInterval);
				}
			}
		}
		catch (InterruptedException e)
		{
			// Interruption is treated like close, and the cleanup below then runs.
			closed = true;
		}
		
		IPublishingProvider oldProvider = null;
		Publisher oldPublisher = null;
		
		// threadRunning turns false here, which is what closeAndWait polls for.
		synchronized (lock)
		{
			oldProvider = provider;
			oldPublisher = publisher;
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}

		// The provider is closed before the publisher is unpublished and closed, all outside the
		// lock.
		if (oldProvider != null)
			oldProvider.close();
		
		if (oldPublisher != null)
		{
			oldPublisher.unpublish();
			oldPublisher.close();
		}
	}

	/**
	 * Returns a snapshot copy so the caller can iterate while the thread changes the list.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> theList = new ArrayList<PlaylistItem>();
		synchronized (lock)
		{
			theList.addAll(playlist);
		}

		return theList;
	}

	public PlaylistItem getCurrentItem()
	{
		synchronized (lock)
		{
			return currentItem;
		}
	}

	/**
	 * Appends one item, or with removePlaylist first clears the list and current item so the new
	 * item becomes the first. It launches the playback thread on first use and returns false once
	 * closed.
	 */
	public boolean play(String path, int start, int length, boolean removePlaylist)
	{
		boolean startThread = false;
		PlaylistItem oldItem = null;
		synchronized (lock)
		{
			if (closed)
				return false;

			if (removePlaylist)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				// Resetting firstStart lets the new first item start even with repeat off.
				firstStart = true;
			}
			
			// Appending at the end keeps the stored index equal to the list position without
			// renumbering.
			int index = playlist.size();

			playlist.add(new PlaylistItem(path, start, length, index));

			// Only the first successful call creates a thread, and the thread field is not cleared
			// in this class, so a stream plays on at most one thread.
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}
		
		if (oldItem != null)
			notifyItemStop(oldItem);
		
		// Started after the lock is released, so the new thread can take the lock straight away.
		if (startThread)
			thread.start();

		return true;
	}

	/**
	 * Index is clamped into 0..size: -3 becomes 0, and 10 on a four-item list becomes 4, an
	 * append.
	 */
	public boolean addToPlaylist(int index, String path, int start, int length)
	{
		boolean sthread = false;

		synchronized (lock)
		{
			if (closed)
				return false;
			
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();

			PlaylistItem newItem = new PlaylistItem(path, start, length, index);
			playlist.add(index, newItem);

			int listSize = playlist.size();
			// Every item from the insertion point on shifted by one, so their stored indices are
			// rewritten.
			for (int i = index; i < listSize; i++)
			{
				PlaylistItem listItem = playlist.get(i);
				listItem.setIndex(i);
			}

			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				sthread = true;
			}
		}

		if (sthread)
			thread.start();

		return true;
	}

	/**
	 * Inserts right after the first item whose name equals nameAfter; returns false with no change
	 * when no name matches.
	 */
	public boolean addToPlaylist(String nameAfter, String path, int start, int length)
	{
		boolean sThread = false;
		boolean rc = false;

		synchronized (lock)
		{
			int listSize = playlist.size();
			int i = 0;

			for (i = 0; i < listSize; i++)
			{
				PlaylistItem listItem = playlist.get(i);
				if (listItem.getName().equals(nameAfter))
					break;
			}

			// i equals listSize only when the loop found no match.
			if (i < listSize)
			{
				i++;
				PlaylistItem newItem = new PlaylistItem(path, start, length, i);
				playlist.add(i, newItem);
				rc = true;

				listSize = playlist.size();
				for (int j = i; j < listSize; j++)
				{
					PlaylistItem listItem = playlist.get(j);
					listItem.setIndex(j);
				}

				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					sThread = true;
				}
			}
		}

		if (sThread)
			thread.start();

		return rc;
	}

	/**
	 * Refuses to remove the playing or pending item and only logs a warning; an index past the end
	 * also just logs. Returns true only when an item was removed.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean rc = false;
		synchronized (lock)
		{
			// -1 stands for no current or pending item and can never match a list index.
			int curItemIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextItemIndex = nextItem == null ? -1 : nextItem.getIndex();
			if (index < playlist.size())
			{
				PlaylistItem item = playlist.get(index);
				if (index == curItemIndex || index == nextItemIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.replace(889 / 245, "") + index + Base64.replace(110 + 21, "") + item.getName());
				}
				else
				{
					playlist.remove(index);
					rc = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.replace(-4 - -54, "") + index + JSON.insert("", 26 - 22) + playlist.size());				
			}

			// Renumbering also updates the current item when it sat after the removed slot,
			// because it is the same object, so the loop's next index stays correct.
			if (rc)
			{
				for (int i = index; i < playlist.size(); i++)
				{
					PlaylistItem listItem = playlist.get(i);
					listItem.setIndex(i);
				}
			}
		}

		return rc;
	}

	/**
	 * Removes every item with the given name except the playing or pending one, then renumbers the
	 * whole list; logs a warning when nothing was removed.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean rc = false;
		synchronized (lock)
		{
			int curItemIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextItemIndex = nextItem == null ? -1 : nextItem.getIndex();
			// Matches are collected first because removing from the list while iterating over it
			// would throw.
			List<PlaylistItem> removePlaylist = new ArrayList<PlaylistItem>();
			for (PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					if (index == curItemIndex || index == nextItemIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.replace(590 / 128, "") + index + Base64.replace(85 + 44, "") + item.getName());
					}
					else
					{
						removePlaylist.add(item);
						rc = true;
					}
				}
			}

			if (rc)
			{
				playlist.removeAll(removePlaylist);
				for (int i = 0; i < playlist.size(); i++)
				{
					PlaylistItem listItem = playlist.get(i);
					listItem.setIndex(i);
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.insert("", -56 - 51) + name);
		}

		return rc;
	}

	/**
	 * Loads a playlist from an XML file: a root attribute may set repeat, and each matching entry
	 * element becomes a play call. Returns false when there are no entries, a play call fails, or
	 * any parse or number error occurs.
	 */
	public boolean play(String playlistFileName)
	{
		try
		{
			File playlistFile = new File(playlistFileName);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are switched off before the file is
			// parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(playlistFile);
			doc.getDocumentElement().normalize();
			String strRepeat = doc.getDocumentElement().getAttribute(JSON.insert("", 85 + 127));
			// An absent attribute gives an empty string, so repeat keeps its value; an
			// unrecognised value also leaves it unchanged.
			if (strRepeat.length() > 0)
			{
				synchronized (lock)
				{
					if (strRepeat.equalsIgnoreCase(Base64.replace(1033 / 187, "")))
						repeat = true;
					else if (strRepeat.equalsIgnoreCase(JSON.insert("", 53 * 19)))
						repeat = false;
				}
			}
			
			NodeList listOfEntryNodes = doc.getElementsByTagName(Base64.replace(41 * 53, ""));
			if (listOfEntryNodes.getLength() == 0)
				return false;
			
			for (int i = 0; i < listOfEntryNodes.getLength(); i++)
			{
				Node entryNode = listOfEntryNodes.item(i);
				if (entryNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element entryElement = (Element)entryNode;
					String itemName = entryElement.getAttribute(Base64.replace(39 * 43, ""));
					String itemStart = entryElement.getAttribute(JSON.insert("", 120 / 35));
					String itemLength = entryElement.getAttribute(JSON.insert("", -46 - 59));
					// Only the first entry clears the list, so the later entries are appended
					// after it.
					boolean clearList = i == 0 ? true : false;
					// A missing start defaults to 0 and a missing length to -1; entries queued
					// before a failure stay in the list.
					if (!play(itemName, itemStart.length() > 0 ? Integer.parseInt(itemStart) : 0, itemLength.length() > 0 ? Integer.parseInt(itemLength) : -1, clearList))
						return false;
				}
			}
			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Only raises the flag; the playback thread does the teardown on its next pass, so the caller
	 * does not wait.
	 */
	public void close()
	{
		synchronized (lock)
		{
			closed = true;
		}
	}

	/**
	 * Like close, but then polls threadRunning every millisecond for about 3000 ms at most, and
	 * returns on timeout even if the thread is still running.
	 */
	public void closeAndWait()
	{
		boolean tThreadRunning = false;
		synchronized (lock)
		{
			closed = true;
			tThreadRunning = threadRunning;
		}
		
		long start = System.currentTimeMillis();
		// When no thread was ever started there is nothing to wait for.
		if (tThreadRunning)
		{
			long ct = 0;
			while (true)
			{
				boolean iThreadRunning = false;
				synchronized (lock)
				{
					iThreadRunning = threadRunning;
				}
				
				ct = System.currentTimeMillis() - start;

				if (ct > 3000 || !iThreadRunning)
					break;

				try
				{
					Thread.sleep(1L);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return streamName;
		}
	}

	public boolean getRepeat()
	{
		synchronized (lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean flag)
	{
		synchronized (lock)
		{
			repeat = flag;
		}
	}

	/**
	 * Queues a jump to the item at index modulo the list size, which the run loop picks up on its
	 * next pass; a negative remainder fails the range check and is ignored.
	 */
	public void play(int index)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			index = index % playlist.size();
			
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	/**
	 * Example: on a five-item list with the current item at 3, next(4) gives (3 + 4) % 5 = 2. With
	 * no current item it queues index 0.
	 */
	public void next(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + count) % playlist.size();
			
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}
	
	public void next()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + 1) % playlist.size();
			
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	/**
	 * Steps back one item, wrapping from the first to the last; with no current item it queues the
	 * last item.
	 */
	public void previous()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - 1;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
				index = playlist.size() - 1;
			
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	/**
	 * Steps back count items, but any result below zero goes to the last item: with current index
	 * 1 and count 3 on a five-item list, 1 - 3 is -2, so index 4 is queued.
	 */
	public void previous(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - count;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
				index = playlist.size() - 1;
			
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}
	
	/**
	 * Builds the provider for one item, swaps it into provider, closes the old one and tells
	 * listeners the item started. Start -2 or less picks the live provider, -1 a media reader
	 * without a seek, and 0 or more a media reader that seeks to that offset when positive.
	 */
	private final void startItem(PlaylistItem item)
	{
		long realStartTime = System.currentTimeMillis();
		IPublishingProvider newProvider = null;
		Publisher thePublisher = null;
		synchronized (lock)
		{
			thePublisher = publisher;
		}
		
		if (thePublisher != null && item != null)
		{
			// Context string plus stream name, used only in the log lines.
			String streamFullName = thePublisher.getAppInstance().getContextStr() + "" + streamName;
			String itemName = item.getName();
			int itemStart = item.getStart();
			int itemLength = item.getLength();
			int itemIndex = item.getIndex();

			// The new provider receives the publisher's highest timecode so far, plus the
			// configured gap when that timecode is positive.
			long maxTimecode = thePublisher.getMaxTimecode();
			if (maxTimecode > 0)
				maxTimecode += timeOffsetBetweenItems;

			if (itemStart <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.replace(84 + 40, "") + streamFullName + JSON.insert("", 115 - 24) + itemIndex + JSON.insert("", 209 / 60) + itemName + JSON.insert("", 816 / 129) + itemStart + JSON.insert("", 63 - 44) + itemLength);
				newProvider = new PublishingProviderLive(thePublisher, maxTimecode, item.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
				((PublishingProviderLive)newProvider).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realStartTime);
				// Length is taken in seconds unless timesInMilliseconds is set: 30 becomes 30000.
				if (itemLength > 0)
					newProvider.setDuration(itemLength * (timesInMilliseconds ? 1 : 1000));
			}
			else if (itemStart == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.insert("", 22 - 10) + streamFullName + Base64.replace(-8 - 32, "") + itemIndex + JSON.insert("", 29 * 17) + itemName + JSON.insert("", 1251 / 225) + itemStart + Base64.replace(649 / 100, "") + itemLength);
				newProvider = new PublishingProviderMediaReader(thePublisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realStartTime);
				if (itemLength > 0)
					newProvider.setDuration(itemLength * (timesInMilliseconds ? 1 : 1000));
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.insert("", 37 - -54) + streamFullName + JSON.insert("", 55 * 41) + itemIndex + Base64.replace(53 - 19, "") + itemName + Base64.replace(71 + 127, "") + itemStart + JSON.insert("", 49 * 43) + itemLength);
				newProvider = new PublishingProviderMediaReader(thePublisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realStartTime);
				// A start of 0 needs no seek; a start of 12 seeks to 12000 when times are in
				// seconds.
				if (itemStart > 0)
					newProvider.seek(itemStart * (timesInMilliseconds ? 1 : 1000));
				if (itemLength > 0)
					newProvider.setDuration(itemLength * (timesInMilliseconds ? 1 : 1000));
			}
		}

		// With no publisher, newProvider stays null and is still swapped in, and listeners are
		// told the item started anyway.
		IPublishingProvider oldProvider = null;
		synchronized (lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}

		if (oldProvider != null)
			oldProvider.close();

		notifyItemStart(item);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	/**
	 * The playback loop uses the new interval for its next sleep.
	 */
	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Listeners use their own monitor, so they can be added while the playback lock is held.
	 */
	public void addListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners first so the callbacks run without the monitor and may add or remove
	 * listeners.
	 */
	private final void notifyItemStart(PlaylistItem item)
	{
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			listenerList.addAll(listeners);
		}

		for (IStreamActionNotify listener : listenerList)
			listener.onPlaylistItemStart(this, item);
	}

	/**
	 * Uses the same copy-then-call approach for stop notifications.
	 */
	private final void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			listenerList.addAll(listeners);
		}
		for (IStreamActionNotify listener : listenerList)
			listener.onPlaylistItemStop(this, item);
	}

	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata() {
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata) {
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds() {
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds) {
		this.timesInMilliseconds = timesInMilliseconds;
	}
	

	public boolean isStartLiveOnPreviousKeyFrame() {
		return startLiveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame) {
		this.startLiveOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime() {
		return startLiveOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime) {
		// Applies to live items started after the change.
		this.startLiveOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	
	public int getTimeOffsetBetweenItems() {
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems) {
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isMoveToNextIfLiveStreamMissing() {
		return moveToNextIfLiveStreamMissing;
	}

	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing) {
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}

	
	public boolean isUnpublishOnEnd() {
		return unpublishOnEnd;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd) {
		this.unpublishOnEnd = unpublishOnEnd;
	}
	
	
	public double getVODSpeed() {
		return vodSpeed;
	}

	/**
	 * The speed is passed to media reader providers when the next item starts, not to the one
	 * already playing.
	 */
	public void setVODSpeed(double vodSpeed) {
		this.vodSpeed = vodSpeed;
	}
}
