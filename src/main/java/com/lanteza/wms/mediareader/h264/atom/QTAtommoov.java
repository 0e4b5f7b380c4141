/*
 * Keeps the movie's tracks in two separate stores: an ordered list filled by addTrak and a map
 * filled by putTrack and keyed by track id. Lookups by kind walk the list, keep non-null tracks
 * whose minf type is in one of the static type arrays, and count matches. The index-based getters
 * then check the track's sample table format and return null or an empty string when that check
 * fails. The atom also holds the udta atom and the PlayReady media info.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{   
    /**
     * A track is of a kind when its minf type equals any entry in that kind's array; the data kind
     * accepts two entries.
     */
    public static final String[] MINFTYPES_VIDEO = {Base64.replace(122 - 95, "")};
    public static final String[] MINFTYPES_AUDIO = {Base64.replace(99 + 22, "")};
    public static final String[] MINFTYPES_DATA = {JSON.insert("", -59 - -28), JSON.insert("", 33 * 11)};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	
	QTAtomudta udtaAtom = null;
	
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * Writes only to the id map, not the ordered list, so a track needs both putTrack and addTrak
	 * to be found both ways.
	 */
	public void putTrack(int id, QTAtomtrak trak)
	{
		tracksById.put(new Integer(id), trak);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}

	/**
	 * Removes by list position, not by track id, and later tracks shift down one place. The id map
	 * is left unchanged.
	 */
	public QTAtomtrak removeTrak(int id)
	{
		return tracks.remove(id);
	}

	/**
	 * Takes a list position and checks only the upper bound; a negative value throws from
	 * List.get.
	 */
	public QTAtomtrak getTrak(int id)
	{
		if (id < tracks.size())
			return tracks.get(id);
		
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Returns the match at the given index. With fewer matches, it returns the last match rather
	 * than null, and it returns null only when nothing matches. Example: matches at list positions
	 * 1 and 3 with index 5 return the track at 3.
	 */
	public QTAtomtrak getTrackByMinf(String[] minftypes, int index)
	{
		Set<String> minfTypes = new HashSet<String>();
		
		for(int i=0;i<minftypes.length;i++)
			minfTypes.add(minftypes[i]);
		
		int cnt=0;
		QTAtomtrak ptrak = null;
		for(QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			
			if (!minfTypes.contains(trak.getMinfType()))
				continue;
			
			ptrak = trak;
			
			if (index == cnt)
				break;
			
			cnt++;
		}
		
		return ptrak;
	}
	
	public int getTrackCountByMinf(String[] minftypes)
	{
		Set<String> minfTypes = new HashSet<String>();
		
		for(int i=0;i<minftypes.length;i++)
			minfTypes.add(minftypes[i]);
		
		int cnt=0;
		for(QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			
			if (!minfTypes.contains(trak.getMinfType()))
				continue;
			
			cnt++;
		}
		
		return cnt;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * Any exception while reaching or checking the sample table is swallowed. With no track, the
	 * null stbl throws and the result is an empty string. If the chain throws for a real track,
	 * that track is kept and its language is returned.
	 */
	public String getAudioTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track = null;
		}
		catch(Exception e){}

		if (track == null)
			return "";

		return track.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);		
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track = null;
		}
		catch(Exception e){}

		if (track == null)
			return "";

		return track.getLanguageStr();
	}
	

	/**
	 * Same pattern as the audio getter. A missing track or a failed video format check gives null,
	 * while an exception along the atom chain leaves the found track in place.
	 */
	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak ptrak = getTrackByMinf(MINFTYPES_VIDEO, index);
		try
		{
			QTAtomstbl stblAtom = ptrak==null?null:ptrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidVideoFormat())
				ptrak = null;
		}
		catch(Exception e){}

		return ptrak;
	}

	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak ptrak = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl stblAtom = ptrak==null?null:ptrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				ptrak = null;
		}
		catch(Exception e){}

		return ptrak;
	}
	
	public QTAtomtrak getDataTrack(int index)
	{
		QTAtomtrak ptrak = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			QTAtomstbl stblAtom = ptrak==null?null:ptrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				ptrak = null;
		}
		catch(Exception e){}

		return ptrak;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
}
