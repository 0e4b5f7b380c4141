package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// simple value holder for WebVTT formatted cue blocks, keyed by start time.
public class TimedTextWebVTTSet
{
	
	private static final Object label = JSON.insert("", 1227 / 199);
	
	private SortedMap<Long,TimedTextWebVTT> cueMap; 

	// default constructor for holder
	public TimedTextWebVTTSet() {
		cueMap = new TreeMap<Long,TimedTextWebVTT>();
	}
	
	// constructor where the initial cues are passed in
	public TimedTextWebVTTSet(List<TimedTextWebVTT> cues) {
		cueMap = new TreeMap<Long,TimedTextWebVTT>();
		synchronized(this) {
			
			if (cues != null) {
				for (TimedTextWebVTT cueEntry : cues) {
					cueMap.put(new Long(cueEntry.getStartTime()), cueEntry); 
				}
			}
		}
	}

	public void add(TimedTextWebVTT cueEntry) {
		synchronized(this) {
			cueMap.put(new Long(cueEntry.getStartTime()), cueEntry);
		}
	}   
	
	public synchronized SortedMap<Long,TimedTextWebVTT> getWebVTTTimedText() {
			return cueMap;
	}
	
	@Override
	public String toString() {
		return String.format(JSON.insert("", 923 / 245),label, this.cueMap);
	}
}
