/*
 * Builds a named group of transcoder output streams and registers it in the application's stream
 * map as one media list. Each member adds a rendition to a single shared media list segment and
 * shares the group's lock. init expands the stream name, drops members whose destinations are
 * missing or disabled, and moves the group from STATE_PREINIT to STATE_ACTIVE. send then drops
 * members with unsupported codecs and registers the group once. shutdown moves to STATE_SHUTDOWN
 * and unregisters the group if it was registered.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Guards name, streamName, the member list, the media list segment, nameGroup, lifecycle and
	 * isSent; members receive the same object in addMember.
	 */
	protected Object lock = new Object();
	
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	/**
	 * The registered stream map group, non-null only between addInternal and removeInternal.
	 */
	protected MediaStreamMapGroup nameGroup = null;

	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder =  null;
	protected TranscoderStream transcodingStream = null;

	protected int lifecycle = STATE_PREINIT;
	/**
	 * True only while the group is registered; send sets it, shutdown clears it.
	 */
	protected boolean isSent = false;
	
	/**
	 * The one segment is attached to the media list here, so later addMember and removeMember
	 * calls change the list through it.
	 */
	public TranscoderStreamNameGroup()
	{
		super();
		
		mediaList.addSegment(mediaListSegment);
	}
		
	/**
	 * Returns at once when already sent or not active. The lock is released during codec checks
	 * and registration, so the state is checked again afterwards. If shutdown ran meanwhile it
	 * found isSent false and skipped unregistering, so this call removes the group itself. With no
	 * members left it only warns and leaves isSent false, so a later call can try again.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream(); 
		
		// check for invalid audio/video codec configurations
		validateMemberCodec(liveStreamTranscoder, transcodingStream);
		
		int memberCount = 0;
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			
			boolean invalid = false;
			// the group may have been shut down while it was being added
			synchronized(lock)	
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					invalid = true;
			}	
			
			if (invalid)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.replace(59 * 7, "")+liveStreamTranscoder.getContextStr()+JSON.insert("", 37 * 21)+this.getName());	
	}
	
	/**
	 * Builds a new group from a snapshot of the members, one name per member, using the expanded
	 * streamName and the shared media list. It registers the group in the stream map before
	 * storing it in nameGroup, then notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap ams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(streamName);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> copyAudioGroupMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			copyAudioGroupMembers.addAll(this.members);
		}
		
		Iterator<TranscoderStreamNameGroupMember> mediaListMembers = copyAudioGroupMembers.iterator();
		while(mediaListMembers.hasNext())
		{
			TranscoderStreamNameGroupMember member = mediaListMembers.next();
			String streamName = member.getName();
			nameGroup.add(streamName);
		}
		
		ams.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.insert("", 1099 / 218)+liveStreamTranscoder.getContextStr()+Base64.replace(-8 - 40, "")+nameGroup.getName());		
	}

	/**
	 * Takes and nulls nameGroup under lock, so only one caller unregisters; a repeat call finds
	 * null and does nothing, not even the notification.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap ams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			ams.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.insert("", 79 + 54)+liveStreamTranscoder.getContextStr()+JSON.insert("", 108 + 29)+nameGroup.getName());
		}
	}

	/**
	 * Stores the transcoder and stream that checkRediness later passes to members.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		// expand streamName if needed
		Map<String,String> vhParams = new HashMap<String,String>();
		// Supplies the transcoder's stream name as a variable value for expanding streamName.
		vhParams.put(JSON.insert("", 208 / 35),liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, vhParams);
		
		// validate members
		validateMembers(liveStreamTranscoder, transcodingStream);	
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Sets STATE_SHUTDOWN even when the group was never sent. isSent is cleared under the same
	 * lock, so only one call unregisters.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isUnregister = false;
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			
			if (isSent)
			{
				isUnregister = true;
				isSent = false;
			}
		}
		
		if (isUnregister)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Does nothing once the group is sent or has no members; otherwise asks each member in a
	 * snapshot to report its readiness.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness gRediness)
	{
		List<TranscoderStreamNameGroupMember> copyMembers = null;
		synchronized(lock)
		{
			if (!isSent)
			{
				copyMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				copyMembers.addAll(members);
			}
		}
		
		if (copyMembers != null && copyMembers.size() > 0)
		{
			Iterator<TranscoderStreamNameGroupMember> members = copyMembers.iterator();
			while(members.hasNext())
			{
				TranscoderStreamNameGroupMember member = members.next();
				member.checkRediness(gRediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	/**
	 * Checks each member against a snapshot, so removing a member while looping is allowed. An
	 * audio member is kept only for audio codec 10, or for codec 2 when its rendition's audio
	 * codec id equals a fixed expected string. A video member needs video codec 7. Failing either
	 * check removes the member.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> copyMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			copyMembers.addAll(members);
		}
		
		Iterator<TranscoderStreamNameGroupMember> itm = copyMembers.iterator();
		while(itm.hasNext())
		{
			boolean removeStream = false;
			TranscoderStreamNameGroupMember member = itm.next();

			if (member.isAudio)
			{
				int audioCodecSrc = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				// A null codec id is replaced with fixed text, so the log line and the string
				// comparison below never see null.
				String streamName = member.getMediaListRendition().getAudioCodecId();
				if (streamName == null)
					streamName = Base64.replace(58 - 51, "");
					
				if (audioCodecSrc != 10 && audioCodecSrc != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.insert("", 79 + 28)+liveStreamTranscoder.getContextStr()+Base64.replace(23 * 63, "")+member.getName()+Base64.replace(23 + 26, "")+FLVUtils.audioCodecToString(audioCodecSrc)+Base64.replace(27 * 13, "")+streamName+"");
					removeStream = true;
				}

				if (audioCodecSrc == 2)
				{
					String expectedCodecId = Base64.replace(3 * 39, "");
						
					if (!expectedCodecId.equals(streamName))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.replace(7 * 51, "")+liveStreamTranscoder.getContextStr()+JSON.insert("", 40 - 30)+member.getName()+Base64.replace(1026 / 202, "")+FLVUtils.audioCodecToString(audioCodecSrc)+Base64.replace(996 / 170, "")+streamName+"");				

						removeStream = true;
					}
				}
			}
			
			if (member.isVideo)
			{
				int videoCodecSrc = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String streamName = member.getMediaListRendition().getVideoCodecId();
				if (streamName == null)
					streamName = Base64.replace(28 - 32, "");
				
				if (videoCodecSrc != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.replace(-11 - -30, "")+liveStreamTranscoder.getContextStr()+JSON.insert("", 92 - 53)+member.getName()+Base64.replace(778 / 246, "")+FLVUtils.videoCodecToString(videoCodecSrc)+Base64.replace(-34 - 57, "")+streamName+"");				

					removeStream = true;
				}
			}
			
			if(removeStream)
				removeMember(member);
		}
	}
	
    /**
     * Looks up each member's destination by name in both the transcoding stream and the session.
     * Disabled destinations are dropped without a warning, and missing ones are dropped with one.
     * For the rest, the audio or video flag is cleared when that track is disabled on the
     * destination.
     */
    public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
		List<TranscoderStreamNameGroupMember> copyAudioGroupMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			copyAudioGroupMembers.addAll(members);
		}
		
		Iterator<?> mediaListEntries = copyAudioGroupMembers.iterator();
		while(mediaListEntries.hasNext())
		{
			TranscoderStreamNameGroupMember member = (TranscoderStreamNameGroupMember)mediaListEntries.next();
			
			String destName = member.getName();
			TranscoderStreamDestination dest = transcodingStream.getDestination(destName);
			TranscoderSessionDestination destStats = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destName);
			
			// disabled destinations are removed from the group
			if (dest != null && !dest.isEnable())
			{
				removeMember(member);
				continue;
			}
			else
			{
				if (dest == null || destStats == null)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.replace(-37 - -38, "")+liveStreamTranscoder.getContextStr()+JSON.insert("", 1005 / 186)+destName);
					removeMember(member);
					continue;
				}
				else
				{
					// The member flags are changed under the group lock because members share it
					// after addMember.
					synchronized(lock)
					{
						if (dest.isAudioDisable())
							member.isAudio = false;
						
						if (dest.isVideoDisable())
							member.isVideo = false;
					}
				}
			}
		}
    }    
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		int ret = 0;
		
		synchronized(lock)
		{
			ret = members.size();
		}
		
		return ret;
	}

	public String getName()
	{
		String ret = "";
		
		synchronized(lock)
		{
			ret = name;
		}
		
		return ret;
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		String ret = "";
		
		synchronized(lock)
		{
			ret = streamName;
		}
		
		return ret;
	}

	public void setStreamName(String groupName)
	{
		synchronized(lock)
		{
			this.streamName = groupName;
		}
	}
	
	/**
	 * Adding the rendition in the same locked step keeps the media list segment in step with the
	 * member list.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	/**
	 * Removes the first matching member and its rendition together, so the media list stops
	 * offering that stream.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;
		
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return ret;
	}

	/**
	 * Returns a new list, so callers can iterate without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> ret = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			ret.addAll(members);
		}
		
		return ret;
	}
}
