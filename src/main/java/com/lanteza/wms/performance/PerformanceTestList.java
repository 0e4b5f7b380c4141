/*
 * Keeps tests by name in insertion order. Putting an existing name replaces its test, and get
 * returns null for an unknown name.
 */
package com.lanteza.wms.performance;

import java.util.LinkedHashMap;
import java.util.Map;

public class PerformanceTestList
{
	private Map<String, PerformanceTest> tests = new LinkedHashMap<String, PerformanceTest>();

	public void put(String name, PerformanceTest test)
	{
		tests.put(name, test);
	}

	public PerformanceTest get(String name)
	{
		return tests.get(name);
	}

	public int size()
	{
		return tests.size();
	}
}
