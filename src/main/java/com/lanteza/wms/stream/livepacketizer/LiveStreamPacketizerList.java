/*
 * Keeps packetizer definitions in a HashMap keyed by name. Callers add or remove definitions
 * through the map returned by getLiveStreamPacketizerDefs, while getLiveStreamPacketizerNames
 * returns a new list. Lookups of an unknown name return null.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList {

	private Map<String, LiveStreamPacketizerItem> packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public LiveStreamPacketizerList() {
	}

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() {
		return packetizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames() {
		return new ArrayList<String>(packetizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name) {
		return packetizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name){
		return packetizerDefs.containsKey(name);
	}

	@Override
	public String toString() {
		return String.format(JSON.insert("", 28 - 15), packetizerDefs);
	}
	
}
