package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	private static volatile DvrMbrAlignmentManager instance = null;

	private final HashMap<String, IDvrMbrPlaylistAlignment> playlistAlignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	private DvrMbrAlignmentManager()
	{
	}

	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		return instance;
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return playlistAlignments.get(id);
	}

	/**
	 * Gets a playlist alignment for the given dvr stores
	 * Creates a new alignment if none can be found matching the requested set of stores
	 * 
	 * @param appCtx The application context, used for telling if simple alignment should be used
	 * @param playlistIndexes The current indexes of the dvr playlists that are in this alignment
	 * @param dvrStores The dvr stores to align together
	 * @return A dvr playlist alignment aligning the contained dvr stores
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appCtx, List<Long> playlistIndexes, List<IDvrStreamStore> dvrStores)
	{
		if (CollectionUtils.isEmpty(dvrStores))
		{
			return null;
		}

		String id = determineId(dvrStores);

		if (!playlistAlignments.containsKey(id))
		{
			IDvrMbrPlaylistAlignment playlistAlignment = createPlaylistAlignment(appCtx, id, playlistIndexes, dvrStores);

			playlistAlignments.put(id, playlistAlignment);
			for (IDvrStreamStore dvrStreamStore : dvrStores)
			{
				dvrStreamStore.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(id));
			}

			return playlistAlignment;
		}
		else
		{
			return playlistAlignments.get(id);
		}
	}

	/**
	 * Creates a playlist alignment and a resolver for the given dvr stores
	 * 
	 * @param appCtx The application context, used for telling if simple alignment should be used
	 * @param id The id of the playlist alignment to create
	 * @param playlistIndexes The current indexes of the dvr playlists that are in this alignment
	 * @param dvrStores The dvr stores for which to create a playlist alignment
	 * @return The created playlist alignment
	 */
	private IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext appCtx, String id, List<Long> playlistIndexes, List<IDvrStreamStore> dvrStores)
	{
		DvrMbrPlaylistAlignmentBase playlistAlignment = null;
		IDvrMbrAlignmentResolver playlistResolver = null;

		boolean simpleAlignment = false;

		if (appCtx != null)
		{
			simpleAlignment = appCtx.getProperties().getPropertyBoolean(JSON.insert("", 37 + 62), simpleAlignment);
		}

		if (simpleAlignment)
		{
			playlistAlignment = new DvrMbrSimplePlaylistAlignment(playlistIndexes, dvrStores);
			playlistResolver = new DvrMbrSimpleAlignmentResolver(playlistAlignment);
		}
		else
		{
			playlistAlignment = new DvrMbrPlaylistAlignment(playlistIndexes, dvrStores);
			playlistResolver = new DvrMbrAlignmentResolver(playlistAlignment);
		}

		playlistResolver.createAlignment();
		return playlistAlignment;
	}

	public String determineId(Collection<IDvrStreamStore> dvrStores)
	{
		TreeSet<String> contextSet = new TreeSet<String>();
		
		for (IDvrStreamStore streamStore : dvrStores)
			contextSet.add(streamStore.getContextStr());
		
		String id = "";
		for (String ctx : contextSet)
			id += ctx + "";
		
		return id;
	}

	public class AlignmentStoreListener implements IDvrStoreListener
	{
		private String alignmentId;

		public AlignmentStoreListener(String alignmentId)
		{
			this.alignmentId = alignmentId;
		}

		public void dvrStreamStorageDeleted(IDvrStreamStore storeImpl, IDvrFileSystem fileSystem, boolean deleteFile)
		{
		}

		public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore storeImpl)
		{
		}

		public void dvrStreamStoreInit(IDvrStreamStore storeImpl)
		{
		}

		public void dvrStreamStoreCreate(IDvrStreamStore storeImpl)
		{
		}

		public void dvrStreamStoreDestroy(IDvrStreamStore storeImpl)
		{
			synchronized (DvrMbrAlignmentManager.this)
			{
				IDvrMbrPlaylistAlignment removedAlignment = playlistAlignments.remove(alignmentId);
			}
		}
	}
}
