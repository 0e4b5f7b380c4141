/*
 * Checks that ClientCallResults gives consecutive indexes to registered result listeners. A result
 * is routed to the listener whose index travels in the params, and it is delivered only once.
 */
package com.lanteza.wms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ClientCallResultsTest
{
	class Recorder implements IModuleCallResult
	{
		List<AMFDataList> results = new ArrayList<AMFDataList>();

		public void onResult(IClient client, RequestFunction function, AMFDataList params)
		{
			results.add(params);
		}
	}

	@Test
	public void callResultGoesOnceToTheListenerOfItsIndex()
	{
		ClientCallResults callResults = new ClientCallResults();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		int firstIndex = callResults.add(first);
		int secondIndex = callResults.add(second);
		assertEquals(firstIndex + 1, secondIndex);

		AMFDataList params = new AMFDataList();
		params.add("");
		// The listener index goes in the second slot of the list as a double, the form AMF numbers
		// take.
		params.add((double)secondIndex);
		callResults.handleResult(null, null, params);
		// The repeated call must reach no listener, so an entry is dropped once its result has
		// been delivered.
		callResults.handleResult(null, null, params);

		assertEquals(0, first.results.size());
		assertEquals(1, second.results.size());
	}
}
