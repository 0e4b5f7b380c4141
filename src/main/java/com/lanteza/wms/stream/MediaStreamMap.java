/*
 * Keeps the registry of media streams for one application instance, keyed by a 64-bit index that
 * puts the owning client or net connection id in the high 32 bits and the stream slot in the low
 * 32 bits. It also holds a map from published names to streams, name groups, live stream
 * packetizers, DVR recorders and the license holders attached to streams and packetizers. Lookups
 * take the streamLock or streamNamesLock read lock and copy results out, so callers iterate
 * without holding a lock. Creation reads first, builds the stream outside any lock, inserts it
 * under the write lock, and only then fires module and listener callbacks. Index allocation
 * reserves a slot by storing a null value, which a later create call replaces. Removing a stream
 * fires the destroy callbacks, shuts the stream down, drops its map entry and releases its
 * licenses.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Logger category; in the shown code only getDvrRecorders uses it.
	 */
	private static final Class<MediaStreamMap> selfClass = MediaStreamMap.class;

	/**
	 * One more than the largest index the clientless allocator can return: getNextStreamIndex()
	 * masks with 0xFFFF, so its results run from 1 to 65535.
	 */
	public final static int MAXSTREAMINDEX=0x00010000;

	/**
	 * Composite index to stream, guarded by streamLock. A value is null while a slot is only
	 * reserved by getNextStreamIndex, which is why getStreams and getPlayingStreams skip null
	 * entries.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to the stream publishing under it. It is guarded by streamNamesLock, not
	 * streamLock, so name changes never wait on stream creation or removal.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream, keyed by the same composite index as streams and changed under
	 * the streamLock write lock, so destroyStream can drop a stream and its licenses in one step.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer instance, keyed by the packetizer object itself and also
	 * changed under the streamLock write lock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	/**
	 * Stream name to every group that lists that name. Both name-group fields stay null until
	 * initNameGroups runs, so the readers check for null before using them.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id. It starts at 1 and only advances under the streamNamesLock write lock, both
	 * in getNextNameGroupId and in addNameGroup, so the two draw from one sequence.
	 */
	protected long nameGroupId = 1;
		
	/**
	 * Guards streams, streamLicenses and packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; the notify methods copy it before calling out.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    /**
     * Counter behind clientless index allocation; only its low 16 bits are used, so it wraps
     * without any reset.
     */
    protected AtomicLong nextStreamId = new AtomicLong();
		
	/**
	 * Key from buildPacketizerKey to packetizer. Access synchronizes on this map, and
	 * getLiveStreamPacketizerLock hands the same monitor to callers.
	 */
	protected Map<String,ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Key from buildDvrRecorderKey to recorder; every access synchronizes on this map.
	 */
	protected Map<String,ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	/**
	 * appInstance may be null. Stream creation, destroyStream and the name getters check for null
	 * before using it, but packetizer and recorder creation and removal use it directly, so those
	 * need a non-null instance.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Hands out the lock that guards streams and both license maps, so callers can hold it across
	 * several calls.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the currently published names; the result is null only if copying the
	 * key set throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> publishStreamNames = null;
		streamNamesLock.readLock().lock();
		try
		{
			publishStreamNames = new ArrayList<String>(streamNames.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(51 * 23, "")+e.toString());
		}
		finally					
		{
			streamNamesLock.readLock().unlock();
		}
		
		return publishStreamNames;
	}

	/**
	 * Copies the values under the read lock, then drops reserved null slots outside the lock, so
	 * the caller gets only real streams and can iterate freely.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 59 * 51)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// The walk runs backwards so that remove(i) only shifts entries already checked. For
		// example, [a, null, b] keeps b at 2, removes index 1, and ends as [a, b].
		for(int i=streamList.size()-1;i>=0;i--)
		{
			if (streamList.get(i) == null)
				streamList.remove(i);
		}

		return streamList;
	}

	// look up stream without creating it
	public IMediaStream getStream(IClient client, int idx)
	{
		return getStream(client,idx,false);
	}
	
	// create stream when not existing
	public IMediaStream getStreamClientless(int idx, String streamType)
	{
		IMediaStream stream = null;

		long streamIndex = (long)idx;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(-66 - -26, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Null here also covers a reserved slot, so the placeholder from getNextStreamIndex() is
		// replaced by the real stream.
		if (stream == null)
		{
				stream = MediaStreamFactory.createStream(streamType,this,idx);
				streamLock.writeLock().lock();
				try
				{
					streams.put(new Long(streamIndex), stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 94 + 67)+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;

	}

	// create stream when not existing if create is true
	public IMediaStream getStream(IClient client, int idx, boolean create)
	{
		IMediaStream stream = null;

		long streamIndex = (long)idx;
		// idx is widened with sign extension, so it must not be negative: a negative slot would
		// lower the owner part of the key.
		if (client != null)
			streamIndex = ((long)client.getClientId() << 32) + idx;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));

			// In lookup mode the cache value overwrites whatever the map returned. The cache
			// monitor is taken while the streamLock read lock is held, so any code that takes them
			// in the other order would risk deadlock.
			if (!create)
			{
			    Map<Long,IMediaStream> streamCache = ((Client) client).getStreamCache();
			    synchronized(streamCache)
			    {
                    stream = streamCache.get(new Long(streamIndex));
			    }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(-18 - 54, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null)
		{
			if (create)
			{
				// Default stream type, used when there is no client or the client names no type.
				String streamType = JSON.insert("", 256 / 85);
				String streamTypeCfg = client != null ? client.getStreamType() : null;
				if (streamTypeCfg != null)
					streamType = streamTypeCfg;

				stream = MediaStreamFactory.createStream(streamType, this, idx);

				streamLock.writeLock().lock();
				try
				{
					streams.put(new Long(streamIndex), stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 242 / 44)+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				// Buffer time and the packetizer and transcoder lists are copied onto the stream
				// before registration, so the client never holds a registered stream that lacks
				// its settings.
				if (client != null)
				{
					stream.setBufferTime(client.getBufferTime());
					stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
					stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
					
					((Client) client).registerStream(stream);
					stream.setClient(client);
	                // The cache entry mirrors the map entry under the same key.
	                // removeStream(IClient, int) removes both, which keeps lookup mode and the map
	                // in step.
	                Map<Long,IMediaStream> streamCache = ((Client) client).getStreamCache();
	                synchronized(streamCache)
	                {
	                    streamCache.put(new Long(streamIndex), stream);
	                }
				}

				// Callbacks run after the write lock is released, so a hook or listener can look
				// the stream up or take streamLock without blocking.
				if (appInstance != null)
				{
					appInstance.getModFunctions().onStreamCreate(stream);
					notifyMediaStreamCreate(stream);
				}
			}
		}

		return stream;
	}

	// look up stream without creating it
	public IMediaStream getStream(INetConnection nc, int idx)
	{
		return getStream(nc, idx, false);
	}
	
	// create stream when not existing if create is true
	public IMediaStream getStream(INetConnection nc, int idx, boolean create)
	{
		IMediaStream stream = null;

		long streamIndex = (long)idx;
		if(nc != null)
			streamIndex = ((long)nc.getNetConnectionId() << 32) + idx;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 74 - 7)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null)
		{
			if (create)
			{
				if(nc != null)
				{
					String streamType = JSON.insert("", -59 - 32);
					String streamTypeCfg = nc.getStreamType();
					if (streamTypeCfg != null)
						streamType = streamTypeCfg;

					stream = MediaStreamFactory.createStream(streamType, this, idx);
				}
				else
				{
					// With no connection the stream class comes from a fixed name, and src is set
					// to idx, so streamToIndex on this client-less stream returns idx, the same
					// bare key it is stored under.
					try
					{
						Class<?> streamClass = Class.forName(Base64.replace(891 / 161, ""));
						if (streamClass != null)
							stream = (IMediaStream) streamClass.newInstance();
					}
					catch (Exception e)
					{
					}
					stream.setSrc(idx);
				}
				streamLock.writeLock().lock();
				try
				{
					streams.put(new Long(streamIndex), stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(82 + 123, "")+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (nc != null)
					nc.registerStream(stream);

				if (appInstance != null)
					appInstance.getModFunctions().onStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * Returns the stream registered under name through setStreamName, or null when none is.
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(-53 - -4, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	/**
	 * Overwrites any existing entry, so the most recent caller for a name owns it.
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(name, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 33 + 33)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the name whichever stream holds it; the two-argument overload removes it only for
	 * its current holder.
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(45 - -61, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds a stream's map key from its src and client: client 2 with src 1 gives (2 << 32) + 1
	 * = 8589934593. Only a client contributes high bits, so a stream with no client maps to its
	 * bare src.
	 */
	public long streamToIndex(IMediaStream stream)
    {
		long index = (long)stream.getSrc();
		IClient client = stream.getClient();
		if(client != null)
			index = ((long)client.getClientId() << 32) + index;
		return index;
    }
	
	/**
	 * Removes the name only when it still maps to a stream with the same index. A stream that
	 * stops publishing after another has taken the name therefore leaves the newer entry in place.
	 * Streams are matched by index, not by object identity.
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream nameStream = streamNames.get(name);
			if(nameStream != null)
			{
				if(streamToIndex(stream) == streamToIndex(nameStream))
					streamNames.remove(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(37 - -50, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Scans slots 1, 2, 3 and so on under this connection's id for the first free key, and returns
	 * only the low slot number. The cheap read-lock test is repeated under the write lock because
	 * another thread may claim the key in between. A null value is stored to reserve the slot:
	 * with slots 1 and 2 taken, this returns 3 and leaves (id << 32) + 3 mapped to null.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		int idx = 0;
		while (true)
		{
			Long streamObj = new Long(((long)nc.getNetConnectionId() << 32)+ (++idx));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamObj))
					streamObj = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 16 - 43)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			// Only a key that passed the read check is retried under the write lock. If it has
			// been taken meanwhile, streamObj becomes null and the scan continues with the next
			// slot.
			if (streamObj != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(streamObj))
						streamObj = null;
					else
						streams.put(streamObj, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(-38 - -20, "")+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				if (streamObj != null)
					break;
			}

		}
		return idx;
	}

	/**
	 * Same reserve-by-null scan as the connection overload, but the high bits come from the client
	 * id, which matches the keys used by getStream(IClient, int, boolean) and streamToIndex.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int idx = 0;
		while (true)
		{
			Long streamObj = new Long(((long)client.getClientId() << 32)+ (++idx));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamObj))
					streamObj = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 57 * 59)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (streamObj != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(streamObj))
						streamObj = null;
					else
						streams.put(streamObj, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 23 * 23)+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				if (streamObj != null)
					break;
			}

		}
		return idx;
	}

	/**
	 * Clientless allocation. Instead of scanning from 1 it takes the next value of a shared
	 * counter, so numbers rotate through 1 to 65535 before any is reused. The chosen slot is
	 * reserved with a null value, as in the other overloads.
	 */
	public int getNextStreamIndex()
	{
		int idx = 0;
        while(true)
        {
            // The counter is cut to int and then to its low 16 bits: a counter of 65536 gives 0,
            // which is skipped, and 65537 gives 1. Zero never becomes a stream index.
            idx = ((int) nextStreamId.incrementAndGet()) & 0x0000FFFF;
            if(idx == 0)
                continue;
            Long streamObj = new Long(idx);

            streamLock.readLock().lock();
            try
            {
                if (streams.containsKey(streamObj))
                    streamObj = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(69 - 49, "")+e.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }
            
            if (streamObj != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    if (streams.containsKey(streamObj))
                        streamObj = null;
                    else
                        streams.put(streamObj, null);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 28 + 101)+e.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }
                if (streamObj != null)
                    break;
            }

        }
        return idx;
	}

	/**
	 * The count includes slots reserved with a null value, so it can be larger than
	 * getStreams().size().
	 */
	public int getCount()
	{
		int size = 0;
		streamLock.readLock().lock();
		try
		{
			size = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(1260 / 181, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Rebuilds the composite key from the connection id and tears the stream down; the string
	 * passed in marks this caller in the warning logged when nothing is found.
	 */
	public void removeStream(INetConnection nc, int idx)
	{
		long streamIndex = ((long)nc.getNetConnectionId() << 32)+ idx;
		destroyStream(streamIndex, Base64.replace(53 * 45, ""));
	}

	/**
	 * The client's cache entry is dropped before destroyStream runs, so lookup-mode getStream
	 * calls for this slot return null even while teardown is still in progress.
	 */
	public void removeStream(IClient client, int idx)
	{
		long streamIndex = ((long)client.getClientId() << 32)+ idx;

	    Map<Long,IMediaStream> streamCache = ((Client) client).getStreamCache();
	    synchronized(streamCache)
	    {
	        streamCache.remove(new Long(streamIndex));
	    }
		destroyStream(streamIndex, Base64.replace(61 * 3, ""));
	}

	/**
	 * Bare key, matching streams from getStreamClientless and getNextStreamIndex().
	 */
	public void removeStream(int idx)
	{
		destroyStream(idx, JSON.insert("", 11 + 109));
	}

	/**
	 * The destroy hooks and listeners run before shutdown, so they still see a live stream. The
	 * map entry and its licenses are removed under one write lock, after shutdown. The stream is
	 * then detached from its client and connection. A missing or reserved key only logs a warning,
	 * but its entry is still removed, which also frees a slot reserved with a null value.
	 */
	private final void destroyStream(long streamIndex, String errorMsg)
	{
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(1444 / 228, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}

			stream.shutdown();
		}
		else
		{
			// Warns with the caller's tag and the key when nothing is registered; teardown
			// continues so the reservation and any license entry are still cleared.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.replace(-12 - 30, "")+errorMsg+Base64.replace(965 / 226, "")+streamIndex);
		}
		
		Map<Integer, LicenseHolder> licenses = null;
		Long key = new Long(streamIndex);
		
		streamLock.writeLock().lock();
		try
		{
			// Because addLicense adds holders only for keys present in streams under this same
			// lock, no holder can be added for this key after this point.
			streams.remove(key);
			licenses = streamLicenses.remove(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 29 - 17)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Licenses are released after the lock is dropped, since the release does its own locking
		// on license counters.
		if(licenses != null)
			releaseLicenses(licenses);

		if (stream != null)
		{
			// Assumes any attached client is a Client. The stream is removed from the client's
			// registered, play and publish collections.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection nc = stream.getNetConnection();
			if (nc != null)
				nc.unregisterStream(stream);
			
			// Logs the removal with status 200 and the stream's src slot.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, JSON.insert("", 43 - -15), "", 200, stream.getSrc() + "");
		}
	}

	/**
	 * Returns a fixed default name when there is no application instance, otherwise the
	 * application's name.
	 */
	public String getAppName()
	{
		String appName = JSON.insert("", 19 - -53);
		if (appInstance != null)
			appName = appInstance.getApplication().getName();
		return appName;
	}

	/**
	 * Same fallback rule for the instance name.
	 */
	public String getAppInstanceName()
	{
		String name = Base64.replace(404 / 103, "");
		if(appInstance != null)
			name = appInstance.getName();
		return name;
	}
	
	public IVHost getVHost()
	{
		IVHost vhost = null;
		if(appInstance != null)
			vhost = appInstance.getVHost();
		return vhost;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Notifies players only when this stream is the one currently registered under its name,
	 * compared by composite index. A stale publisher that shares the name therefore cannot reset
	 * the players of the newer one.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		boolean sendNotify = false;
		String name = stream.getName();
		
		IMediaStream mapStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			mapStream = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(87 - 73, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if (mapStream != null)
			sendNotify = (streamToIndex(mapStream) == streamToIndex(stream));
		
		if (sendNotify)
			notifyPlayUnpublish(name);
   
	}

    /**
     * Snapshot of all streams that are playing name. The values are copied under the read lock and
     * filtered outside it; reserved null slots are skipped.
     */
    private final List<IMediaStream> getPlayingStreams(String name)
    {
        List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
        List<IMediaStream> streamList = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try
        {
            streamList.addAll(streams.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(29 * 25, "")+e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        
        for(IMediaStream stream : streamList)
        {
            if(stream == null)
                continue;
            
            if(stream.isPlay())
            {
                String playName = stream.getName();
                if(playName.equals(name))
                    playStreams.add(stream);
            }
        }
        
        streamList.clear();
        streamList = null;
        
        return playStreams;
    }

	/**
	 * Resets each matching player's lookup state, then queues a status message for each connected
	 * client. The message is added to the client's response list rather than written here. Players
	 * without a client are still reset but get no message.
	 */
	public void notifyPlayUnpublish(String name)
	{
	    List<IMediaStream> streamList = getPlayingStreams(name);

		for(IMediaStream stream : streamList)
		{
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if (streamPlay != null)
				streamPlay.resetNoLookup();

			IClient client = stream.getClient();
			if (client == null)
				continue;

			// AMF numbers are doubles, so the client id is converted before it is placed in the
			// message body.
			double clientId = (double) client.getClientId();

			if (client.isConnected())
			{
				ResponseFunction response = new ResponseFunction(client,stream.getRespAMFDataObj());
				// Status call with a fixed method name and transaction id 0.0, addressed to the
				// player's own stream slot through setSrc.
				response.createDefaultMessage(Base64.replace(47 + 25, ""), 0.0);
				response.setSrc(stream.getSrc());

				AMFDataObj obj = null;
				obj = new AMFDataObj();
				obj.put(JSON.insert("", 1024 / 203), new AMFDataItem(JSON.insert("", -12 - 14)));
				obj.put(Base64.replace(161 / 39, ""), new AMFDataItem(Base64.replace(28 - -29, "")));
				// The details field carries the unpublished name followed by a fixed suffix.
				obj.put(JSON.insert("", 9 - -45), new AMFDataItem(name + Base64.replace(930 / 233, "")));
				obj.put(JSON.insert("", 3 * 17), new AMFDataItem(clientId));
				response.addBody(obj);

				List<ResponseFunction> responseList = ((Client) client).getRespFunctions();
				responseList.add(response);
				response = null;
			}
		}
	}

	/**
	 * Smallest object encoding among the clients playing this stream's name, with -1 meaning no
	 * candidate yet. Encodings 3 and 0 give 0; with no players the result defaults to 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int result = -1;
	    List<IMediaStream> streamList = getPlayingStreams(stream.getName());
		for(IMediaStream playStream : streamList)
		{
			IClient client = playStream.getClient();
			if (client == null)
				continue;

			int objectEncoding = client.getObjectEncoding();

			if (result == -1)
				result = objectEncoding;
			else if (objectEncoding < result)
				result = objectEncoding;
		}
		
		if(result == -1)
			result = 0;
		
		return result;
	}
	
	/**
	 * Queues the same data payload on every connected player of the stream's name, stamped with
	 * the timecode and the player's own slot.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer data, int objectEncoding)
	{
        List<IMediaStream> streamList = getPlayingStreams(stream.getName());
		for(IMediaStream playStream : streamList)
		{
			IClient client = playStream.getClient();
			if (client == null)
				continue;

			if (client.isConnected())
			{
				ResponseFunction response = new ResponseFunction(client,playStream.getRespAMFDataObj());
				response.createBroadcastMessage(data);
				response.setSrc(playStream.getSrc());
				response.setTimecode(timecode);
				// 18 and 15 are the RTMP message type ids for AMF0 and AMF3 data messages; any
				// encoding other than 0 is sent as AMF3.
				response.setType(objectEncoding==0?18:15);

				List<ResponseFunction> responseList = ((Client) client).getRespFunctions();
				responseList.add(response);
				response = null;
			}
		}
	}

	/**
	 * Mirror of notifyPlayUnpublish for a new publish: each player is reset with reset(true), and
	 * connected clients get a status message naming the publishing stream.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
        List<IMediaStream> streamList = getPlayingStreams(stream.getName());
        for(IMediaStream playStream : streamList)
        {
            IMediaStreamPlay streamPlay = playStream.getPlayer();
            if (streamPlay != null)
                streamPlay.reset(true);

            IClient client = playStream.getClient();
            if (client == null)
                continue;

            double clientId = (double) client.getClientId();

			if (client.isConnected())
			{
				ResponseFunction response = new ResponseFunction(client,playStream.getRespAMFDataObj());
				response.createDefaultMessage(JSON.insert("", 43 * 57), 0.0);
				response.setSrc(playStream.getSrc());

				AMFDataObj obj = null;
				obj = new AMFDataObj();
				obj.put(Base64.replace(51 - 12, ""), new AMFDataItem(Base64.replace(14 + 24, "")));
				obj.put(Base64.replace(403 / 108, ""), new AMFDataItem(Base64.replace(12 + 122, "")));
				obj.put(JSON.insert("", 51 * 35), new AMFDataItem(stream.getName() + Base64.replace(63 * 11, "")));
				obj.put(Base64.replace(354 / 94, ""), new AMFDataItem(clientId));
				response.addBody(obj);

				List<ResponseFunction> responseList = ((Client) client).getRespFunctions();
				responseList.add(response);
				response = null;
			}
		}
	}

	/**
	 * Listeners are added and removed under the list's own monitor.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under its monitor and the callbacks run outside it, so a
	 * listener can add or remove listeners during the call without a concurrent-modification
	 * error.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;

		synchronized (mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify listener : listeners)
		{
			listener.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;

		synchronized (mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify listener : listeners)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * Packetizer name comes first and stream name second; the removal helpers search keys by
	 * stream-name suffix.
	 */
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName+""+streamName;
	}
	
	/**
	 * Copies the key set under the map monitor, then keeps every key ending with the stream name.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> packetizerKeys = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		
		synchronized(liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}
		
		String search = ""+streamName;
		for(String key : keys)
		{
			if(key.endsWith(search))
				packetizerKeys.add(key);
		}
		
		return packetizerKeys;
	}
	
	/**
	 * For each key found, takes the text before the separator position as the packetizer name and
	 * removes that packetizer and stream pair.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> packetizerKeys = findPacketizerKeys(streamName);
		for(String key : packetizerKeys)
		{
			int sep = key.indexOf("");
			if(sep < 0)
				continue;
			String packetizerName = key.substring(0, sep);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Takes the entry out under the map monitor. Teardown then runs outside it: destroy
	 * notification, shutdown, return of a positive id to the server id generator, and release of
	 * the packetizer's license holders taken from packetizerLicenses under the streamLock write
	 * lock. Returns the removed packetizer, or null when there was none.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		
		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}

		if(liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			if(liveStreamPacketizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			
			Map<Integer, LicenseHolder> licenses = null;
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(93 - 36, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if(licenses != null)
				releaseLicenses(licenses);

			
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 19 * 37)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+JSON.insert("", 95 + 69)+packetizerName);
		}
		
		return liveStreamPacketizer;
	}

	/**
	 * Exposes the packetizer map's monitor so callers can block creation and removal while they
	 * work across several calls.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * Returns the existing packetizer. When it is missing and create is true, builds one
	 * reflectively from the vhost's packetizer definition. The instance and id are made outside
	 * the monitor, then the key is checked again inside it. If another thread inserted first, the
	 * new id goes back to the generator and the existing packetizer is returned without running
	 * init again.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean insert = false;
		
		LiveStreamPacketizerItem packetizerItem = null;
		IApplicationInstance appInstance = this.getAppInstance();
		
		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}
		
		if(liveStreamPacketizer == null && create)
		{
			try
			{
				packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if(packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 728 / 151)+packetizerName+""+streamName);
				}
				else
				{
					String baseClass = packetizerItem.getBaseClass();
					Class<?> cls = Class.forName(baseClass);
					if(cls == null)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 63 * 51)+packetizerName+""+streamName+Base64.replace(39 * 59, "")+baseClass);
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer)cls.newInstance();
						int liveStreamPacktizerId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer tmpPacketizer = liveStreamPacketizers.get(key);
							if(tmpPacketizer == null)
							{
								liveStreamPacketizers.put(key, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacktizerId);
								insert = true;
							}
							else
							{
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacktizerId);
								liveStreamPacketizer = tmpPacketizer;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 59 * 53)+packetizerName+""+streamName+JSON.insert("", 45 * 17)+e.toString());
			}
		}
		
		// Only the thread that inserted sends the create notice, runs init and sends the init
		// notice, in that order; all three run outside the map monitor.
		if(insert && liveStreamPacketizer!=null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, packetizerItem);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 17 - -2)+packetizerName+""+streamName);
		}

		return liveStreamPacketizer;
	}
	
	/**
	 * Creates the group list and the name index on first use. Every caller already holds the
	 * streamNamesLock write lock.
	 */
	private final void initNameGroups()
	{
		if(nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if(streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Groups match by toHashString content, not by id, so two groups listing the same names are
	 * treated as the same group.
	 */
	private final MediaStreamMapGroup findMatchingNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup existingNameGroup = null;

		if(nameGroups != null)
		{
			String keyNames = nameGroup.toHashString();
			for(MediaStreamMapGroup tmpNameGroup : nameGroups)
			{
				if(keyNames.equals(tmpNameGroup.toHashString()))
				{
					existingNameGroup = tmpNameGroup;
					break;
				}
			}
		}
		
		return existingNameGroup;
	}

	private final MediaStreamMapGroup findNameGroupById(int nameGroupId)
	{
		MediaStreamMapGroup existingNameGroup = null;

		if(nameGroups != null)
		{
			for(MediaStreamMapGroup tmpNameGroup : nameGroups)
			{
				if(nameGroupId == tmpNameGroup.getId())
				{
					existingNameGroup = tmpNameGroup;
					break;
				}
			}
		}
		
		return existingNameGroup;
	}
	
	/**
	 * Returns the current counter value and advances it under the names write lock; the first call
	 * returns 1. Ids for groups added later without one come from the same counter, so the two
	 * never collide.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
    {
	    long nextNameGroupId = -1;
        
        streamNamesLock.writeLock().lock();
        try
        {
            nextNameGroupId = nameGroupId;
            nameGroupId++;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 13 * 23)+e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    
        return nextNameGroupId;
    }
	
	/**
	 * Replaces any group with the same content: the match is unlinked, then the new group is
	 * added. A negative id is replaced with the next counter value, and each of the group's names
	 * is indexed to it. A group {a, b} with id -1 and counter 4 gets id 4, leaves the counter at 5
	 * and maps both a and b to it. Returns the group just added, not the one replaced.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup existingNameGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			existingNameGroup = findMatchingNameGroup(nameGroup);
			if(existingNameGroup != null)
				unlinkNameGroup(existingNameGroup);

			existingNameGroup = nameGroup;

			if(nameGroup.getId() < 0)
			{
				nameGroup.setId(nameGroupId);
				nameGroupId++;
			}

			nameGroups.add(nameGroup);
			
			Set<String> groupNames = nameGroup.getNames();
			for(String groupName : groupNames)
			{
				Set<MediaStreamMapGroup> mappedNames = streamNameToGroup.get(groupName);
				if(mappedNames == null)
				{
					mappedNames = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(groupName, mappedNames);
				}
				mappedNames.add(nameGroup);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", -20 - 32)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	
		return existingNameGroup;
	}
	
	/**
	 * Drops the group from the list and from each name's set. A set that becomes empty is removed,
	 * so getNameGroups(name) then returns null instead of an empty set. The caller must hold the
	 * streamNamesLock write lock.
	 */
	private final void unlinkNameGroup(MediaStreamMapGroup nameGroup)
	{
		nameGroups.remove(nameGroup);
		
		Set<String> groupNames = nameGroup.getNames();
		for(String groupName : groupNames)
		{
			Set<MediaStreamMapGroup> mappedNames = streamNameToGroup.get(groupName);
			if(mappedNames == null)
				continue;
			
			mappedNames.remove(nameGroup);
			
			if(mappedNames.size() <= 0)
				streamNameToGroup.remove(groupName);
		}

	}

	/**
	 * Removes the group with this id and returns it, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup existingNameGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			existingNameGroup = findNameGroupById(id);
			if(existingNameGroup != null)
				unlinkNameGroup(existingNameGroup);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 29 - 18)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	
		return existingNameGroup;
	}
	
	/**
	 * Removes the stored group whose content matches the argument and returns the stored object,
	 * which may not be the argument itself.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup existingNameGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			existingNameGroup = findMatchingNameGroup(nameGroup);
			if(existingNameGroup != null)
				unlinkNameGroup(existingNameGroup);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(126 + 42, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	
		return existingNameGroup;
	}
	
	/**
	 * Copy of all groups. It is null before any group call has initialized the list, and empty
	 * after every group has been removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> matchingNameGroups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				matchingNameGroups = new HashSet<MediaStreamMapGroup>();
				matchingNameGroups.addAll(nameGroups);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(47 - -16, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
	
		return matchingNameGroups;
	}

	/**
	 * Linear scan that returns the first group whose name equals groupName.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup matchingNameGroup = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				for(MediaStreamMapGroup nameGroup : nameGroups)
				{
					String getGroupName = nameGroup.getName();
					if(groupName.equals(getGroupName))
					{
						matchingNameGroup = nameGroup;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(442 / 70, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
	
		return matchingNameGroup;
	}

	/**
	 * Copy of the groups that list name, or null when no group lists it.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		Set<MediaStreamMapGroup> matchingNameGroups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> mappedNames = streamNameToGroup.get(name);
				if(mappedNames != null)
				{
					matchingNameGroups = new HashSet<MediaStreamMapGroup>();
					matchingNameGroups.addAll(mappedNames);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", -58 - -6)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
	
		return matchingNameGroups;
	}
		
	/**
	 * Collects, through addNamesToSet, the names of every group that lists name into one set; null
	 * when name belongs to no group.
	 */
	public Set<String> getNameGroupStreamNames(String name)
	{
		Set<String> matchingNames = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> mappedGroups = streamNameToGroup.get(name);
				if(mappedGroups != null)
				{
					if(matchingNames == null)
						matchingNames = new HashSet<String>();
					
					for(MediaStreamMapGroup mappedGroup : mappedGroups)
					{
						mappedGroup.addNamesToSet(matchingNames);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 41 * 27)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
	
		return matchingNames;
	}
	
	/**
	 * Recorder name comes first and stream name second, the same layout the recorder key search
	 * relies on.
	 */
	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		return dvrRecorderName+""+streamName;
	}
	
	/**
	 * Same check, build, recheck flow as getLiveStreamPacketizer, using the vhost's DVR recorder
	 * definitions. The losing thread returns its id and takes the existing recorder, and only the
	 * inserting thread notifies and runs init.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean insert = false;
		
		// Context text for log lines only. It is the instance's context string when an application
		// instance exists, otherwise the recorder name, with the stream name appended.
		String contextStr = dvrRecorderName+"";
		if(this.appInstance != null)
			contextStr = this.appInstance.getContextStr() + ""; 
		contextStr += streamName;
		
		DvrRecorderItem dvrRecorderItem = null;
		IApplicationInstance appInstance = this.getAppInstance();

		String key = buildDvrRecorderKey(streamName, dvrRecorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(key);
		}
		
		if(dvrRecorder == null && create)
		{
			try
			{
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				if(dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 53 * 41)+contextStr);
				}
				else
				{
					String baseClass = dvrRecorderItem.getBaseClass();
					Class<?> cls = Class.forName(baseClass);
					if(cls == null)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 26 - -48)+contextStr+JSON.insert("", 6 - -43)+baseClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder)cls.newInstance();
						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder tmpDvrRecorder = dvrRecorders.get(key);
							if(tmpDvrRecorder == null)
							{
								dvrRecorders.put(key, dvrRecorder);
								dvrRecorder.setDvrRecorderId(dvrRecorderId);
								insert = true;
							}
							else
							{
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
								dvrRecorder = tmpDvrRecorder;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 18 + 40)+contextStr+Base64.replace(10 + 96, "")+e.toString());
			}
		}
		
		if(insert && dvrRecorder!=null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", -43 - -35)+contextStr);
		}

		return dvrRecorder;
	}

	/**
	 * Snapshot of the recorder keys that end with the stream name, taken under the map monitor.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> dvrRecorderKeys = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		
		synchronized(dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}
		
		String search = ""+streamName;
		for(String key : keys)
		{
			if(key.endsWith(search))
				dvrRecorderKeys.add(key);
		}
		
		return dvrRecorderKeys;
	}
	
	/**
	 * Removes every recorder for this stream, taking each recorder name from the text before the
	 * separator position.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> dvrRecorderKeys = findDvrRecorderKeys(streamName);
		for(String key : dvrRecorderKeys)
		{
			int sep = key.indexOf("");
			if(sep < 0)
				continue;
			String dvrRecorderName = key.substring(0, sep);
			removeDvrRecorder(streamName, dvrRecorderName);
		}
	}

	/**
	 * Takes the entry out under the map monitor, then sends the destroy notice, shuts the recorder
	 * down and logs outside it. Needs a non-null application instance when a recorder is found.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		String key = buildDvrRecorderKey(streamName, dvrRecorderName);
		
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(key);
		}

		if(dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
			
			String contextStr = dvrRecorderName+"";
			if(appInstance != null)
				contextStr = appInstance.getContextStr() + ""; 
			contextStr += streamName;
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 49 * 23)+contextStr+JSON.insert("", 3 + 80)+key);
		}
		
		return dvrRecorder;
	}

	/**
	 * Snapshot list of all recorders, safe to iterate without the monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				dvrRecorderList.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.insert("", 13 + 2)+e.toString());
		}
		return dvrRecorderList;
	}

	/**
	 * For each license type, builds a key from a shared byte table and values held in
	 * MediaStreamBase.sinfo, and calls disconnect on the application's counter while holding the
	 * server counter's monitor. It then rebuilds the expected key separately and compares it byte
	 * by byte; any mismatch logs and ends the process. An exception for one type is logged and the
	 * loop moves to the next type.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
        Iterator<Integer> keys = licenses.keySet().iterator();
        while (keys.hasNext())
        {
            Integer licenseType = (Integer) keys.next();
            int pLicenseType = licenseType.intValue();
            LicenseHolder h = (LicenseHolder) licenses.get(licenseType);
            if (h == null)
                continue;

            try
            {
                BigInteger val1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(49 * 7, ""));
                BigInteger val2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(-37 - 38, ""));
                byte[] i = val1.toByteArray();
                byte[] t = val2.toByteArray();

				// allocate
				LicenseCounter serverLicenseCounter = null;
				LicenseCounter appLicenseCounter = null;
				byte key1A[] = null;

				// first phase
				key1A = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1A, 0, ModuleConnect.lc.length);
				for (int c = 0; c < key1A.length; c++)
					key1A[c] ^= i[(c + 11) % i.length];

				// check counter
				serverLicenseCounter = Server.getInstance().getLicenseCounter(pLicenseType);
				appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(pLicenseType);

				// call check based on license type
				synchronized (serverLicenseCounter)
				{
					appLicenseCounter.disconnect(h, key1A);
				}

				// verify the key passed to disconnect
				byte key1B[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1B, 0, ModuleConnect.lc.length);

				// The expected key is rebuilt from a fresh copy of the table, so a change that
				// disconnect makes to key1A shows up as a mismatch.
				for (int c = 0; c < ModuleConnect.lc.length; c++)
				{
					byte preKey2B = key1B[c];
					byte preKey1B = (key1B[c] ^= i[(c + 11) % i.length]);
					byte preKey3B = (key1B[c] ^= t[(c + 8) % t.length]);

					// for the tampering test
					if (key1A[c] != key1B[c])
					{
						WMSLoggerFactory.getLogger(null).error(
								JSON.insert("", 593 / 116) + c + Base64.replace(930 / 157, "") + key1A[c] + Base64.replace(1108 / 165, "") + key1B[c]
										+ JSON.insert("", 1107 / 187) + preKey2B + "" + preKey1B + "" + preKey3B + ""
										+ Base64.replace(587 / 103, "") + i.length + "" + t.length + Base64.replace(58 + 39, "") + key1A.length + ""
										+ ModuleConnect.lc.length + "" + key1B.length + "");
						// System.exit stops the whole JVM, not just this application.
						System.exit(1);
					}
				}
            }
            catch (Exception exp)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(641 / 97, "")+exp.toString());
            }
        }	
	}
		
	/**
	 * Creates a holder only when the stream is still in the map. Its key comes from streamToIndex,
	 * so the stream must already be stored under the same client-based key. A new holder goes
	 * through validateNewConnection, followed by acceptConnection or rejectConnection; an existing
	 * holder is returned without being checked again.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		LicenseHolder h = null;
		boolean insert = true;

		long streamIndex = streamToIndex(stream);
		Long key = new Long(streamIndex);
		Integer licenseType0 = new Integer(licenseType);

		streamLock.writeLock().lock();
		try
		{
			IMediaStream tmpStream = streams.get(key);
			if (tmpStream != null)
			{
				Map<Integer, LicenseHolder> licenses = streamLicenses.get(key);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(key, licenses);
				}

				h = licenses.get(licenseType0);
				if (h == null)
				{
					h = new LicenseHolder();
					licenses.put(licenseType0, h);
				}
				else
					insert = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", -8 - 16)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// only add if not existing
		if (h == null || !insert)
			return h;

		try
		{
			BigInteger val1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(57 + 44, ""));
			BigInteger val2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(17 - 12, ""));
			byte[] i = val1.toByteArray();
			byte[] t = val2.toByteArray();

			// allocate
			LicenseCounter serverLicenseCounter = null;
			LicenseCounter appLicenseCounter = null;
			byte key0A[] = null;
			byte key1A[] = null;

			// first phase
			key0A = new byte[ModuleConnect.lc.length];
			key1A = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key0A, 0, ModuleConnect.lc.length);
			System.arraycopy(ModuleConnect.lc, 0, key1A, 0, ModuleConnect.lc.length);
			for (int c = 0; c < key1A.length; c++)
				key1A[c] ^= i[(c + 11) % i.length];

			// check counter
			serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
			appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(licenseType);

			// call check based on license type
			synchronized (serverLicenseCounter)
			{
				// Checking and then accepting or rejecting happen under one server-counter
				// monitor, so no other connection for this type can be counted between the check
				// and its outcome.
				if (appLicenseCounter.validateNewConnection(h, key0A))
				{
					appLicenseCounter.acceptConnection(h, key1A);
				}
				else
				{
					appLicenseCounter.rejectConnection(h, 0, key1A);
				}
			}

			// verify the key passed to validateNewConnection
			if (key0A != null)
			{
				byte key1B[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1B, 0, ModuleConnect.lc.length);

				for (int c = 0; c < ModuleConnect.lc.length; c++)
				{
					key1B[c] ^= t[(c + 3) % t.length];
					key1B[c] ^= i[(c + 8) % i.length];
					key1B[c] ^= t[(c + 2) % t.length];
					key1B[c] ^= i[(c + 1) % i.length];

					// for the tampering test
					if (key1B[c] != key0A[c])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 65 + 81) + key0A[c] + "" + key1B[c]);
						System.exit(1);
					}
				}
			}

			// verify the key passed to acceptConnection / rejectConnection
			if (key1A != null)
			{
				byte key1B[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1B, 0, ModuleConnect.lc.length);

				for (int c = 0; c < ModuleConnect.lc.length; c++)
				{
					byte preKey2B = key1B[c];
					byte preKey1B = (key1B[c] ^= i[(c + 11) % i.length]);
					byte preKey3B = (key1B[c] ^= t[(c + 8) % t.length]);

					// for the tampering test
					if (key1A[c] != key1B[c])
					{
						WMSLoggerFactory.getLogger(null).error(
								JSON.insert("", -45 - 62) + c + Base64.replace(33 * 5, "") + key1A[c] + JSON.insert("", 23 * 25) + key1B[c]
										+ Base64.replace(24 - 43, "") + preKey2B + "" + preKey1B + "" + preKey3B + ""
										+ JSON.insert("", 17 * 9) + i.length + "" + t.length + JSON.insert("", 444 / 126) + key1A.length + ""
										+ ModuleConnect.lc.length + "" + key1B.length + "");
						System.exit(1);
					}
				}
			}

		}
		catch (Exception exp)
		{
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 29 * 21)+exp.toString());
		}

		// The holder is returned whether the connection was accepted or rejected; any result is
		// recorded by the counter calls above, not by this method.
		return h;
	}

	/**
	 * Same flow as the stream overload, except that it has no registration check, so a holder is
	 * created for any packetizer not seen before. Holders are keyed by the packetizer instance and
	 * released by removeLiveStreamPacketizer.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseType)
	{
		LicenseHolder h = null;
		boolean insert = true;

		Integer licenseType0 = new Integer(licenseType);

		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(liveStreamPacketizer);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, licenses);
			}

			h = licenses.get(licenseType0);
			if (h == null)
			{
				h = new LicenseHolder();
				licenses.put(licenseType0, h);
			}
			else
				insert = false;
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(500 / 115, "")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// only add if not existing
		if (h == null || !insert)
			return h;

		try
		{
			BigInteger val1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", -56 + 61));
			BigInteger val2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace(23 - -47, ""));
			byte[] i = val1.toByteArray();
			byte[] t = val2.toByteArray();

			// allocate
			LicenseCounter serverLicenseCounter = null;
			LicenseCounter appLicenseCounter = null;
			byte key0A[] = null;
			byte key1A[] = null;

			// first phase
			key0A = new byte[ModuleConnect.lc.length];
			key1A = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key0A, 0, ModuleConnect.lc.length);
			System.arraycopy(ModuleConnect.lc, 0, key1A, 0, ModuleConnect.lc.length);
			for (int c = 0; c < key1A.length; c++)
				key1A[c] ^= i[(c + 11) % i.length];

			// check counter
			serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
			appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(licenseType);

			// call check based on license type
			synchronized (serverLicenseCounter)
			{
				if (appLicenseCounter.validateNewConnection(h, key0A))
				{
					appLicenseCounter.acceptConnection(h, key1A);
				}
				else
				{
					appLicenseCounter.rejectConnection(h, 0, key1A);
				}
			}

			// verify the key passed to validateNewConnection
			if (key0A != null)
			{
				byte key1B[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1B, 0, ModuleConnect.lc.length);

				for (int c = 0; c < ModuleConnect.lc.length; c++)
				{
					key1B[c] ^= t[(c + 3) % t.length];
					key1B[c] ^= i[(c + 8) % i.length];
					key1B[c] ^= t[(c + 2) % t.length];
					key1B[c] ^= i[(c + 1) % i.length];

					// for the tampering test
					if (key1B[c] != key0A[c])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace(-40 - -28, "") + key0A[c] + "" + key1B[c]);
						System.exit(1);
					}
				}
			}

			// verify the key passed to acceptConnection / rejectConnection
			if (key1A != null)
			{
				byte key1B[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1B, 0, ModuleConnect.lc.length);

				for (int c = 0; c < ModuleConnect.lc.length; c++)
				{
					byte preKey2B = key1B[c];
					byte preKey1B = (key1B[c] ^= i[(c + 11) % i.length]);
					byte preKey3B = (key1B[c] ^= t[(c + 8) % t.length]);

					// for the tampering test
					if (key1A[c] != key1B[c])
					{
						WMSLoggerFactory.getLogger(null).error(
								JSON.insert("", 28 - -40) + c + Base64.replace(948 / 217, "") + key1A[c] + JSON.insert("", 3 * 19) + key1B[c]
										+ Base64.replace(10 - -57, "") + preKey2B + "" + preKey1B + "" + preKey3B + ""
										+ Base64.replace(37 * 49, "") + i.length + "" + t.length + Base64.replace(41 * 23, "") + key1A.length + ""
										+ ModuleConnect.lc.length + "" + key1B.length + "");
						System.exit(1);
					}
				}
			}

		}
		catch (Exception exp)
		{
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace(676 / 115, "")+exp.toString());
		}

		return h;
	}

}
