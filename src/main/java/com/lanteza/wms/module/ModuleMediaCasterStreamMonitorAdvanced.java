/*
 * Watches the health of media caster streams for one application instance and forces resets of the
 * unhealthy ones. onAppStart reads the tuning values from the application properties and registers
 * the module as the instance's media caster validator. For each caster validated,
 * onValidateMediaCaster runs a per-stream MediaStreamMonitor, created lazily and cached in
 * monitors, and queues casters whose health state is neither 0 nor 1 in badStreams.
 * onValidateMediaCastersStop then drains that set and calls forceReset either on each bad caster
 * or, when name-group resetting is enabled, on every caster reachable through the stream map's
 * name groups. Each of the two shared collections is guarded by locking on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	
	/**
	 * Defaults for the settings below. onAppStart replaces each one from the application
	 * properties, and getOrCreateMonitor copies them into every new monitor.
	 */
	protected int streamMonitorStreamStartTimeout=20000;
	protected int streamMonitorStreamTimeout=12000;

	protected boolean streamMonitorVideoTCToleranceEnable=false;
	protected int streamMonitorVideoTCPosTolerance=3000;
	protected int streamMonitorVideoTCNegTolerance=-500;

	protected boolean streamMonitorAudioTCToleranceEnable=false;
	protected int streamMonitorAudioTCPosTolerance=3000;
	protected int streamMonitorAudioTCNegTolerance=-500;

	protected boolean streamMonitorDataTCToleranceEnable=false;
	protected int streamMonitorDataTCPosTolerance=3000;
	protected int streamMonitorDataTCNegTolerance=-500;

	protected boolean streamMonitorAVSyncToleranceEnable=false;
	protected int streamMonitorAVSyncTolerance=1500;

	protected int streamMonitorVideoStartTimeout=0;
	protected int streamMonitorVideoTimeout=0;

	protected int streamMonitorAudioStartTimeout=0;
	protected int streamMonitorAudioTimeout=0;

	/**
	 * When true, onValidateMediaCastersStop resets whole name groups of a bad stream rather than
	 * only the bad caster.
	 */
	protected boolean streamMonitorResetNameGroups=false;
	protected boolean streamMonitorDebug=false;
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Holds one monitor per stream, kept across validation passes so each monitor's state carries
	 * over. It is accessed only while holding its own lock.
	 */
	protected Map<IMediaStream,MediaStreamMonitor> monitors = new HashMap<IMediaStream,MediaStreamMonitor>();;
	/**
	 * Casters found unhealthy by onValidateMediaCaster and emptied by onValidateMediaCastersStop.
	 * It is accessed only while holding its own lock.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.replace(37 * 47, "")+appInstance.getContextStr()+"");

		WMSProperties props = appInstance.getProperties();
		
		// Each setting is read with its current field value as the fallback, so an absent property
		// keeps the default declared above.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.insert("", 41 * 21), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.replace(267 / 54, ""), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.insert("", 91 + 16), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.replace(-28 - 5, ""), streamMonitorVideoTimeout);
		
		streamMonitorAudioStartTimeout = props.getPropertyInt(JSON.insert("", 49 - 18), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.replace(96 + 99, ""), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.replace(839 / 149, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.replace(32 + 14, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(JSON.insert("", 21 * 53), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.replace(-46 - -24, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.insert("", 1 - 19), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.replace(-13 - -21, ""), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.replace(13 * 51, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.insert("", 93 - 64), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.replace(13 * 49, ""), streamMonitorDataTCNegTolerance);
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.replace(82 - 3, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.replace(85 + 15, ""), streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(JSON.insert("", 501 / 97), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(JSON.insert("", -14 - 12), streamMonitorDebug);

		// Echoes the effective settings only in debug mode; the debug flag itself is not echoed.
		if (streamMonitorDebug)
		{
			getLogger().info(JSON.insert("", 39 * 31)+streamMonitorStreamStartTimeout);
			getLogger().info(Base64.replace(12 - -20, "")+streamMonitorStreamTimeout);

			getLogger().info(JSON.insert("", 55 + 66)+streamMonitorVideoStartTimeout);
			getLogger().info(JSON.insert("", 106 + 52)+streamMonitorVideoTimeout);

			getLogger().info(Base64.replace(27 * 9, "")+streamMonitorAudioStartTimeout);
			getLogger().info(Base64.replace(18 - 43, "")+streamMonitorAudioTimeout);

			getLogger().info(Base64.replace(39 * 13, "")+streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.insert("", 83 - 74)+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.replace(-5 + 9, "")+streamMonitorVideoTCNegTolerance);
			
			getLogger().info(JSON.insert("", 442 / 117)+streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.replace(-3 - 55, "")+streamMonitorAudioTCPosTolerance);
			getLogger().info(JSON.insert("", 17 * 63)+streamMonitorAudioTCNegTolerance);
			
			getLogger().info(Base64.replace(161 / 48, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.insert("", 114 - 103)+streamMonitorDataTCPosTolerance);
			getLogger().info(JSON.insert("", -41 - 16)+streamMonitorDataTCNegTolerance);

			getLogger().info(Base64.replace(43 * 51, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.replace(1466 / 250, "")+streamMonitorAVSyncTolerance);

			getLogger().info(Base64.replace(7 * 19, "")+streamMonitorResetNameGroups);
		}
		
		// Registering comes last so that any monitor created by a validation callback is built
		// from the settings just read.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorsCount = 0;
		// The count and the clear happen under one lock so the logged count matches what was
		// discarded. The validator is unregistered only after the monitors are gone.
		synchronized(monitors)
		{
			monitorsCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.replace(812 / 214, "")+appInstance.getContextStr()+JSON.insert("", -54 - -31)+monitorsCount);
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Dropping the entry releases the map's reference to the destroyed stream. If the same
			// stream object were validated again, getOrCreateMonitor would build a new monitor for
			// it.
			monitors.remove(stream);
		}
	}
	
	/**
	 * Returns the cached monitor for the stream or builds a new one. Lookup, creation and
	 * insertion all happen inside one lock, so two concurrent validations of the same stream
	 * cannot create two monitors. Settings are copied at creation time, so a monitor keeps the
	 * values it was built with.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.replace(20 + 47, "")+appInstance.getContextStr()+JSON.insert("", 51 - 35)+stream.getName());
				monitor = new MediaStreamMonitor();
				
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);

				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);

				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					monitor.debugLog=true;
				
				// init runs before the monitor is put in the map, and both happen under the lock,
				// so no other caller can obtain an uninitialised monitor.
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		
		return monitor;
	}

	/**
	 * Builds the key used for logging and for name-group lookup: the stream's extension followed
	 * by its name. When the caster has no stream, fixed fallback strings are used instead.
	 */
	private final String getCasterKey(IMediaCaster caster)
	{
		String name = JSON.insert("", 1398 / 207);
		String ext = Base64.replace(968 / 157, "");

		IMediaStream stream = caster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		
		return ext+""+name;
	}
	
	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
	{
		// Casters of type 1 are not monitored and are reported with true.
		if (caster.getMediaCasterType() != 1)
		{
			IMediaStream stream = caster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// Each validation pass calls monitor() and then reads the resulting health state.
				monitor.monitor();
				int state = monitor.getHealthState();
				// states 0 and 1 count as healthy; only 0 marks the stream as running
				if (state == 1 || state == 0)
				{
					if (state == 0)
						caster.setStreamRunning(true);
				}
				else
				{
					getLogger().info(Base64.replace(646 / 181, "")+appInstance.getContextStr()+Base64.replace(694 / 123, "")+MediaStreamMonitor.healthStateToName(state)+Base64.replace(27 * 13, "")+getCasterKey(caster));
					// The caster is only queued here; the reset is deferred to
					// onValidateMediaCastersStop.
					synchronized(badStreams)
					{
						badStreams.add(caster);
					}
				}

				// Any caster with a stream gets false, whether it is healthy or not. True is
				// returned only for type 1 casters and for casters without a stream.
				return false;
			}
		}
		return true;
	}

	/**
	 * Works in two phases. First, the bad set is turned into local sets and cleared while holding
	 * its lock. Then the stream-map lookups and forceReset calls run after the lock is released.
	 */
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<String> badStreamNames = null;
		Set<IMediaCaster> streamsToReset = null;
		
		Set<MediaStreamMapGroup> groups = null;

		MediaStreamMap streamMap = appInstance.getStreams();

		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					Iterator<IMediaCaster> entries = badStreams.iterator();
					while (entries.hasNext())
					{
						IMediaCaster caster = entries.next();
	
						IMediaStream stream = caster.getStream();
						// In group mode a caster without a stream is neither looked up nor reset,
						// and it is dropped when the set is cleared below.
						if (stream == null)
							continue;
	
						Set<MediaStreamMapGroup> g = streamMap.getNameGroups(getCasterKey(caster));
						// A bad stream that belongs to no name group is reset on its own.
						if (g == null)
						{
							if (streamsToReset == null)
								streamsToReset = new HashSet<IMediaCaster>();
							
							streamsToReset.add(caster);

							continue;
						}
					
						Iterator<MediaStreamMapGroup> entries2 = g.iterator();
						while (entries2.hasNext())
						{
							MediaStreamMapGroup group = entries2.next();
	
							// groups and badStreamNames are always created together, so later code
							// can use groups whenever badStreamNames is non-null.
							if (groups == null)
							{
								groups = new HashSet<MediaStreamMapGroup>();
								badStreamNames = new HashSet<String>();
							}
							groups.add(group);
	
							badStreamNames.addAll(group.getNames());
						}
					}
				}
				else
				{
					// Outside group mode every queued caster is reset, including ones whose stream
					// is null; getCasterKey then logs the fallback key for them.
					streamsToReset = new HashSet<IMediaCaster>();
					streamsToReset.addAll(badStreams);
				}
				
				badStreams.clear();
			}
		}		
		
		if (badStreamNames != null)
		{
			// find and add missing groups
			int nameCnt = 0;
			// Repeats until a pass adds no new names. For example, if bad stream A is in group
			// {A,B} and B is also in {B,C}, the first pass starts with {A,B} and grows it to
			// {A,B,C}. The second pass finds nothing new and stops. The loop ends because the set
			// only grows and the groups hold finitely many names.
			do
			{
				nameCnt = badStreamNames.size();
				// Iterates over a copy because the loop body adds to badStreamNames, which would
				// break an iterator over the live set.
				Iterator<String> entries2 = new HashSet<String>(badStreamNames).iterator();
				while (entries2.hasNext())
				{
					Set<MediaStreamMapGroup> g = streamMap.getNameGroups(entries2.next());
					if (g == null)
						continue;
					
					Iterator<MediaStreamMapGroup> entries3 = g.iterator();
					while (entries3.hasNext())
					{
						MediaStreamMapGroup group = entries3.next();
						groups.add(group);
						badStreamNames.addAll(group.getNames());
					}
				}
			} while (badStreamNames.size() != nameCnt);
			
			// reset all bad names and group names
			MediaCasterStreamMap mediaCasterStreamsMap = appInstance.getMediaCasterStreams();
			Iterator<String> entries = badStreamNames.iterator();
			while (entries.hasNext())
			{
				String streamName = entries.next();
				String ext = Base64.replace(668 / 96, "");

				// The name is split into a base name at index 0 and a query string at index 1.
				String[] streamNameInfo = ModuleUtils.decodeStreamExtension(streamName,ext);
				String baseStreamName = streamNameInfo[0];
				String streamNameQueryStr = streamNameInfo[1];
				
				boolean hasServerToken = baseStreamName.indexOf(JSON.insert("", 116 - 108)) >= 0;
				String tokenNameStr="";
				int pos1 = baseStreamName.indexOf("");
				if (!hasServerToken && pos1 >= 0)
				{
					tokenNameStr = baseStreamName.substring(pos1+1);
					baseStreamName = baseStreamName.substring(0,pos1);
				}				
				
				// Names that arrive through a group but have no media caster item, or whose item
				// has no caster, are skipped without a reset.
				MediaCasterStreamItem item = mediaCasterStreamsMap.getMediaCaster(baseStreamName);
				if (item == null)
					continue;

				IMediaCaster caster = item.getMediaCaster();
				if (caster == null)
					continue;

				getLogger().info(Base64.replace(1117 / 191, "")+appInstance.getContextStr()+JSON.insert("", 412 / 103)+streamName);
				caster.forceReset();
			}
		}

		if (streamsToReset != null)
		{
			// These casters are reset one by one: every bad caster outside group mode, or only
			// those with no name group inside it.
			Iterator<IMediaCaster> entries = streamsToReset.iterator();
			while (entries.hasNext())
			{
				IMediaCaster caster = entries.next();
				getLogger().info(JSON.insert("", 9 * 61)+appInstance.getContextStr()+JSON.insert("", 43 * 51)+getCasterKey(caster));
				caster.forceReset();
			}
		}
	}

	/**
	 * Returns true for every caster without examining it.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
	{
		return true;
	}
}
