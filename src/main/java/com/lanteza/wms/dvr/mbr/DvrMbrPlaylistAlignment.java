package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Playlist alignment across multiple DVR stores, resolved by DvrMbrAlignmentResolver.
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;

	/**
	 * Creates a playlist alignment for the given dvr stores
	 * 
	 * @param indexes The current indexes of the dvr playlists that are in this alignment
	 * @param dvrStores The dvr stores for which to create a playlist alignment
	 */
	public DvrMbrPlaylistAlignment(List<Long> indexes, List<IDvrStreamStore> dvrStores)
	{
		super(indexes, dvrStores);

		IApplicationInstance appInstance = null;

		for (IDvrStreamStore dvrStream : dvrStores)
		{
			if (appInstance == null)
				appInstance = dvrStream.getAppInstance();
			// If at least one of the playlists doesn't have video, change the alignment type
			if (!dvrStream.hasVideo())
				alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties appInstanceProperties = appInstance.getDvrProperties();
			properties.putAll(appInstanceProperties);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.insert("", 220 / 50), minimumPacketTimeGapSize);

		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.replace(-63 - -58, ""), minimumUtcTimeGapSize);

		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.insert("", 61 + 101), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.insert("", 16 - -39), doDebug);

		if (properties.getPropertyBoolean(Base64.replace(3 * 29, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(dvrStores);
	}

	/**
	 * Recalculates this alignment with a new resolver for the dvr playlists in it.
	 * 
	 * @param doFullRebuild true to create the alignment from scratch, false to update the existing alignment
	 */
	@Override
	public void recalculateAlignment(boolean doFullRebuild)
	{
		DvrMbrAlignmentResolver playlistResolver = new DvrMbrAlignmentResolver(this);
		if (doFullRebuild)
		{
			playlistResolver.createAlignment();
		}
		else
		{
			playlistResolver.updateAlignment();
		}
	}
}
