/*
 * Checks that onValidateMediaCastersStop, with name-group resets turned on, handles a bad caster
 * whose stream belongs to groups that are reached through other names. The two groups share "a",
 * so "b" leads to {a, b} and then through "a" to {a, c}. The test has no assertion, so it passes
 * as long as the call finishes without an exception.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import static com.lanteza.wms.stream.file.MediaStreamFilePlayTest.proxy;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	private static MediaStreamMapGroup group(String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		for (String name : names)
			group.add(name);
		return group;
	}

	@Test
	public void groupResetFollowsGroupsFoundThroughOtherNames()
	{
		MediaStreamMap streams = new MediaStreamMap(null);
		streams.addNameGroup(group("a", "b"));
		streams.addNameGroup(group("a", "c"));
		// The first application proxy only supplies the stream map and a lock so that
		// MediaCasterStreamMap can be built. The second proxy adds that caster map for the monitor
		// to use.
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getStreams", streams, "getClientsLockObj", new WMSReentrantReadWriteLock()));
		MediaCasterStreamMap casters = new MediaCasterStreamMap(appInstance);
		appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getStreams", streams, "getMediaCasterStreams", casters));
		// The bad caster's stream is named "b" with an empty extension, so the reset starts from
		// the group that holds "b".
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, Map.of("getName", "b", "getExt", ""));

		ModuleMediaCasterStreamMonitorAdvanced monitor = new ModuleMediaCasterStreamMonitorAdvanced();
		monitor.streamMonitorResetNameGroups = true;
		monitor.badStreams.add((IMediaCaster)proxy(IMediaCaster.class, Map.of("getStream", stream)));
		monitor.onValidateMediaCastersStop(appInstance);
	}
}
