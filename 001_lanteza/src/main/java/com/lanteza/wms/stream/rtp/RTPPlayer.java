package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.Playlist;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistNode;
import com.lanteza.wms.stream.file.PlaylistPlayer;

import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends PlaylistPlayer
{
	private Playlist playlist = null;
	private IMediaStream stream = null;
	private Object lock = new Object();
	private int nextVideoSequence = 1;
	private int nextAudioSequence = 1;
	private long lastSeekTC = 0;
	private long vodThrottleStartTC = 0;
	private long vodThrottleStartTime = -1;

	public RTPPlayer(Playlist playlist, IMediaStream stream)
	{
		super(playlist, stream);
		this.playlist = playlist;
		this.stream = stream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextVideoSequence()
	{
		synchronized (lock)
		{
			return nextVideoSequence;
		}
	}

	public void setNextVideoSequence(int nextVideoSequence)
	{
		synchronized (lock)
		{
			this.nextVideoSequence = nextVideoSequence;
		}
	}

	public int getNextAudioSequence()
	{
		synchronized (lock)
		{
			return nextAudioSequence;
		}
	}

	public void setNextAudioSequence(int nextAudioSequence)
	{
		synchronized (lock)
		{
			this.nextAudioSequence = nextAudioSequence;
		}
	}

	@Override
	public void seek(long seekTC)
	{
		synchronized (lock)
		{
			lastSeekTC = seekTC;
		}
		super.seek(seekTC);
	}

	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodThrottleStartTC = startTC;
			vodThrottleStartTime = System.currentTimeMillis();
		}
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistNode node = playlist.get(0);
		if (node == null)
			return packets;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String ext = node.getStreamExt();
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, stream.getStreams().getVHost().getMediaReaders(), ext.toLowerCase());
		if (reader == null)
			return packets;

		try
		{
			String storagePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, ext, storagePath, node.getName());
			reader.open(storagePath, node.getName());
			if (!reader.isOpen())
				return packets;

			long startTC = 0;
			synchronized (lock)
			{
				startTC = lastSeekTC;
			}
			if (node.isStartTCValid())
				startTC += node.getStartTC();
			if (startTC > 0)
			{
				PlaylistSeekResult seekResult = reader.seek(startTC, 3);
				if (seekResult != null)
				{
					startTC = seekResult.getResultTimecode();
					reader.setStreamPosition(seekResult.getStreamPos());
				}
			}

			PlaylistCursor cursor = new PlaylistCursor();
			cursor.getWriteControl().setMaxTC(startTC + durationMs);
			reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		}
		finally
		{
			reader.close();
		}
		return packets;
	}
}
